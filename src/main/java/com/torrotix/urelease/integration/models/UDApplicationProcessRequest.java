/*
 * Represents a request to run an application process in an environment, built in one of two ways.
 * The JSON constructor reads a request that already exists, taking its trace id, state, result,
 * environment and approval. The second constructor assembles a new request from a snapshot,
 * environment and process and leaves the id null. toJson then turns such a request into a body
 * that names those three by id and adds the properties, and setExternalId lets a caller store the
 * id once one is known.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UDApplicationProcessRequest extends UDObject {
    private static final Logger log = Logger.getLogger(UDApplicationProcessRequest.class);
    
    private final boolean onlyChanged;
    private UDApplicationEnvironment appEnvironment;
    private UDSnapshot snapshot;
    private UDVersion version;
    private UDApplicationProcess applicationProcess;
    private UDApplication application;
    private UDApproval approval;
    private UUID traceId;
    private String state;
    private String result;
    /**
     * Starts as an empty HashMap for the JSON constructor; the second constructor and
     * setProperties replace it with the caller's own map, so addProperty then writes into that
     * map.
     */
    private Map<String, String> properties = new HashMap<String, String>();
    
    public UDApplicationProcessRequest(JSONObject appProcReqJson) {
        super(appProcReqJson);
        
        onlyChanged = JSONUtilities.getBooleanFromJsonObject(appProcReqJson, "onlyChanged");
        traceId = JSONUtilities.getUUIDFromJsonObject(appProcReqJson, "traceId");
        
        // IF HAS ROOT TRACE, FIND EXTERNAL STATE/RESULT AND SET THEM HERE
        JSONObject rootTrace = JSONUtilities.getJsonObjectFromJsonObject(appProcReqJson, "rootTrace");
        // When a rootTrace object is present, its state and result take precedence and the
        // request's top-level state and result are not read.
        if (rootTrace != null) {
            state = JSONUtilities.getStringFromJsonObject(rootTrace, "state");
            result = JSONUtilities.getStringFromJsonObject(rootTrace, "result");
        }
        else {
            state = JSONUtilities.getStringFromJsonObject(appProcReqJson, "state");
            result = JSONUtilities.getStringFromJsonObject(appProcReqJson, "result");
        }
        
        // The JSON constructor fills only the environment and approval among the related objects;
        // snapshot, version, process and application stay null on this path.
        JSONObject environment = JSONUtilities.getJsonObjectFromJsonObject(appProcReqJson, "environment");
        if (environment != null) {
            appEnvironment = new UDApplicationEnvironment(environment);
        }
        JSONObject approval = JSONUtilities.getJsonObjectFromJsonObject(appProcReqJson, "approval");
        if (approval != null) {
            this.approval = new UDApproval(approval);
        }
    }

    public UDApplicationProcessRequest(UDApplication application, boolean onlyChanged,
            UDApplicationEnvironment appEnv, UDSnapshot snapshot, UDApplicationProcess appProc, Map<String, String> properties) {
        // A request assembled here has no id yet; setExternalId can supply it later.
        super((UUID)null);
        
        // application goes unchecked and may be null; environment, snapshot and process go through
        // Check.nonNull, and toJson reads the ids of these three.
        Check.nonNull(appEnv);
        Check.nonNull(snapshot);
        Check.nonNull(appProc);
        this.application = application;
        this.onlyChanged = onlyChanged;
        this.appEnvironment = appEnv;
        this.snapshot = snapshot;
        this.applicationProcess = appProc;
        this.properties  = properties;
        version = null;
    }
    
    public boolean isOnlyChanged() {
        return onlyChanged;
    }

    public UUID getTraceId() {
        return traceId;
    }

    public UDApplication getApplication() {
        return application;
    }

    public UDApplicationEnvironment getApplicationEnvironment() {
        return appEnvironment;
    }

    public UDApplicationProcess getApplicationProcess() {
        return applicationProcess;
    }

    public UDSnapshot getSnapshot() {
        return snapshot;
    }

    public UDVersion getVersion() {
        return version;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    /**
     * Reads through appEnvironment, which the JSON constructor sets only when the input has an
     * "environment" object.
     */
    public String getEnvironmentName() {
        return appEnvironment.getName();
    }        
    
    public Map<String, String> getProperties() {
        // A read-only view: writes go through addProperty or setProperties, and later changes to
        // the underlying map show through the view.
        return Collections.unmodifiableMap(this.properties);
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setExternalId(UUID uuid) {
        this.externalId = uuid;
    }
    
    public JSONObject toJson() throws Exception {
        JSONObject result = new JSONObject();
        try {
            // Needs appEnvironment, applicationProcess and snapshot set; each contributes only its
            // externalId.
            result.put("onlyChanged", onlyChanged)
            .put("environmentId", appEnvironment.getExternalId())
            .put("applicationProcessId", applicationProcess.getExternalId());
            
            JSONArray versions = new JSONArray();

            // Uses the snapshotId with an empty versions list
            result.put("snapshotId", this.snapshot.getExternalId());
            result.put("versions", versions);

            JSONObject propsJson = new JSONObject();
            // Null properties give an empty "properties" object; otherwise each entry is copied,
            // so a map {"a"="1"} becomes "properties":{"a":"1"}.
            if (this.properties != null) {
                for (String prop : this.properties.keySet()) {
                    propsJson.put(prop, this.properties.get(prop));
                }
            }
            result.put("properties", propsJson);
        }
        catch (JSONException e) {
            // A JSONException is logged rather than thrown, and the partly filled object built so
            // far is still returned.
            log.error(String.format("Unable to convert %s to JSON", this.getClass()), e);
        }
        
        return result;
    }
}
