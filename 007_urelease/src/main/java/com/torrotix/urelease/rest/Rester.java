package com.torrotix.urelease.rest;

import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Unlike JenkinsRestHelper, the constructor sends a GET to serverUrl right away. Creating a Rester
 * therefore throws when the server cannot be reached or answers with a non-2xx body.
 */
public class Rester {
    /*
    Wrapper for HttpClient calls.
     */

	private static Logger logger = Logger.getLogger(Rester.class);
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final int DEFAULT_TIMEOUT = 10*60*1000;
	private CloseableHttpClientBuilder clientBuilder = null;
    private CloseableHttpClient client;
	private String serverUrl;

    Map<String, String> requestHeaders = new HashMap<String, String>();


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
            if (!(serverUrl.substring(0, 7).equalsIgnoreCase("http://")
                  || serverUrl.substring(0, 8).equalsIgnoreCase("https://"))) {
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
    
    public void setClientTimeout(int timeout)
	{
		HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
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
		return doRequest(request, (HttpEntity) null);
    }    
    

    /**
     * Same flow as JenkinsRestHelper. A non-2xx body is rethrown by the last catch as a
     * RuntimeException without message.
     */
    private synchronized String doRequest(HttpUriRequest request, HttpEntity httpEntity) throws IOException,
			IllegalStateException {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (httpEntity != null) {
            ((HttpResponse) request).setEntity(httpEntity);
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
                    		+ " from " + request.getMethod() + " @ " + url;;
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
    				+ " while trying to " + request.getMethod() + " on url: " + url
    				+ "", ise);
    	}
        catch (SocketTimeoutException ste) {
    		logger.error("Could not get a response in a reasonable amount of time", ste);
    		throw new SocketTimeoutException("Timeout Exception"
    				+ " while trying to " + request.getMethod() + " on url: " + url
    				+ "");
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
	         throw new RuntimeException();
        }
    	finally {
            // Runs on success and on every exception path, so the connection is released back to
            // the client either way.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }

        StatusLine statusLine = response.getStatusLine();
        String reason = statusLine.getReasonPhrase();
        int code = statusLine.getStatusCode();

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
