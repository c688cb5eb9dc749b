/*
 * Talks HTTP to a VFS server to create repositories and staging directories, upload files and
 * commit them as change sets, read, label and copy change sets, and download change set contents
 * into a local directory. Downloads sort and filter the entries, optionally strip a path prefix,
 * create directories and symlinks at once, and fetch regular files in one batch POST, either
 * straight to disk or through the Cache. The HTTP client is built lazily and dropped whenever
 * credentials or a timeout change, so builder settings apply from the next request on. Each
 * request adds the configured headers and releases its connection in finally.
 */
package com.torrotix.vfs.client;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.client.cache.CacheStagingFile;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientChangeSetDelta;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.FileMetadataHelper;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Requests information from the VFS server.
 */
public class Client {
    private static Logger log = Logger.getLogger(Client.class);

    
    /**
     * Root from which every request URL is built by appending path segments with UriBuilder.
     */
    private final String baseUrl;
    /**
     * Holds the proxy, credential and timeout settings; a change here reaches requests only after
     * client is set to null and rebuilt by initClient.
     */
    private final CloseableHttpClientBuilder clientBuilder;
    /**
     * Created lazily; null means the next initClient call builds a fresh client from
     * clientBuilder.
     */
    private CloseableHttpClient client;
    /**
     * Passed into FileMetadataHelper when the helper is constructed, so the setter for this flag
     * also rebuilds metadataHelper.
     */
    private boolean setPermissions;
    private boolean setFileExecuteBitsOnly;
    /**
     * When true, downloads compute a SHA-256 digest of what they write and fail if it differs from
     * the expected content hash.
     */
    private boolean verifyFileIntegrity;
    /**
     * Adds Accept-Encoding gzip to batch file downloads; the response is unzipped only if the
     * server answers with a gzip Content-Encoding.
     */
    private boolean useCompression;
    /**
     * When null, batch downloads write straight to the target files; otherwise content is first
     * fetched into the cache by hash and then copied out.
     */
    private Cache cache;
    /**
     * Field initializers run in declaration order, so this first helper is built with both flags
     * still false; the two setters replace it whenever a flag changes.
     */
    private FileMetadataHelper metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    /**
     * Sent with each request by addHeaders; a later setRequestHeader with the same name replaces
     * the stored value.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private String basicAuthUser;
    private String basicAuthPassword;
    private List<String> additionalDigestAlgorithms = new ArrayList<String>();
    /**
     * Number of retries after the first failed upload attempt, so the default of 2 allows up to
     * three PUTs per file.
     */
    private int uploadRetryLimit = 2;
    /**
     * Milliseconds slept between upload attempts; 0 retries immediately.
     */
    private long uploadRetryWait = 1000;
    
    /**
     * Constructor
     */
    public Client(String baseUrl) {
        this(baseUrl, null, null);
    }

    /**
     * Constructor with Proxy arguments
     * 
     * @param baseUrl The baseUrl
     * @param proxyHost The proxyHost
     * @param proxyPort The proxyPort
     */
    public Client(String baseUrl, String proxyHost, Integer proxyPort) {
        this.baseUrl = baseUrl;
        clientBuilder = new CloseableHttpClientBuilder();

        // The proxy is configured only when a non-empty host and a port are both given; one
        // without the other is ignored.
        if (!StringUtil.isEmpty(proxyHost) && proxyPort != null) {
            clientBuilder.setProxyHost(proxyHost);
            clientBuilder.setProxyPort(proxyPort);
        }
    }
    
    /**
     * Called right before each execute, so a client dropped after a credential or timeout change
     * is rebuilt with the current builder settings.
     */
    private void initClient() {
        if (client == null) {
            client = clientBuilder.buildClient();
        }
    }
    
    /**
     * The header is copied onto requests made after this call, not onto ones already sent.
     */
    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public void setBasicAuthCredentials(String user, String password) {
        basicAuthUser = user;
        basicAuthPassword = password;
        clientBuilder.setUsername(basicAuthUser);
        clientBuilder.setPassword(basicAuthPassword);
        // The open client still carries the old credentials, so it is handed to IO.closeNoThrow
        // and dropped; the next request rebuilds it with the new ones.
        IO.closeNoThrow(client);
        client = null;
    }
    
    public boolean isSetPermissions() {
        return setPermissions;
    }

    public void setSetPermissions(boolean setPermissions) {
        this.setPermissions = setPermissions;
        
        // The helper receives both flags only at construction, so it is rebuilt to pick up the new
        // value.
        metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    public boolean isSetFileExecuteBitsOnly() {
        return setFileExecuteBitsOnly;
    }

    public void setSetFileExecuteBitsOnly(boolean setFileExecuteBitsOnly) {
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
        
        // Same rebuild as in setSetPermissions, combined with the current setPermissions value.
        metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    /**
     * The algorithm SHA-256 is always calculated, so attempting to add it will have no effect.
     */
    public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
        // The comparison ignores case, so "sha-256" is dropped as well; any other name is appended
        // even if it is already in the list.
        if (!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
            additionalDigestAlgorithms.add(digestAlgorithm);
        }
    }

    /**
     * @return a copy of the list of the additional digest algorithms
     */
    public List<String> getAdditionalDigestAlgorithms() {
        return new ArrayList<String>(additionalDigestAlgorithms);
    }

    public boolean isVerifyFileIntegrity() {
        return verifyFileIntegrity;
    }

    public void setVerifyFileIntegrity(boolean verifyFileIntegrity) {
        this.verifyFileIntegrity = verifyFileIntegrity;
    }

    public boolean isUseCompression() {
        return useCompression;
    }

    public void setUseCompression(boolean useCompress) {
        this.useCompression = useCompress;
    }
    
    public Cache getCache() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }
    
    /**
     * POSTs a JSON body to repo/{sourceRepoId}/{sourceChangeSetId}/copyToServer carrying the
     * target server URL, repository, label and credentials, plus extra headers meant for that
     * target. On 201 the last path segment of the Location header is returned as the new change
     * set id; 500 and any other status throw.
     */
    public String copyChangeSet(String sourceRepoId, String sourceChangeSetId, String targetUrl, String targetRepoId,
            String username, String password, Map<String, String> requestHeaders, String label) throws Exception {

        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(sourceRepoId).path(sourceChangeSetId).path("copyToServer")
            .build().toString();
        
        String changeSetId = null;
        HttpPost method = new HttpPost(url);
        
        try {

            addHeaders(method);
            JSONObject json = new JSONObject();
            json.put("url", targetUrl);
            json.put("repo", targetRepoId);
            json.put("label", label);
            json.put("username", username);
            json.put("password", password);
            
            JSONObject jsonHeaders = null;
            // The headers object stays null when the map is null or empty and is filled only
            // otherwise.
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                jsonHeaders = new JSONObject();
                for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
                    jsonHeaders.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            json.put("headers", jsonHeaders);
            ContentType contentType = ContentType.create("application/json", IO.utf8());
            StringEntity entity = new StringEntity(json.toString(), contentType);
            method.setEntity(entity);
            
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
                // Only 201 counts as success; a 200 or any other code falls into default and
                // throws.
                case HttpStatus.SC_CREATED:
                    URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                    log.debug("ChangeSet copied to: " + changeSetUrl);
                    // For example, a Location whose path ends in "/repo/r1/9f2c" yields "9f2c".
                    changeSetId = getLastPathOfURL(changeSetUrl);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error creating repository: "
                            + getEntityString(response.getEntity()));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Runs on success and after every throw, so the connection is released even when an
            // error status was returned.
            method.releaseConnection();
        }

        return changeSetId;
    }
    
    /**
     * Same request shape as copyChangeSet, but sends component and version instead of repo and
     * label to its own copy endpoint, and returns the whole Location URL rather than its last
     * segment.
     */
    public String copyChangeSetToTorroTixDeploy(String sourceRepoId, String sourceChangeSetId,
            String targetUrl, String component, String username, String password, Map<String, String> requestHeaders, String version) throws Exception {

        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(sourceRepoId).path(sourceChangeSetId).path("copyToTorroTixDeploy")
            .build().toString();
        
        String changeSetId = null;
        HttpPost method = new HttpPost(url);
        
        try {

            // Redirect handling is switched off for this request through the parameter object, so
            // a 3xx reply is meant to reach the switch and end in the default branch.
            HttpParams params = new BasicHttpParams();
            params.setParameter("http.protocol.handle-redirects", false);
            method.setParams(params);

            addHeaders(method);
            JSONObject json = new JSONObject();
            json.put("url", targetUrl);
            json.put("component", component);
            json.put("version", version);
            json.put("username", username);
            json.put("password", password);
            
            JSONObject jsonHeaders = null;
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                jsonHeaders = new JSONObject();
                for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
                    jsonHeaders.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            json.put("headers", jsonHeaders);
            ContentType contentType = ContentType.create("application/json", IO.utf8());
            StringEntity entity = new StringEntity(json.toString(), contentType);
            method.setEntity(entity);
            
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_CREATED:
                    URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                    log.debug("ChangeSet copied to: " + changeSetUrl);
                    // Unlike the other create calls, the full URL is kept, not just its last path
                    // segment.
                    changeSetId = changeSetUrl.toString();
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error creating repository: "
                            + getEntityString(responseEntity));
                default:
                    // The error message carries the response body as well as the status code.
                    throw new Exception("Unexpected response from server: "
                            + code + "\n" + getEntityString(responseEntity));
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSetId;
    }
    
    /**
     * GETs file/{hash} and writes the body to file after creating its parent directories. With
     * verifyFileIntegrity on, the copy feeds a SHA-256 digest whose Hash string must equal the
     * requested hash. The hash argument therefore has to be in the same text form that
     * Hash.toString produces, or even correct content is rejected. 404 throws with the hash and
     * 500 with the response body.
     */
    public void downloadFile(String hash, File file) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("file").path(hash)
            .build().toString();
            
        HttpGet method = new HttpGet(url);

        try {
            addHeaders(method);
            initClient();
            log.debug("Downloading " + hash + " to " + file);
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    InputStream input = responseEntity.getContent();
                    file.getParentFile().mkdirs();
                    
                    if (this.verifyFileIntegrity) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        IO.copyAndDigest(input, file, new MessageDigest[] { digest });
    
                        String downloadedHash = Hash.hashForMessageDigest(digest).toString();
                        // On a mismatch the file just written is deleted before throwing; a failed
                        // delete is only logged, so the mismatch is still the error reported.
                        if (!hash.equals(downloadedHash)) {
                            try {
                                IO.delete(file);
                            }
                            catch (IOException e) {
                                log.error("Error deleting downloaded file '" + file.getAbsolutePath()
                                        + "' whose hash did not validate.");
                            }
                            throw new Exception("Requested hash " + hash
                                    + " does not match computed download hash "
                                    + downloadedHash);
                        }
                        log.debug("Verified " + hash);
                    }
                    else {
                        // Without verification the body is copied as-is, with no check.
                        IO.copy(input, file);
                    }

                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("File not found for hash: " + hash);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    response.getEntity().getContent();
                    throw new Exception("Server error retrieving change set: "
                            + getEntityString(responseEntity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

    }
    
    public void downloadPathEntry(ClientPathEntry entry, File file) throws Exception {
        // Directories and symlinks have no downloadable content, and the content hash is the key
        // the server is asked for, so both checks must pass before downloadFile is called.
        if (!entry.getType().equals(FileType.REGULAR)) {
            throw new Exception("Only regular file entries may be downloaded.");
        }

        if (entry.getContentHash() == null) {
            throw new Exception("Only entries with content hash values may be downloaded.");
        }

        downloadFile(entry.getContentHash().toString(), file);
    }

    /**
     * POSTs to repo with no body; on 201 the new repository id is the last path segment of
     * Location, e.g. ".../repo/7a1b" gives "7a1b". Any other status throws.
     */
    public String createRepository() throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("repo")
            .build().toString();

        String repoId = null;
        HttpPost method = new HttpPost(url);
        try {
            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
                case HttpStatus.SC_CREATED:
                    URL repoUrl = new URL(response.getFirstHeader("Location").getValue());
                    log.debug("Repository created: " + repoUrl);
                    repoId = getLastPathOfURL(repoUrl);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error creating repository: "
                            + getEntityString(response.getEntity()));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return repoId;
    }

    /**
     * GETs repo/{repoId} and builds a ClientRepository from the JSON body on 200; a 404 reports
     * the full URL, a 500 the response body.
     */
    public ClientRepository getRepository(String repoId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(repoId)
            .build().toString();
            
        ClientRepository repository = null;
        HttpGet method = new HttpGet(url);
        try {
            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = getEntityString(entity);
                    JSONObject json = new JSONObject(body);
                    repository = ClientRepository.fromJSON(json);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Repository not found: " + url);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error retrieving repository: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return repository;
    }

    public ClientChangeSet getLatestChangeSet(String repoId) throws Exception {
        // Passes the literal id "HEAD" through the same URL as any other change set id.
        return getChangeSet(repoId, "HEAD");
    }

    /**
     * GETs repo/{repoId}/{changeSetId} and parses a 200 body into a ClientChangeSet; every other
     * status throws.
     */
    public ClientChangeSet getChangeSet(String repoId, String changeSetId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(repoId).path(changeSetId)
            .build().toString();
            
        ClientChangeSet changeSet = null;
        HttpGet method = new HttpGet(url);
        try {
            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = getEntityString(entity);
                    JSONObject json = new JSONObject(body);
                    changeSet = ClientChangeSet.fromJSON(json);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Repository or change set not found: " + url);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error retrieving change set: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return changeSet;
    }
    
    /**
     * POSTs to repo/{repoId}/{changeSetId}/label/{label} with user and comment as URL-encoded form
     * fields; only 200 succeeds.
     */
    public void labelChangeSet(String repoId, String changeSetId, String label, String user, String comment) throws Exception {
        
        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(repoId).path(changeSetId).path("label").path(label)
            .build().toString();
            
        HttpPost method = new HttpPost(url);
        try {
            List <NameValuePair> formParams = new ArrayList<NameValuePair>();
            formParams.add(new BasicNameValuePair("user", user));
            formParams.add(new BasicNameValuePair("comment", comment));
         
            method.setEntity(new UrlEncodedFormEntity(formParams));

            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);
            
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Change set not found to label: " + changeSetId);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error retrieving change set: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

    }
    
    /**
     * GETs repo/{repoId}/byLabel/{label}; a 404 names both the repository and the label, since
     * either may be the one missing.
     */
    public ClientChangeSet getChangeSetByLabel(String repoId, String label) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("repo").path(repoId).path("byLabel").path(label)
            .build().toString();
        ClientChangeSet changeSet = null;
        HttpGet method = new HttpGet(url);
        try {
            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);

            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = getEntityString(entity);
                    JSONObject json = new JSONObject(body);
                    changeSet = ClientChangeSet.fromJSON(json);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Repository or change set not found by label: repo - "
                            + repoId + ", label - " + label);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error retrieving change set: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSet;
    }

    /**
     * Filters the labelled change set's entries with includes and excludes and writes them under
     * directory, removing no prefix and returning no file list.
     */
    public void downloadChangeSetFilesByLabel(String repoId, String label, File directory, String[] includes, String[] excludes)
            throws Exception {
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        downloadFilesInternal(entries, directory, includes, excludes);

    }
    
    /**
     * Unlike the filtered overload, entries are used in server order with no sort and no filter,
     * and each entry's path maps directly under directory.
     */
    public void downloadChangeSetFilesByLabel(String repoId, String label, File directory) throws Exception {

        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);

        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry : changeSet.getEntries()) {
            File file = new File(directory, entry.getPath());
            analyzeFileType(entry, file, entryFilePairs, entry.getPath());
        }

        transferFiles(directory, entryFilePairs);
    }
    
    public List<File> downloadLatestChangeSetFiles(String repoId, File directory)
            throws Exception {
        return downloadChangeSetFiles(repoId, "HEAD", directory);
    }
    
    public List<File> downloadLatestChangeSetFiles(String repoId, File directory,
            String[] includes,
            String[] excludes)
            throws Exception {
        // Same as downloadChangeSetFiles with the change set id "HEAD".
        return downloadChangeSetFiles(repoId, "HEAD", directory, includes, excludes);
    }

    public List<File> downloadLatestChangeSetFilesRemovingPrefix(String repoId, File directory,
            String[] includes,
            String[] excludes,
            String pathPrefix)
            throws Exception {
        // HEAD shortcut that also strips pathPrefix from each included path.
        return downloadChangeSetFilesRemovingPrefix(repoId, "HEAD", directory,
                includes, excludes, pathPrefix);
    }

    public List<File> downloadChangeSetFiles(String repoId,
            String changeSetId,
            File directory,
            String[] includes,
            String[] excludes)
            throws Exception {
        // A null prefix leaves both the entry paths and the filter patterns unchanged.
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, includes, excludes, null);

    }

    public List<File> downloadChangeSetFiles(String repoId,
            String changeSetId,
            File directory)
            throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, null, null, null);

    }

    public List<File> downloadChangeSetFilesRemovingPrefix(String repoId,
            String changeSetId,
            File directory,
            String[] includes,
            String[] excludes,
            String pathToRemove)
            throws Exception {
        
        List<File> downloadedFiles = new ArrayList<File>();

        ClientChangeSet changeSet = getChangeSet(repoId, changeSetId);
        ClientPathEntry[] entries = changeSet.getEntries();
        
        // Sorting uses the entries' natural ordering and reorders the array returned by
        // getEntries.
        Arrays.sort(entries);

        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();

        if (pathToRemove != null) {
            // Normalizing first matters: the same normalized string is prepended to the patterns
            // and later cut off by its length.
            pathToRemove = normalizePathToRemove(pathToRemove);
        }
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();
            
            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    // Every include pattern starts with the prefix, so a kept path is expected to
                    // begin with it, and exactly prefix-length characters are dropped; an empty
                    // normalized prefix drops nothing.
                    path = path.substring(pathToRemove.length());
                }
                File file = new File(directory, path);
                downloadedFiles.add(file);
                // Directories and symlinks are created right away; regular files are only queued
                // in entryFilePairs.
                analyzeFileType(entry, file, entryFilePairs, path);
            } else {
                log.info("Excluding '" + path + "'");
            }
        }
        
        // All queued regular files are fetched in one batch after the loop, so the directories
        // they go into already exist.
        transferFiles(directory, entryFilePairs);

        return downloadedFiles;
    }
    
    /**
     * Label-based twin of downloadChangeSetFilesRemovingPrefix: the same sort, filtering, prefix
     * stripping and returned list, but the change set is looked up by label.
     */
    public List<File> downloadChangeSetFilesByLabelRemovingPathPrefix(String repoId,
            String label,
            File directory,
            String[] includes,
            String[] excludes,
            String pathToRemove)
            throws Exception {
        
        List<File> downloadedFiles = new ArrayList<File>();

        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        
        Arrays.sort(entries);
        
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        
        if (pathToRemove != null) {
            pathToRemove = normalizePathToRemove(pathToRemove);
        }
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();
            
            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    path = path.substring(pathToRemove.length());
                }
                File file = new File(directory, path);
                downloadedFiles.add(file);
                analyzeFileType(entry, file, entryFilePairs, path);
            } else {
                log.info("Excluding '" + path + "'");
            }
        }
        
        transferFiles(directory, entryFilePairs);
        
        return downloadedFiles;
    }

    /**
     * POSTs to stage; on 201 the staging directory id is the last path segment of Location, and
     * that id is what the upload, commit and delete methods take as stageId.
     */
    public String createStagingDirectory() throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("stage")
            .build().toString();

        String stageId = null;
        HttpPost method = new HttpPost(url);
        try {
            addHeaders(method);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_CREATED:
                    URL stageUrl = new URL(response.getFirstHeader("Location").getValue());
                    log.debug("Staging directory created: " + stageUrl);
                    stageId = getLastPathOfURL(stageUrl);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error creating staging directory: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return stageId;
    }

    public void addFileToStagingDirectory(String stageId, String path, File file) throws Exception {
        // A timeout of -1 keeps whatever timeout the builder already has.
        addFileToStagingDirectory(stageId, path, file, -1);
    }

    /**
     * Uploads only when file is a regular file; a directory or a missing path returns without any
     * request. Each failure is logged and retried after uploadRetryWait ms until attempt equals
     * uploadRetryLimit, when the last exception is rethrown. With a limit of 2, attempts 0 and 1
     * retry and attempt 2 rethrows, for three tries in all.
     */
    public void addFileToStagingDirectory(String stageId,
                                          String path,
                                          File file,
                                          int timeout)
            throws Exception {
        if (file.isFile()) {
            int attempt = 0;
            while (attempt <= getUploadRetryLimit()) {
                try {
                    // The length is read again on each attempt and sent along with the streamed
                    // body.
                    addFileToStagingDirectory(stageId, path, file, file.length(), timeout);
                    break;
                }
                catch (Exception e) {
                    if (attempt == getUploadRetryLimit()) {
                        throw e;
                    }
                    
                    log.info("Failed to stage " + path + ": " + e + ". Retrying...");
                    if (getUploadRetryWait() > 0) {
                        // An interrupt during this sleep ends the retries with an
                        // InterruptedException.
                        Thread.sleep(getUploadRetryWait());
                    }
                    attempt++;
                }
            }
        }
    }

    /**
     * Only a positive timeout changes anything: it is stored in the builder and the client dropped
     * so initClient rebuilds it. The value stays in the builder, so later calls that pass -1 keep
     * using it.
     */
    private void setTimeout(int timeout) {
        if (timeout > 0) {
            log.info("Setting timeout to " + timeout);
            clientBuilder.setTimeoutMillis(timeout);
            IO.closeNoThrow(client);
            client = null;
        }
    }

    public void deleteStagingDirectory(String stageId) throws Exception {
        deleteStagingDirectory(stageId, -1);
    }

    /**
     * DELETEs stage/{stageId}; a 404 is only logged as a warning, so deleting a staging directory
     * that is already gone does not throw.
     */
    public void deleteStagingDirectory(String stageId, int timeout) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("stage").path(stageId)
            .build().toString();

        HttpDelete method = new HttpDelete(url);

        try {
            addHeaders(method);
            setTimeout(timeout);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_OK:
                    log.debug("Staging directory deleted: " + url);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    log.warn("Staging directory not found to delete: " + stageId);
                    break;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error deleting staging directory: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        
    }

    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet)
        throws Exception {
        return commitStagingDirectory(stageId, changeSet, -1);
    }

    /**
     * Serializes changeSet to JSON in a temporary file and PUTs that file to stage/{stageId}; on
     * 201 the last path segment of Location is returned as the new change set id. A 404 means the
     * staging directory is unknown.
     */
    public String commitStagingDirectory(String stageId,
                                         ClientChangeSet changeSet,
                                         int timeout)
        throws Exception {
        String url =  UriBuilder.fromPath(baseUrl)
            .path("stage").path(stageId)
            .build().toString();
            
        String hash = null;
        HttpPut method = new HttpPut(url);
        
        // Created before the try, so if creation fails there is no file for the finally block to
        // handle.
        File tmpFile = File.createTempFile("csUpload", ".json");
        
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmpFile), IO.utf8());
            try {
                JSONObject json = changeSet.toJSON();
                json.write(writer);
            }
            finally {
                // The writer must be closed, and so flushed, before the FileEntity reads the file,
                // or the upload could send an incomplete JSON body.
                writer.close();
            }
            HttpEntity inputEntity = new FileEntity(tmpFile, ContentType.create("application/json", IO.utf8()));
            method.setEntity(inputEntity);
            
            addHeaders(method);
            setTimeout(timeout);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_CREATED:
                    URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                    log.debug("Created repository change set: " + changeSetUrl);
                    hash = getLastPathOfURL(changeSetUrl);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Staging directory not found to add path to: " + stageId);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error committing staging directory: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // The temporary file is handed to IO.delete whether or not the commit succeeded.
            IO.delete(tmpFile);
            method.releaseConnection();
        }

        return hash;
    }

    /**
     * One upload attempt: PUTs the file to stage/{stageId}/{path}, streaming it through
     * HashingInputStreamRequestEntity with the given length and a fresh SHA-256 digest. Only 201
     * succeeds, and its Location is just logged. Any exception thrown here drives the retry loop
     * of the public overload.
     */
    private void addFileToStagingDirectory(String stageId,
                                           String path,
                                           File file,
                                           long length, int timeout) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("stage").path(stageId).path(path)
            .build().toString();
        HttpPut method = new HttpPut(url);
        
        try {
            // A new digest for each attempt, so a retry never continues from the state of an
            // earlier attempt.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HashingInputStreamRequestEntity inputEntity = new HashingInputStreamRequestEntity(file, length, digest);

            method.setEntity(inputEntity);

            addHeaders(method);
            setTimeout(timeout);
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            switch (code) {
                case HttpStatus.SC_CREATED:
                    String stagedPathUrl = response.getFirstHeader("Location").getValue();
                    log.debug("Added path to staging directory: " + stagedPathUrl);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Staging directory not found to add path to: " + stageId);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error adding path to staging directory: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Returns the text after the last slash of the URL path, e.g. "/vfs/stage/s42" gives "s42"; a
     * path ending in a slash gives an empty string.
     */
    private String getLastPathOfURL(URL url) {
        return url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
    }
    
    /**
     * Delta download with no prefix removal.
     */
    public void downloadChangeSetDelta(ClientChangeSetDelta changeSetDelta,
                                       File directory,
                                       String[] includes,
                                       String[] excludes)
        throws Exception {
        downloadChangeSetDeltaRemovingPathPrefix(changeSetDelta, directory, includes, excludes, null);
    }

    
    /**
     * Applies the same sort, filtering and prefix stripping as full change set downloads to the
     * delta's entries, but returns no file list.
     */
    public void downloadChangeSetDeltaRemovingPathPrefix(ClientChangeSetDelta changeSetDelta,
                                       File directory,
                                       String[] includes,
                                       String[] excludes,
                                       String pathPrefix)
        throws Exception {
        ClientPathEntry[] entries = changeSetDelta.getEntries();
        downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, pathPrefix);
    }

    private void downloadFilesInternal(ClientPathEntry[] entries,
                                       File directory,
                                       String[] includes,
                                       String[] excludes)
            throws Exception {
        downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, null);
    }
    
    /**
     * Shared download path for deltas and filtered label downloads; mirrors the loop of
     * downloadChangeSetFilesRemovingPrefix without collecting the File list. The array passed in
     * is sorted in place.
     */
    private void downloadFilesInternalRemovingPathPrefix(ClientPathEntry[] entries,
            File directory,
            String[] includes,
            String[] excludes,
            String pathToRemove)
            throws Exception {
        Arrays.sort(entries);

        if (pathToRemove != null) {
            pathToRemove = normalizePathToRemove(pathToRemove);
        }
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();

            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    path = path.substring(pathToRemove.length());
                }
                File file = new File(directory, path);
                analyzeFileType(entry, file, entryFilePairs, path);
            } else {
                log.info("Excluding '" + path + "'");
            }
        }

        transferFiles(directory, entryFilePairs);
    }
    
    /**
     * Handles one entry by type: regular files are queued for the batch transfer; directories are
     * created and given metadata and permissions; symlinks are created pointing at getLinkPath and
     * then given metadata and permissions; any other type is logged and skipped. A symlink
     * IOException is rethrown unchecked, which stops the whole download.
     */
    private void analyzeFileType(ClientPathEntry entry, File file,
            List<EntryFilePair> entryFilePairs, String path) {
        if (FileType.REGULAR.equals(entry.getType())) {
            entryFilePairs.add(new EntryFilePair(entry, file));
        }
        else if (FileType.DIRECTORY.equals(entry.getType())) {
            log.info("Creating directory '" + path + "'");
            // mkdirs also creates missing parents and merely returns false, without throwing, if
            // the directory already exists.
            file.mkdirs();

            metadataHelper.applyEntryMetadata(entry, file);
            metadataHelper.applyEntryPermissions(entry, file);
        }
        else if (FileType.SYMLINK.equals(entry.getType())) {
            log.info("Creating symlink '" + path + "' to '"
                    + entry.getLinkPath() + "'");
            try {
                metadataHelper.createSymlink(file, entry.getLinkPath());
            }
            catch (IOException e) {
                // Wrapped because this method declares no checked exceptions.
                throw new RuntimeException("Error occurred creating the symlink at '"
                        + file + "'", e);
            }
            metadataHelper.applyEntryMetadata(entry, file);

            metadataHelper.applyEntryPermissions(entry, file);
        }
        else {
            log.warn("Not downloading unrecognized file type of '"
                    + entry.getType()
                    + "' at '"
                    + entry.getPath()
                    + "'");
        }

    }
    
    private String[] processIncludesWithPathToRemove(String pathToRemove, String[] includes) {
        if (includes == null || includes.length == 0) {
            includes = new String[] { "**/*" };
        }
        return processFiltersWithPathToRemove(pathToRemove, includes);
    }
    
    /**
     * Prepends pathToRemove to each pattern only when the prefix is non-empty and there are
     * patterns; null or empty filters come back as given. The array is cloned so the caller's
     * patterns stay unchanged.
     */
    private String[] processFiltersWithPathToRemove(String pathToRemove, String[] filters) {
        if (!StringUtil.isEmpty(pathToRemove)) {
            if (filters != null && filters.length > 0) {
                filters = filters.clone();
                for (int i = 0; i < filters.length; ++i) {
                    filters[i] = pathToRemove + filters[i]; 
                }
            }
        }
        return filters;
    }

    /**
     * Turns backslashes into slashes, adds a trailing slash if missing and strips all leading
     * slashes, e.g. "/build\out" becomes "/build/out/" and then "build/out/"; a lone "/" ends up
     * as an empty string.
     */
    private String normalizePathToRemove(String pathToRemove) {
        pathToRemove = pathToRemove.replace('\\', '/');
        if (!pathToRemove.endsWith("/")) {
            pathToRemove = pathToRemove + "/";
        }
        while (pathToRemove.startsWith("/")) {
            pathToRemove = pathToRemove.substring(1);
        }
        return pathToRemove;
    }

    /**
     * With a cache, only files whose hash is not yet cached are downloaded into it, then each
     * queued file, whether cached earlier or just now, is copied from the cache to its target.
     * Without a cache, all queued files are streamed straight to their targets.
     */
    private void transferFiles(File target, Collection<EntryFilePair> entryFilePairs) throws Exception {
        if (cache != null) {
            Collection<EntryFilePair> uncached = getUncachedFiles(entryFilePairs);
            // The batch request is still sent when everything is already cached, with an empty
            // hash array.
            downloadFiles(uncached, new CacheDownloadHandler());
            copyCachedFiles(target, entryFilePairs);
        }
        else {
            downloadFiles(entryFilePairs, new DirectDownloadHandler());
        }
    }
    
    /**
     * Expects each queued entry to have a content hash, since the cache is keyed by its bytes.
     */
    private Collection<EntryFilePair>
        getUncachedFiles(Collection<EntryFilePair> entryFilePairs) {
        List<EntryFilePair> uncached = new ArrayList<EntryFilePair>();

        for (EntryFilePair pair : entryFilePairs) {
            byte[] hash = pair.getEntry().getContentHash().getBytes();
            if (!cache.isCached(hash)) {
                uncached.add(pair);
            }
        }

        return uncached;
    }
    
    /**
     * For each pair, opens the cached content by hash, creates the parent directories, deletes any
     * existing file, copies the content and then applies metadata and permissions. A missing cache
     * entry at this point means it disappeared after the uncached check and is reported as an
     * IOException.
     */
    private void copyCachedFiles(File target, Collection<EntryFilePair> entryFilePairs) throws Exception {
        for (EntryFilePair pair : entryFilePairs) {
            File file = pair.getFile();
            log.info("Copying file '" + file + "'");

            byte[] hash = pair.getEntry().getContentHash().getBytes();
            InputStream in = cache.get(hash);
            
            if (in == null) {
                throw new IOException("Cache modified while in use");
            }
            
            try {
                IO.mkdirs(file.getParentFile());
                
                // Any existing file at the target is removed before copying, and a partial copy is
                // removed if the copy fails.
                file.delete();
                
                try {
                    IO.copy(in, file);
                }
                catch (IOException e) {
                    file.delete();
                    throw e;
                }
                
                // Metadata is applied only after the content is written, since writing afterwards
                // would change the file's modification time.
                applyMetadata(pair.getEntry(), file);
            }
            finally {
                // The cache stream is closed even when the copy or the metadata step throws.
                in.close();
            }
        }
    }
    
    /**
     * Sends one POST to files with a JSON array of the content hashes in collection order, then
     * reads the 200 body as those files back to back. The shared stream goes to the handler once
     * per pair, in that same order. Each handler call must consume exactly one file's bytes, or
     * every later file would be misread.
     */
    private void downloadFiles(Collection<EntryFilePair> entryFilePairs, DownloadHandler handler)
        throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
            .path("files")
            .build().toString();

        JSONArray hashes = new JSONArray();
        for (EntryFilePair pair : entryFilePairs) {
            hashes.put(pair.getEntry().getContentHash());
        }

        String json = hashes.toString();
        HttpPost method = new HttpPost(url);
        // addHeader appends rather than replaces, so a configured header named Accept is sent
        // alongside this one.
        method.addHeader("Accept", "application/x-torrotix.vfs.v1");
        if (useCompression) {
            method.addHeader("Accept-Encoding", "gzip");
        }
        
        addHeaders(method);
        ContentType contentType = ContentType.create("application/json", IO.utf8());
        StringEntity stringEntity = new StringEntity(json, contentType);
        method.setEntity(stringEntity);

        try {
            initClient();
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            boolean gzip = false;
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Decompression follows the response header, not useCompression; the substring check
            // also accepts values such as "x-gzip".
            if (contentEncoding != null) {
                String value = contentEncoding.getValue();
                gzip = (value != null && value.indexOf("gzip") != -1);
            }
            switch (code) {
                case HttpStatus.SC_OK:
                    boolean successful = false;
                    InputStream in = entity.getContent();
                    if (gzip) {
                        in = new GZIPInputStream(in);
                    }

                    try {
                        try {
                            for (EntryFilePair pair : entryFilePairs) {
                                handler.download(in, pair);
                            }
                        }
                        catch (IOException e) {
                            // Aborting drops the connection instead of releasing it with an unread
                            // remainder of the body.
                            method.abort();
                            throw e;
                        }
                        successful = true;
                    }
                    finally {
                        // Reached on both outcomes; successful is still false here whenever a
                        // handler threw.
                        IO.closeSafely(in, !successful);
                    }
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    // Here a 404 means the batch endpoint itself was not found; a missing blob is
                    // reported per file by copyFileFromDownload.
                    throw new Exception("Service not found at " + url);
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error retrieving change set: "
                            + getEntityString(entity));
                default:
                    throw new Exception("Unexpected response from server: " + code
                            + ": " + getEntityString(entity));
            }
        }
        finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Metadata first, then permissions, the same order used for directories and symlinks.
     */
    private void applyMetadata(ClientPathEntry entry, File file) {
        metadataHelper.applyEntryMetadata(entry, file);
        metadataHelper.applyEntryPermissions(entry, file);
    }

    /**
     * Each call consumes one file from the shared batch response stream, in request order, and
     * must leave the stream at the start of the next file.
     */
    interface DownloadHandler {
        public void download(InputStream in, EntryFilePair pair) throws IOException;
    }
    
    /**
     * Writes each downloaded file into the cache under its content hash instead of to its target;
     * copyCachedFiles places it afterwards. The staging file is committed only after a complete,
     * optionally verified decode and aborted on IOException, so a partial download is not
     * committed.
     */
    class CacheDownloadHandler implements DownloadHandler {
        @Override
        public void download(InputStream in, EntryFilePair pair) throws IOException {
            ClientPathEntry entry = pair.getEntry();
            log.info("Caching file '" + entry.getPath() + "'");
            byte[] hash = entry.getContentHash().getBytes();
            // The staging file's stream is passed to copyFileFromDownload, which closes it before
            // commit is called.
            CacheStagingFile stageFile = cache.stage(hash);
            try {
                copyFileFromDownload(in, stageFile.getStream(), entry);
                stageFile.commit();
            }
            catch (IOException e) {
                stageFile.abort();
                throw e;
            }
        }
    }
    
    /**
     * Writes the downloaded file straight to its target, replacing any existing file, deleting the
     * partial file when decoding or verification fails, and applying metadata only once the
     * content is complete. The output stream is closed inside copyFileFromDownload.
     */
    class DirectDownloadHandler implements DownloadHandler {
        @Override
        public void download(InputStream in, EntryFilePair pair) throws IOException {
            ClientPathEntry entry = pair.getEntry();
            File file = pair.getFile();
            log.info("Downloading file '" + file + "'");
            IO.mkdirs(file.getParentFile());
            file.delete();
            OutputStream out = new FileOutputStream(file);
            try {
                copyFileFromDownload(in, out, pair.getEntry());
            }
            catch (IOException e) {
                file.delete();
                throw e;
            }
            applyMetadata(entry, file);
        }
    }

    /**
     * Decodes one file from the batch stream into out with FileTransferCodec, optionally feeding a
     * digest, and closes out in every case. With verifyFileIntegrity on, the decoded content's
     * hash must equal the entry's content hash, or an IOException is thrown that callers answer by
     * deleting the file or aborting the cache stage.
     */
    private void copyFileFromDownload(InputStream in, OutputStream out, ClientPathEntry entry)
            throws IOException {
        FileTransferCodec codec = new FileTransferCodec();

        MessageDigest digest = null;
        if (verifyFileIntegrity) {
            digest = IO.sha256Digester();
        }
        try {
            codec.decode(out, in, digest);
        }
        catch (FileNotFoundException e) {
            // The codec reports an absent blob with FileNotFoundException, rethrown as a plain
            // IOException naming the hash.
            throw new IOException("Blob not found for hash " + entry.getContentHash());
        }
        finally {
            // out is closed before the hash check, so the file is complete and closed when a
            // mismatch leads the caller to delete it.
            out.close();
        }

        if (verifyFileIntegrity) {
            Hash expectedHash = entry.getContentHash();
            Hash actualHash = Hash.hashForMessageDigest(digest);
            if (!expectedHash.equals(actualHash)) {
                throw new IOException("Requested hash" + expectedHash + ", but received " + actualHash);
            }
        }
    }

    /**
     * Adds rather than sets each configured header, so headers already placed on the request stay.
     */
    private void addHeaders(HttpRequestBase method) {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            method.addHeader(header.getKey(), header.getValue());
        }
    }

    public int getUploadRetryLimit() {
        return uploadRetryLimit;
    }

    public void setUploadRetryLimit(int uploadRetryLimit) {
        // Negative limits are clamped to 0, which means a single attempt with no retries.
        this.uploadRetryLimit = Math.max(0, uploadRetryLimit);
    }

    public long getUploadRetryWait() {
        return uploadRetryWait;
    }

    public void setUploadRetryWait(long uploadRetryWait) {
        // Negative waits are clamped to 0, which skips the sleep between attempts.
        this.uploadRetryWait = Math.max(0l, uploadRetryWait);
    }

    /**
     * EntityUtils uses the charset declared by the response and falls back to the given one only
     * when none is declared.
     */
    private String getEntityString(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity, IO.utf8());
    }
}
