/*
 * Wraps REST calls to a remote deploy server through one Rester built from a base URL and auth
 * token. It reads applications, environments, processes, components, versions, inventory,
 * snapshots and statuses into model objects, and writes process requests, link properties and
 * statuses. List and single-item reads go through the inner UDeployExtractor: it fetches, applies
 * the modifiedAfter filter and wraps errors, while anonymous subclasses turn each JSON object into
 * a model. getIntegrationVersion also records the server clock, which getServerCurrentTime fetches
 * lazily. A run goes createApplicationProcessRequest, then submitApplicationProcessRequest, then
 * getProcessUrl or getApplicationProcessRequestForId with the returned id.
 */
package com.torrotix.urelease.integration.deploy;

import com.torrotix.urelease.integration.models.UDApplication;
import com.torrotix.urelease.integration.models.UDApplicationEnvironment;
import com.torrotix.urelease.integration.models.UDApplicationEnvironmentInventoryEntry;
import com.torrotix.urelease.integration.models.UDApplicationProcess;
import com.torrotix.urelease.integration.models.UDApplicationProcessRequest;
import com.torrotix.urelease.integration.models.UDComponent;
import com.torrotix.urelease.integration.models.UDObject;
import com.torrotix.urelease.integration.models.UDSnapshot;
import com.torrotix.urelease.integration.models.UDStatus;
import com.torrotix.urelease.integration.models.UDVersion;
import com.torrotix.urelease.integration.models.UDeployException;
import com.torrotix.urelease.rest.Rester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployFactory {

    private static final String UD_INTEGRATION_VERSION_URL = "/release/integrationVersion";
    private static final String UD_APPLICATIONS_URL = "/release/syncApplications";
    private static final String UD_ENVIRONMENTS_URL = "/release/environments";
    private static final String UD_APPLICATION_URL = "/release/application";
    private static final String UD_COMPONENT_URL = "/release/syncComponents";
    private static final String UD_COMPONENT_VERSION_URL = "/release/versions";
    private static final String UD_INVENTORIES_URL = "/release/inventory";
    private static final String UD_SNAPSHOT_URL = "/release/snapshots";
    private static final String UD_STATUS_URL = "/deploy/status";
    private static final String UD_APPLICATION_PROCESSES_URL = "/release/applicationProcesses";

    private static final String UD_APP_PROC_REQ_URL = "/deploy/applicationProcessRequest";
    private static final String UD_COMP_URL = "/deploy/component";
    private static final String UD_APP_URL = "/deploy/application";
    /**
     * UI page fragment, not a REST path: getProcessUrl appends it to the server URL after
     * stripping "/rest".
     */
    private static final String UD_APP_PROC_REQ_PAGE = "/#applicationProcessRequest";

    private static final String UD_SNAP_URL = "/deploy/snapshot";
    private static final String UD_VER_URL = "/deploy/version";

    /**
     * TASK_ID and TASK_RESULT, with PROCESS_REQUEST_ID, ENVIRONMENT_NAME and ENVIRONMENT_ID below,
     * are the keys of the post-deploy message JSON built in createApplicationProcessRequest.
     */
    public static final String TASK_ID = "taskId";
    public static final String TASK_RESULT = "taskResult";

    public static final String TASK_REQUEST_ID = "taskRequestID";
    public static final String PROCESS_REQUEST_ID = "processRequestId";
    public static final String TASK_WILL_FAIL = "taskWillFail";

    public static final String PROCESS_REQUEST_ID_LIST = "processRequestIdList";
    public static final String PROCESS_REQUEST_ID_LIST_ALL = "processRequestIdListAll";

    public static final String ENVIRONMENT_NAME = "environmentName";
    public static final String ENVIRONMENT_ID = "environmentId";

    private static final String PROCESS_ID = "processId";

    /**
     * Names of the two request properties that createApplicationProcessRequest adds: the update
     * URL and the serialized message JSON.
     */
    private static final String POST_DEPLOY_PUT_URL = "post-deploy-put-url";
    private static final String POST_DEPLOY_MESSAGE = "post-deploy-message";

    /**
     * These placeholder strings are written into the message as literal text; nothing in this
     * class substitutes them.
     */
    private static final String TASK_RESULT_PROPERTY = "${p:finalStatus}";
    private static final String PROCESS_REQUEST_ID_PROPERTY = "${p:request.id}";
    private static final String ENVIRONMENT_NAME_PROPERTY = "${p:environment.name}";
    private static final String ENVIRONMENT_ID_PROPERTY = "${p:environment.id}";


    private static final String MODIFIED_AFTER_PARAM = "modifiedAfter";

    /**
     * Passed to Rester only by getApplicationProcessRequestForId; every other call uses the
     * overload without a timeout argument.
     */
    private static final int TIMEOUT = 60000;

    private Rester rester;
    /**
     * Stays 0 until getIntegrationVersion parses a response; getServerCurrentTime treats 0 as "not
     * fetched yet".
     */
    private long currentServerTime;
    /**
     * 0 means no filter; any other value is added as a query parameter to every list request made
     * by UDeployExtractor.
     */
    private long modifiedAfter;

    public enum ExecutionResult {
        NONE, SUCCEEDED, CANCELED, FAULTED
    }

    /**
     * Only builds the Rester; no network call happens until a getter or submit method runs.
     */
    public DeployFactory(String udBaseUrl, String udAuthToken, long modifiedAfter) {
        rester = new Rester(udBaseUrl, udAuthToken);
        this.modifiedAfter = modifiedAfter;
    }

    /**
     * Get the plugin integration version of the remote TorroTix Deploy server
     * If the server doesn't support the bulkload API, a one (1) is returned
     * @return the integration version
     */
    public int getIntegrationVersion() {
        // Stays 0 if the server returns a null body, so callers can tell "no answer" from a real
        // version.
        int result = 0;
        try {
            String json = rester.getOnUrl(UD_INTEGRATION_VERSION_URL);
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                result = jsonObject.getInt("integrationVersion");
                // Both fields are required; a missing key throws JSONException, which the generic
                // catch below logs and rethrows.
                currentServerTime = jsonObject.getLong("currentTime");
            }
        } catch (RuntimeException ex) {
            // RuntimeException is caught before Exception so the 404 check sees it first; only a
            // cause whose message contains the 404 text is downgraded, e.g. that cause yields 1
            // and leaves currentServerTime unchanged.
            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                if (ex.getCause().getMessage().contains("Received reponse 404")) {
                    // a 404 means the server doesn't support the given method, so bump the integration version to 1
                    log("INFO", "No support detected for bulk data sync API", ex);
                    result = 1;
                } else {
                    // bubble up the error
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            } else {
                // bubble up the error
                throw new RuntimeException(ex.getMessage(), ex);
            }
        } catch (Exception e) {
            // Reached for checked failures such as malformed JSON; they are logged and rethrown
            // unchecked, so callers never see a checked exception.
            log("INFO", "Error when trying to detect if the bulk data sync API is supported", e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }

    public long getServerCurrentTime() {
        // On a 404 server the time stays 0, so each call here repeats the version request and
        // still returns 0.
        if (currentServerTime == 0) {
            getIntegrationVersion();
        }

        return currentServerTime;
    }

    /**
     * Inner (non-static) class so it can use the outer rester, modifiedAfter and log; subclasses
     * supply only the per-item conversion in extractItem(JSONObject).
     */
    public abstract class UDeployExtractor<T extends UDObject> {

        String url;
        String itemType;
        /**
         * Set only by the three-argument constructor and read only by extractItem(); list
         * extractors leave it null.
         */
        UUID uuid;

        public UDeployExtractor(String url, String itemType) {
            this.url = url;
            this.itemType = itemType;
        }

        public UDeployExtractor(String url, String itemType, UUID uuid) {
            this.url = url;
            this.itemType = itemType;
            this.uuid = uuid;
        }

        public List<T> extractList() {
            List<T> result = new ArrayList<T>();
            try {
                // The url field itself is rewritten, e.g. modifiedAfter 12345 turns
                // "/release/versions" into "/release/versions?modifiedAfter=12345"; each getter
                // builds a fresh extractor, so one call appends it once.
                if (modifiedAfter != 0) {
                    url = url + "?" + MODIFIED_AFTER_PARAM + "=" + modifiedAfter;
                }

                String json = rester.getOnUrl(url);
                // A null body gives an empty list rather than an error.
                if (json != null) {
                    JSONArray parsedJson = new JSONArray(json);
                    for (int i = 0; i < parsedJson.length(); i++) {
                        JSONObject itemJson = parsedJson.getJSONObject(i);
                        // Any item that fails to convert aborts the whole list: the partial result
                        // is dropped and the catch rethrows.
                        result.add(extractItem(itemJson));
                    }
                }
            }
            catch (Exception e) {
                log("ERROR", "Exception processing UCD " + itemType, e);
                throw new RuntimeException("IBM TorroTix Deploy failed to return valid data", e);
            }
            return result;
        }

        public T extractItem() {
            T result = null;
            try {
                // Fetches one item at url/uuid; unlike extractList, this path never adds the
                // modifiedAfter parameter.
                String json = rester.getOnUrl(url + "/" + uuid);
                if (json != null) {
                    JSONObject parsedJson = new JSONObject(json);
                    result = extractItem(parsedJson);                  
                }
            }
            catch (Exception e) {
            	//if cause is null, or doesn't contain 400, throw runtime exception as usual
            	if (e.getCause() == null || e.getCause().getMessage() == null || !e.getCause().getMessage().contains("400")) {
	                log("ERROR", "Exception processing UCD " + itemType, e);
	                throw new RuntimeException("IBM TorroTix Deploy failed to return valid data on a single item", e);
            	} else {
            		//we got a 400, log as error only
            		log("ERROR", "Deploy returned a 400 Bad Request error " + itemType, e);
            	}
            }
            return result;
        }

        /**
         * Implementations may throw; extractList and extractItem() catch that and log it with
         * itemType.
         */
        public abstract T extractItem(JSONObject itemJson) throws Exception;

    }

    public List<UDApplication> getApplications() {
        // The "components" array is required per item; getJSONArray throws if it is absent,
        // failing the entire list.
        return new UDeployExtractor<UDApplication>(UD_APPLICATIONS_URL, "Applications") {

            public UDApplication extractItem(JSONObject itemJson) throws Exception {
                UDApplication application = new UDApplication(itemJson);
                application.setComponents(itemJson.getJSONArray("components"));
                return application;
            }

        }.extractList();

    }

    public List<UDApplicationEnvironment> getEnvironments() {
        return new UDeployExtractor<UDApplicationEnvironment>(UD_ENVIRONMENTS_URL, "Environments") {
            
            public UDApplicationEnvironment extractItem(JSONObject itemJson) throws Exception {
                UDApplicationEnvironment environment = new UDApplicationEnvironment(itemJson);
                return environment;
            }
            
        }.extractList();
    }

    public List<UDApplicationProcess> getApplicationProcesses() {
        return new UDeployExtractor<UDApplicationProcess>(UD_APPLICATION_PROCESSES_URL, "Application Processes") {
            
            public UDApplicationProcess extractItem(JSONObject itemJson) throws Exception {
                UDApplicationProcess process = new UDApplicationProcess(itemJson);
                return process;
            }
            
        }.extractList();
    }

    /**
     * Same conversion as getApplications but for one UUID, so it can return null after a 400 or an
     * empty body.
     */
    public UDApplication getApplication(UUID uuid) {
        return new UDeployExtractor<UDApplication>(UD_APPLICATION_URL, "Application", uuid) {

            public UDApplication extractItem(JSONObject itemJson) throws Exception {
                UDApplication application = new UDApplication(itemJson);
                application.setComponents(itemJson.getJSONArray("components"));
                return application;
            }

        }.extractItem();

    }

    public List<UDComponent> getComponents() {
        return new UDeployExtractor<UDComponent>(UD_COMPONENT_URL, "Components") {

            public UDComponent extractItem(JSONObject itemJson) throws Exception {
                UDComponent component = new UDComponent(itemJson);
                return component;
            }

        }.extractList();

    }

    public List<UDVersion> getComponentVersions() {
        return new UDeployExtractor<UDVersion>(UD_COMPONENT_VERSION_URL, "Component Versions") {

            public UDVersion extractItem(JSONObject itemJson) throws Exception {
                // Each version must carry a "statuses" array, or the whole version list fails.
                UDVersion version = new UDVersion(itemJson, true);
                version.setStatuses(itemJson.getJSONArray("statuses"));
                return version;
            }

        }.extractList();

    }

    public List<UDApplicationEnvironmentInventoryEntry> getInventories() {
        return new UDeployExtractor<UDApplicationEnvironmentInventoryEntry>(UD_INVENTORIES_URL, "Inventory") {

            public UDApplicationEnvironmentInventoryEntry extractItem(JSONObject itemJson) throws Exception {
                UDApplicationEnvironmentInventoryEntry inventory = new UDApplicationEnvironmentInventoryEntry(itemJson);
                return inventory;
            }

        }.extractList();
    }

    public List<UDSnapshot> getSnapshots() {
        return new UDeployExtractor<UDSnapshot>(UD_SNAPSHOT_URL, "Snapshots") {
            
            public UDSnapshot extractItem(JSONObject itemJson) throws Exception {
                UDSnapshot snapshot = new UDSnapshot(itemJson);
                // applicationId must be a valid UUID string; UUID.fromString throws
                // IllegalArgumentException otherwise, which extractList turns into its
                // RuntimeException.
                snapshot.setApplicationId(UUID.fromString(itemJson.getString("applicationId")));
                snapshot.setStatuses(itemJson.getJSONArray("statuses"));
                snapshot.setVersions(itemJson.getJSONArray("versions"));
                return snapshot;
            }
            
        }.extractList();
    }

    /**
     * Unlike the extractor reads, failures here are not wrapped: JSON and IO errors propagate as
     * declared, and a null body becomes an explicit NullPointerException.
     */
    public UDApplicationProcessRequest getApplicationProcessRequestForId(String applicationProcessRequestId)
                                                                                      throws JSONException,
                                                                                      IOException  {

        UDApplicationProcessRequest result = null;
        String suffix = UD_APP_PROC_REQ_URL + "/" + applicationProcessRequestId;
        String appProcReqAsJson = rester.getOnUrl(suffix, TIMEOUT);
        if (appProcReqAsJson == null) {
            throw new NullPointerException("Did not get any JSON back; check your url.");
        }
        JSONObject json = new JSONObject(appProcReqAsJson);
        result = new UDApplicationProcessRequest(json);

        return result;
    }

    /**
     * Swallows every error and returns what was parsed so far, e.g. if the third status fails to
     * parse, the first two come back; a failed request gives an empty list.
     */
    private List<UDStatus> getStatuses(String url) throws UDeployException {
        List<UDStatus> statuses = new ArrayList<UDStatus>();


        try {
            String json = rester.getOnUrl(url);
            if (json != null) {
                JSONArray statusesJson = new JSONArray(json);
                for (int i = 0; i < statusesJson.length(); i++) {
                    JSONObject statusJson = statusesJson.getJSONObject(i);
                    UDStatus status = new UDStatus(statusJson);
                    statuses.add(status);
                }
            }
        } catch (Exception e){
            // errors are ignored; whatever was collected so far is returned
        }

        return statuses;
    }

    /**
     * Builds a request from ids alone: each model gets only its UUID (plus sdLink for the
     * environment), and malformed ids throw IllegalArgumentException from UUID.fromString.
     * versionId is used as the snapshot id.
     */
    public UDApplicationProcessRequest createApplicationProcessRequest(String applicationId,
                                                                       String versionId,
                                                                       String processId,
                                                                       String environmentId,
                                                                       boolean onlyChangedVersion,
                                                                       String updateUrl,
                                                                       String sdLink,
                                                                       String taskId){

        UDSnapshot snapshot = new UDSnapshot(UUID.fromString(versionId), null, null, null, false);
        UDApplication app = new UDApplication(UUID.fromString(applicationId), null, null);
        UDApplicationProcess proc = new UDApplicationProcess(UUID.fromString(processId), null, null, false, null);
        UDApplicationEnvironment env = new UDApplicationEnvironment(UUID.fromString(environmentId),
                                                                    null, null, sdLink);

        UDApplicationProcessRequest request =
                new UDApplicationProcessRequest(app, onlyChangedVersion, env, snapshot, proc, new HashMap<String , String>());

        // The update URL is stored as a plain property beside the message built below.
        request.addProperty(POST_DEPLOY_PUT_URL, updateUrl);

        // The message holds the caller's taskId plus the literal placeholder strings, then is
        // stored as one JSON string property.
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put(TASK_ID, taskId)
                    .put(TASK_RESULT, TASK_RESULT_PROPERTY)
                    .put(PROCESS_REQUEST_ID, PROCESS_REQUEST_ID_PROPERTY)
                    .put(ENVIRONMENT_NAME, ENVIRONMENT_NAME_PROPERTY)
                    .put(ENVIRONMENT_ID, ENVIRONMENT_ID_PROPERTY);
        } catch (JSONException e) {

            // JSONException is rewrapped so the method stays free of checked exceptions.
            throw new RuntimeException(e);
        }

        request.addProperty(POST_DEPLOY_MESSAGE, messageJson.toString());
        return request;
    }


    /**
     * Submit an application process request, returning the request identifier
     * @param request Application Process Request to submit
     * @return requestId
     * @throws Exception
     * @throws IOException
     */
    public String submitApplicationProcessRequest(UDApplicationProcessRequest request) throws Exception  {

        String requestId = null;
        String putResult = null;
        // PUTs the request JSON to /deploy/application/{externalId}/runProcess, so the
        // application's external id must already be set on the request.
        String suffix = UD_APP_URL + "/" + request.getApplication().getExternalId() + "/runProcess";
        JSONObject toPut = request.toJson();
        putResult = rester.putOnUrl(suffix, toPut);

        // if we get a non-null result, assume it has the requestId
        if (putResult != null)  {
            JSONObject requestResponse = new JSONObject(putResult);
            // The response's "requestId" value is converted with toString, so a numeric id comes
            // back as its decimal text.
            requestId = requestResponse.get("requestId").toString();
        }

        return requestId.toString();
    }

    /**
     * Builds a clickable link for the user to view the execution.
     * @param requestId The requestId for the applicationProcessRequest
     * @return a html link in string format.
     */
    public String getProcessUrl(String requestId){
        // replaceFirst treats "/rest" as a regex and strips only its first occurrence, so a base
        // "X/rest" yields "X/#applicationProcessRequest/{requestId}" inside an anchor that opens a
        // new tab.
        return "<a href='" + rester.getUdUrl().replaceFirst("/rest", "") + UD_APP_PROC_REQ_PAGE + "/" + requestId+ "' target='_blank'>View Execution</a>";
    }

    /**
     * Adds a link property to an application process request
     * @param processRequestId the request to add this link to.
     * @param title the title/key you wish to associate with your link.
     * @param link the link you want to add
     * @throws JSONException
     * @throws IOException
     */
    public void addLinkToApplicationProcessRequest(String processRequestId, String title, String link)
            throws JSONException, IOException {
        // Saves a single non-secure property whose name gets a "link:" prefix, e.g. title "Build"
        // is stored as "link:Build".
        String suffix = UD_APP_PROC_REQ_URL + "/" + processRequestId + "/saveProperties";
        JSONArray props = new JSONArray();
            JSONObject property = new JSONObject();
            property.put("name", "link:" + title)
                    .put("value", link)
                    .put("secure", false);
            props.put(property);
            rester.putOnUrl(suffix, props.toString());

    }


    public List<UDStatus> getAvailableSnapshotStatuses() throws UDeployException {
        // Returns an empty or partial list on failure, because getStatuses ignores errors.
        String suffix = UD_STATUS_URL + "/snapshotStatuses";

        return getStatuses(suffix);
    }

    /**
     * PUTs the new non-unique status and returns the "id" from the response; JSON and IO errors
     * are rewrapped as RuntimeException.
     */
    public String createStatus(String name, String color, String description, String statusType) {
        String externalId = "";

        try {
            JSONObject putData = new JSONObject();
            putData.put("name", name);
            putData.put("color", color);
            putData.put("description", description);
            putData.put("unique", false);
            putData.put("type", statusType);

            String putResult = rester.putOnUrl(UD_STATUS_URL, putData.toString());
            // Prints the raw server response to standard output before parsing it.
            System.out.println(putResult);
            JSONObject result = new JSONObject(putResult);
            return result.getString("id");
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void addStatusToVersion(String statusName, String versionId) throws IOException {
        // Only spaces are escaped, e.g. "Passed QA" becomes "Passed%20QA"; other reserved
        // characters go into the path unchanged. The PUT sends a null body.
        String suffix = UD_VER_URL + "/" + versionId + "/status/" + statusName.replace(" ", "%20");
        String toPut = null;
        rester.putOnUrl(suffix, toPut);
    }

    public void addStatusToSnapshot(String statusName, String snapshotId) throws IOException {
        String suffix = UD_SNAP_URL + "/" + snapshotId + "/status/" + statusName.replace(" ", "%20");
        String toPut = null;
        rester.putOnUrl(suffix, toPut);
    }

    public void removeStatusFromVersion(String statusName, String versionId) throws IOException {
        String suffix = UD_VER_URL + "/" + versionId + "/status/" + statusName.replace(" ", "%20");
        // Same path as addStatusToVersion, sent as DELETE.
        rester.deleteOnUrl(suffix);
    }

    public void removeStatusFromSnapshot(String statusName, String snapshotId) throws IOException {
        String suffix = UD_SNAP_URL + "/" + snapshotId + "/status/" + statusName.replace(" ", "%20");
        rester.deleteOnUrl(suffix);
    }




    /**
     * Same error handling as getAvailableSnapshotStatuses, against the versionStatuses path.
     */
    public List<UDStatus> getAvailableVersionStatuses() throws UDeployException {
        String suffix = UD_STATUS_URL + "/versionStatuses";

        return getStatuses(suffix);
    }

    /**
     * All logging goes to standard output as "TYPE: message".
     */
    private void log(String type, String log) {
        System.out.println(type + ": " + log);
    }

    /**
     * Appends only the exception's own message, not its cause or stack trace.
     */
    private void log(String type, String log, Exception ex) {
        System.out.println(type + ": " + log + " " + ex.getMessage());
    }

}
