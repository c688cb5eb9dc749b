package com.torrotix.urelease.rest;

import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Use this class to call REST APIs. The responses are string JSON
 * that must be parsed to be useful.
 * 
 */
public class Rester {

    private static final Logger log = Logger.getLogger(Rester.class);

    private static final int DEFAULT_TIMEOUT = 600000; // 600 seconds or 10 minutes
    
	private CloseableHttpClient client;

	private String udUrl;

	//So we can bind to a UD instance prior to authentication
	private String burl;
	
    private SchemeRegistry schemeRegistry;

	private static Logger logger = Logger.getLogger(Rester.class);
	private CloseableHttpClientBuilder clientBuilder = null;
	private String serverUrl;

    Map<String, String> requestHeaders = new HashMap<String, String>();

    /**
	 * Constructor
	 * @param udBaseUrl example: https://203.0.113.10:8443/
	 * @param udAuthToken the authentication token
	 */
	public Rester(String udBaseUrl, String udAuthToken) {
	    this.burl = udBaseUrl;
		this.initRester(udBaseUrl, udAuthToken);
	}

    /**
     * Unlike JenkinsRestHelper, the constructor sends a GET to serverUrl right away. Creating a Rester
     * therefore throws when the server cannot be reached or answers with a non-2xx body.
     */
    public Rester(String serverUrl, String username, String password, boolean trustAllCerts) throws IllegalStateException, IOException {

		this.serverUrl = serverUrl;
		
        clientBuilder = new CloseableHttpClientBuilder();
        clientBuilder.setPreemptiveAuthentication(true);
        
        logger = Logger.getLogger(getClass());
        if (username != null) {
			clientBuilder.setUsername(username);
            if (password != null) {
            	clientBuilder.setPassword(password);
            }
        }
        if (trustAllCerts) {
        	clientBuilder.setTrustAllCerts(trustAllCerts);
        }
        if (serverUrl != null) {        	
            if (!(serverUrl.regionMatches(true, 0, "http://", 0, 7)
                  || serverUrl.regionMatches(true, 0, "https://", 0, 8))) {
                logger.error("An HTTP protocol (http:// or https://) must be prepended to server URL: " + serverUrl);
                throw new RuntimeException("Missing HTTP protocol in server URL: " + serverUrl);
            }
            else {
                // strip off trailing '/' , if there is one
                if (serverUrl.endsWith("/")) {
                    // Only the parameter is stripped. The field assigned above keeps the slash,
                    // while the check request below uses the stripped form.
                    serverUrl = serverUrl.substring(0, serverUrl.length()-1);
                }
                client = clientBuilder.buildClient();
        		requestHeaders.put("Content-Type", "application/json");
        		requestHeaders.put("Accept", "application/json");
                // Timeout 0 keeps the builder's own timeouts for this first request.
                doGetRequest(serverUrl, 0);
            }
        }
        else {
            logger.error("No server URL was specified, a connection cannot be created.");
            throw new RuntimeException("Missing server URL.");
        }
        
    }

	public String getUdUrl() {
		return udUrl;
	}
    /**
     * Any exception counts as not connected, including the error thrown for a non-2xx reply that
     * has a body. A reply with no body counts as connected whatever its status.
     */
    public boolean isConnected() {
        boolean result = false;
        
        try {
            HttpGet method = new HttpGet(burl);
            this.doOnUrl(method);
            result = true;
        }
        catch (Exception e) { }
        
        return result;
    }
	
	// initialize the Rester class with a base URL and auth token
    private void initRester(String udBaseUrl, String udAuthToken) {

    	udBaseUrl = this.addSlash(udBaseUrl);
    	
    	this.udUrl = udBaseUrl + "rest";
    	
    	// This runs before URIBuilder parses the URL, so the scheme and port registered below come
    	// from the final udUrl.
    	this.udUrl = UrlGlobalizer.globalize(this.udUrl);

		URIBuilder builder = null;
		try {
		    builder = new URIBuilder(this.udUrl);
		}
		catch (URISyntaxException e) {
	        log.fatal("Problem with Rester's URL: ", e);
	        throw new RuntimeException("Problem with Rester's URL:", e);
		}

        SSLContext sslContext;
        try {
            // The protocol name given to SSLContext.getInstance depends on the JRE vendor. Any
            // vendor string containing "ibm" gets "SSL_TLSv2", and all others get "TLS".
            String vendor = System.getProperty("java.vendor").toLowerCase();
            String protocol;
            if (vendor.contains("ibm")) {
                protocol = "SSL_TLSv2";
            }
            else {
                protocol = "TLS";
            }

            sslContext = SSLContext.getInstance(protocol);
            // Null arguments select the runtime's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        SchemeSocketFactory schemeSocketFactory = 
            new org.apache.http.conn.ssl.SSLSocketFactory(
                factory, org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // Register objects to communicate over different protocols
        if (builder != null) {
            this.schemeRegistry = new SchemeRegistry();
            // Only one scheme is registered, taken from udUrl. Any scheme other than "http" uses
            // the SSL factory, and a missing port defaults to 80 or 443.
            if (builder.getScheme().equalsIgnoreCase("http")) {
                if (builder.getPort() != -1) {
                    this.schemeRegistry.register(new Scheme(builder.getScheme(),
                        builder.getPort(), PlainSocketFactory.getSocketFactory()));
                }
                else {
                    this.schemeRegistry.register(new Scheme(builder.getScheme(),
                        80, PlainSocketFactory.getSocketFactory()));
                }
            }
            else {
                if (builder.getPort() != -1) {
                    this.schemeRegistry.register(new Scheme(builder.getScheme(),
                        builder.getPort(), schemeSocketFactory));
                }
                else {
                    this.schemeRegistry.register(new Scheme(builder.getScheme(),
                        443, schemeSocketFactory));
                } 
            }

            PoolingClientConnectionManager cm = new PoolingClientConnectionManager(this.schemeRegistry);
            // At most 20 pooled connections per route and 100 in total. doOnUrl is synchronized,
            // so one instance still sends one request at a time.
            cm.setDefaultMaxPerRoute(20);
            cm.setMaxTotal(100);
            client = new DefaultHttpClient(cm);

    		// This must follow client creation, because credentials are stored on the client's
    		// provider.
    		this.setupCredentials(udAuthToken);
        }
    }


	private String addSlash(String baseUrl) {
		String result;
        if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
        	result = baseUrl + "/";
        }
        else {
        	result = baseUrl;
        }
        return result;
	}
	
	private String convertTokenToJson(String token) {
	    return "{\"token\" : \"" + token + "\"}";
	}
	
	private void setupCredentials(String token) {
		// The user name is a fixed literal and the password carries the token as JSON. For
		// example, token abc gives {"token" : "abc"}. AuthScope.ANY offers these credentials to
		// every host and realm.
		this.setupCredentials("PasswordIsAuthToken", convertTokenToJson(token));
	}

	private void setupCredentials(String username, String password) {
		((DefaultHttpClient) client).getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(username, password));
	}

    /**
     * Set the timeout for client connect and socket read, in milliseconds
     */
    public void setClientTimeout(int timeout) {
        // These params belong to the client, so the value applies to every later request on this
        // instance, not just the next one. Until this or resetClientTimeout runs, the client's own
        // defaults apply. The user/password form's client has no params: its builder takes the
        // timeout and builds the client again.
        if (clientBuilder != null) {
            clientBuilder.setTimeoutMillis(timeout);
            client = clientBuilder.buildClient();
            return;
        }
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
    }
    
    /**
     * sets the client timeout back to the {@link #DEFAULT_TIMEOUT} value
     */
    public void resetClientTimeout() {
        setClientTimeout(DEFAULT_TIMEOUT);
    }

	/**
	 * Performs a GET operation, keeping the timeout set last
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @return Result string from the HTTP GET call
	 * @throws IOException
	 */
	public String getOnUrl(String suffix) throws IOException {
		return this.getOnUrl(suffix, 0);
	}

	/**
	 * Performs a GET operation
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @param timeout Timeout in milliseconds
	 * @return Result string from the HTTP GET call
	 * @throws IOException
	 */
	public String getOnUrl(String suffix, int timeout) throws IOException {
		final String url = udUrl + suffix;
		
		String result = null;
		
		// Zero keeps whatever timeout was set last and does not mean "no timeout". A non-zero
		// value stays in effect after this call.
		if (timeout != 0) {
		    this.setClientTimeout(timeout);
		}

		final HttpGet request = new HttpGet(url);
		log.debug("GET on url " + url);
		result = this.doOnUrl(request);
		return result;
	}
    
	/**
	 * Performs a POST operation
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @param toPost The string of data to send to the url
	 * @return Result string from the HTTP POST call
	 * @throws IOException
	 */
	public String postOnUrl(String suffix, String toPost) throws IOException {
	
		String result = null;
		final String url = udUrl + suffix;
		final HttpPost request = new HttpPost(url);
        log.debug("POST on url " + url);

		// A null body sends no entity. Otherwise the body is sent as text/plain in UTF-8, even
		// when it holds JSON.
		if (toPost != null) {
			log.debug("... with body \n" + toPost);
            HttpEntity requestEntity = new StringEntity(
                toPost, ContentType.create("text/plain", "UTF-8")); 
		    request.setEntity(requestEntity);
		}
        result  = this.doOnUrl(request);
		
		return result;
	}
	
	/**
	 * Performs a DELETE operation
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @return Result string from the HTTP DELETE call
	 * @throws IOException
	 */
	public String deleteOnUrl(String suffix) throws IOException {
		
		String result = null;
		final String url = udUrl + suffix;
		final HttpDelete request = new HttpDelete(url);
		log.debug("DELETE on url " + url);
		result = this.doOnUrl(request);
		return result;
	}
	
	/**
	 * Performs a PUT operation
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @param toPut The JSON data to send to the url
	 * @return Result string from the HTTP PUT call
	 * @throws IOException
	 */
	public String putOnUrl(String suffix, JSONObject toPut) throws IOException {
		return this.putOnUrl(suffix, toPut.toString());
	}
	
	/**
	 * Performs a PUT operation
	 * @param suffix A suffix for the base URL that this Rester object was
	 * constructed with, eg. build/update/Release%201.1
	 * @param toPut The string of data to send to the url
	 * @return Result string from the HTTP PUT call
	 * @throws IOException
	 */
	public String putOnUrl(String suffix, String toPut) throws IOException {

		String result = null;
		final String url = udUrl + suffix;
		final HttpPut request = new HttpPut(url);
		log.debug("PUT on url " + url);
		
		if (toPut != null) {
			log.debug("... with body \n" + toPut);
		    HttpEntity requestEntity = new StringEntity(
		        toPut, ContentType.create("text/plain", "UTF-8")); 
		    request.setEntity(requestEntity);
		}

		result  = this.doOnUrl(request);
		
		return result;

	}

	/**
	 * Returns "" when the response has no entity, whatever its status. A non-2xx reply with a body
	 * is logged and ends in a RuntimeException. Messages name only the URL path.
	 */
	private synchronized String doOnUrl(HttpRequestBase request) 
	        throws IOException, IllegalStateException {
	    
		String result = "";
		String url = request.getURI().getPath();
		HttpEntity entity = null;
		try {
			final HttpResponse response = client.execute(request);
			final StatusLine status = response.getStatusLine();
			entity = response.getEntity();
			if (entity != null) {
				result = EntityUtils.toString(entity, "UTF-8");
				final String message = "Received reponse " + status.getStatusCode() + 
				    ":" + status.getReasonPhrase() + " from " + request.getMethod() + " @ " + url;
				if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
					log.debug(message);
					log.debug(result);
				}
				else {
					log.error(message);
					log.error(result);
					
					// The catch-all below rewraps this exception, so callers see it as the cause
					// of "Problem with doOnUrl". getHelpOnConnectionException depends on that to
					// find "Unauthorized".
					throw new RuntimeException("Error: " + message);
				}
			}
		}
		catch (IllegalStateException e) {
			log.error("Response content in illegal state", e);
			throw new IllegalStateException("IllegalStateException while trying to " + 
			    request.getMethod() + " on url: " + url, e);
		}
		catch (SocketTimeoutException e) {
			log.error("Could not get a response in a reasonable amount of time", e);
			throw (SocketTimeoutException) new SocketTimeoutException("Timeout Exception while trying to " + request.getMethod() + 
			    " on url: " + url).initCause(e);
		}
		catch (IOException e) {
			log.error("Could not read response", e);
			throw new IOException("IOException while trying to " + 
			    request.getMethod() + " on url: " + url, e);
		}
		catch (Exception e) {
            log.error("Problem with doOnUrl: ", e);
            throw new RuntimeException("Problem with doOnUrl:", e);
		}
		finally {
		    // Consuming the entity hands the connection back to the pool, even when an exception
		    // is thrown. Without this, pooled connections would stay leased.
		    if (entity != null) {
		        EntityUtils.consume(entity);
		    }
		}
		return result;
	}
	
	/**
	 * Suggests possible reasons for a connection exception, based on its cause.
	 * Example of detectable error: Unknown host
	 */
	public List<String> getHelpOnConnectionException(Exception ex) {
	    List<String> helpList = new ArrayList<String>();
	    
	    // Only the cause's text is checked, not ex itself. Several groups of hints can match at
	    // once. With no cause or no match, the list is empty.
	    if (ex.getCause() != null) {
    	    String msg = ex.getCause().toString();

    	    if (msg.contains("Unauthorized")) {
    	        helpList.add("The token provided may not have been created using the Admin user");
    	        helpList.add("The token might be expired");
    	    }
    	    if (msg.contains("UnknownHostException") || msg.contains("ConnectException")) {
    	        helpList.add("The IBM TorroTix Deploy instance seems not accessible from the IBM TorroTix Release server");
    	        helpList.add("The IBM TorroTix Deploy server URL is not correct");
    	        helpList.add("A firewall might be blocking the connection with IBM TorroTix Deploy");
    	    }
    	    if (msg.contains("MalformedURLException")) {
    	        helpList.add("The URL provided contains special characters that are not allowed");
    	        helpList.add("The Port number might not be a valid number");
    	    }
	    }

	    return helpList;
	}

    /**
     * The URL is used as given, not joined to the field serverUrl. A nonzero timeout in
     * milliseconds sets the connect and read timeouts, and they stay set for later requests.
     */
    public String doGetRequest(String serverUrl, int timeout) throws IllegalStateException, IOException {
		String result = null;

		if (timeout != 0) {
			setClientTimeout(timeout);
		}

		HttpGet request = new HttpGet(serverUrl);
		logger.debug("GET on url " + serverUrl);
		result = doRequest(request);
		return result;
	}
        
    protected String doRequest(HttpUriRequest request) throws IllegalStateException, IOException {
		return doRequest(request, null);
    }    
    

    /**
     * Same flow as JenkinsRestHelper. A non-2xx body is rethrown by the last catch as a
     * RuntimeException that keeps its message.
     */
    private synchronized String doRequest(HttpUriRequest request, HttpEntity httpEntity) throws IOException,
			IllegalStateException {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (httpEntity != null) {
            ((HttpEntityEnclosingRequest) request).setEntity(httpEntity);
        }

        HttpResponse response = null;
        HttpEntity entity = null;
        String result = "";
        String url = request.getURI().getPath();
        try {            
            response = client.execute(request);
            StatusLine status = response.getStatusLine();
            entity = response.getEntity();            
            if (entity != null) {
            		result = EntityUtils.toString(entity, "UTF-8");
                    String message = "Received reponse " + status.getStatusCode() + ":" + status.getReasonPhrase()
                    		+ " from " + request.getMethod() + " @ " + url;
                    if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
                    	logger.error(message);
                    	logger.error(result);
                    	throw new RuntimeException("Error: " + message);
                    }                    
                    logger.debug(message);
                    logger.debug(result);
            }
        }
        catch (IllegalStateException ise) {
    		logger.error("Response content in illegal state", ise);
    		throw new IllegalStateException("IllegalStateException"
    				+ " while trying to " + request.getMethod() + " on url: " + url, ise);
    	}
        catch (SocketTimeoutException ste) {
    		logger.error("Could not get a response in a reasonable amount of time", ste);
    		throw (SocketTimeoutException) new SocketTimeoutException("Timeout Exception"
    				+ " while trying to " + request.getMethod() + " on url: " + url).initCause(ste);
        }
         catch (IOException ioe) {
    		logger.error("Could not read response", ioe);
    		throw new IOException("IOException"
    				+ " while trying to " + request.getMethod() + " on url: " + url, ioe);
    	}
        catch (Exception e) {
	    	 System.out.println("Unable to connect to Jenkins.");
	    	 System.out.println("-----------------------------------------");
	    	 System.out.println("Exception:");
	    	 System.out.println(e);
	    	 System.out.println("Cause:");
	    	 System.out.println(e.getCause());
	    	 System.out.println("-----------------------------------------");
	         throw new RuntimeException(e.getMessage(), e);
        }
    	finally {
            // Runs on success and on every exception path, so the connection is released back to
            // the client either way.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }

        return result;
    }

    /**
     * Uses the entity's charset or the EntityUtils default rather than forced UTF-8. Returns null
     * on a parse or read failure.
     */
    public String getResponseBody(HttpResponse response) {
        try {
            return EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
