/*
 * Wraps an Apache HttpClient to read Jenkins JSON over HTTP. The constructor normalises the server
 * URL, checks its protocol, puts credentials and certificate trust on a builder, and builds the
 * client. The public methods then form URLs, send GET requests through the shared synchronized
 * doRequest, and turn the body into a JSONObject or a JenkinsBuild. Timeouts are applied by
 * rebuilding the client from the same builder, so they stay in force for all later calls.
 */
package com.torrotix.urelease.rest;

import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JenkinsRestHelper {
	
    private static Logger logger = Logger.getLogger(JenkinsRestHelper.class);
    /**
     * Sent on every request; filled with JSON Content-Type and Accept only after the URL checks
     * pass.
     */
    Map<String, String> requestHeaders = new HashMap<String, String>();
	/**
	 * Kept after construction so setClientTimeout can rebuild the client with the same credentials
	 * and trust settings.
	 */
	private CloseableHttpClientBuilder clientBuilder = null;
    private CloseableHttpClient client;
	private String serverUrl;
	private String username;
	private String password;
	/**
	 * Base URL plus api/json with the host in ASCII form; getJobs appends its suffix to this.
	 */
	private String jenkinsUrl;

    public JenkinsRestHelper(String jenkinsUrl, String username, String password, boolean trustAllCerts) {

    	this.serverUrl = addSlash(jenkinsUrl);        
        
        this.jenkinsUrl = this.serverUrl+"api/json";
        // Rebuilds the URL with its host converted to ASCII.
        this.jenkinsUrl = UrlGlobalizer.globalize(this.jenkinsUrl);
        
        clientBuilder = new CloseableHttpClientBuilder();
        // Preemptive authentication sends the credentials with the first request instead of
        // waiting for a challenge.
        clientBuilder.setPreemptiveAuthentication(true);

        this.username = username;
		this.password = password;
        // Replaces the static logger with one named after the runtime class, so a subclass logs
        // under its own name.
        logger = Logger.getLogger(getClass());
        // A password without a username is ignored.
        if (username != null) {
            clientBuilder.setUsername(username);
            if (password != null) {
                clientBuilder.setPassword(password);
            }
        }
        if (trustAllCerts) {
        	clientBuilder.setTrustAllCerts(trustAllCerts);
        }
        if (this.serverUrl != null) {        	
            if (!(this.serverUrl.regionMatches(true, 0, "http://", 0, 7)
            		|| this.serverUrl.regionMatches(true, 0, "https://", 0, 8))) {
                logger.error("An HTTP protocol (http:// or https://) must be prepended to server URL: " + this.serverUrl);
                throw new RuntimeException("Missing HTTP protocol in server URL: " + this.serverUrl);
            }
            else {
                // strip off trailing '/' , if there is one
                if (this.serverUrl.endsWith("/")) {
                    this.serverUrl = this.serverUrl.substring(0, this.serverUrl.length()-1);
                }
                this.client = clientBuilder.buildClient();
                this.requestHeaders.put("Content-Type", "application/json");
                this.requestHeaders.put("Accept", "application/json");
            }
        }
        else {
            logger.error("No server URL was specified, a connection cannot be created.");
            throw new RuntimeException("Missing server URL.");
        }
    }
    
    private String addSlash(String baseUrl) {
		String result;
		if(baseUrl.charAt(baseUrl.length()-1) != '/'){
			result = baseUrl + "/";
		}else{
			result = baseUrl;
		}
		return result;
	}

	/**
	 * Sends a GET to jenkinsUrl plus suffix; for example, suffix "?tree=jobs[name]" gives
	 * ".../api/json?tree=jobs[name]". A timeout of 0 leaves the current client settings alone, and
	 * any other value rebuilds the client first. A body that is not JSON yields null rather than
	 * an exception.
	 */
	public JSONObject getJobs(String suffix, int timeout) throws IOException{

		String url = jenkinsUrl + suffix;

		if (timeout != 0) {
			setClientTimeout(timeout);
		}

		HttpGet request = new HttpGet(url);
		String response = doGetRequest(request);

		return parseResponse(response);
	}

    /**
     * The new timeout stays for all later calls on this helper, including those made by the other
     * methods.
     */
    public void setClientTimeout(int timeout)
	{
		// The built client has no params: the builder takes the timeout and builds the client again.
		clientBuilder.setTimeoutMillis(timeout);
		client = clientBuilder.buildClient();
    }

    public JenkinsBuild getJenkinsJobStatusForBuildNumber(String buildUrl, String buildNumber) throws IllegalStateException, IOException, JSONException {
        String buildNumberUrl = buildUrl + buildNumber + "/"+"api/json";
        System.out.println("buildNumberUrl  "+buildNumberUrl);
        HttpGet getRequest = new HttpGet(buildNumberUrl);
        String response = doGetRequest(getRequest);
        JSONObject jsonObj = new JSONObject(response);
        JenkinsBuild jenkinsBuild = new JenkinsBuild(jsonObj);
        return jenkinsBuild;
    }

    /**
     * Blocks for ten seconds, then reads executable.number from buildUrl's JSON. If the executable
     * entry or its number is absent, the exception is printed and 0 is returned, so callers must
     * treat 0 as no build number yet.
     */
    public int getJenkinsJobBuildNumber(String buildUrl) throws IllegalStateException, IOException, JSONException {

        String buildNumberUrl = buildUrl + "api/json";

        // wait before reading the build number from the "executable" entry
        try {

            Thread.sleep(10000);
        } catch (InterruptedException e1) {
            // An interrupt only prints its stack trace, and the request still goes ahead.
            e1.printStackTrace();
        }

        HttpGet getRequest = new HttpGet(buildNumberUrl);
        String response = doGetRequest(getRequest);
        JSONObject jsonObj = new JSONObject(response);

        JSONObject jsonExecutable = null;
        int buildNumber = 0;

        try {
            jsonExecutable = jsonObj.getJSONObject("executable");
            buildNumber = jsonExecutable.getInt("number");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buildNumber;
    }

    /**
     * Returns null on an unparseable string, so callers such as getJobs must check for null before
     * use.
     */
    public JSONObject parseResponse(String response){
    	
		JSONObject jsonObjectResponse = null;
		
		try {
			jsonObjectResponse = new JSONObject(response);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return jsonObjectResponse;
    }

    public String doGetRequest(HttpGet getRequest) throws IllegalStateException, IOException {
		return doRequest(getRequest);
	}
        
    protected String doRequest(HttpUriRequest request) throws IllegalStateException, IOException {
		return doRequest(request, null);
    }    
    

    /**
     * Synchronized because the header map and the client's timeout settings are shared by all
     * calls on this helper. A non-2xx status with a body throws inside the try, is caught by the
     * last catch, and reaches the caller as a RuntimeException that keeps its message. With no body, the
     * empty string is returned whatever the status.
     */
    private synchronized String doRequest(HttpUriRequest request, HttpEntity httpEntity) throws IOException {
        if (this.requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // Only entity-enclosing requests may pass a body; GET requests from this class always pass
        // null here.
        if (httpEntity != null) {
            ((HttpEntityEnclosingRequest) request).setEntity(httpEntity);
        }

        HttpResponse response = null;
        HttpEntity entity = null;
        String result = "";
        // Only the path is kept, so log and error messages omit the host and query string.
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
        catch (IllegalStateException e) {
            logger.error("Response content in illegal state", e);
            throw new IllegalStateException("IllegalStateException"
                    + " while trying to " + request.getMethod() + " on url: " + url, e);
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so this branch must stay above the
            // IOException one to keep its own type and message.
            logger.error("Could not get a response in a reasonable amount of time", e);
            throw (SocketTimeoutException) new SocketTimeoutException("Timeout Exception"
                    + " while trying to " + request.getMethod() + " on url: " + url).initCause(e);
        }
         catch (IOException e) {
             e.printStackTrace();
             logger.error("Could not read response", e);
            throw new IOException("IOException"
                    + " while trying to " + request.getMethod() + " on url: " + url, e);
        }
        catch (Exception e) {
         System.out.println("Unable to connect to Jenkins.");
         System.out.println("-----------------------------------------");
         System.out.println("Exception:");
         System.out.println(e);
         System.out.println("-----------------------------------------");
        	 throw new RuntimeException(e.getMessage(), e);
        }

        return result;
    }



    /**
     * Reads the body with no charset argument, unlike doRequest's UTF-8, so the entity's declared
     * charset or the library default applies. Any read failure is printed and null is returned.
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
