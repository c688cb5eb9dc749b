/*
 * Models a snapshot: its name, description, creation value and active flag, plus lists of statuses
 * and versions. The JSON constructor fills the lists from the "statuses" and "versions" arrays
 * when they are present, using the same setters callers can use later. The UUID constructor leaves
 * the lists to those setters. The application id is never read from JSON and is set only through
 * setApplicationId.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UDSnapshot extends UDObject {
    private static final Logger log = Logger.getLogger(UDSnapshot.class);

    private final String name;
    private final String description;
    /**
     * Holds whatever Long the "created" key yields; its unit is not interpreted here.
     */
    private final Long created;
    private final boolean isActive;
    private UUID applicationId;
    /**
     * Never null: both constructors start it empty, and setStatuses replaces it with a new list.
     */
    private List<UDStatus> statuses;
    /**
     * Null until setVersions runs, so getVersions returns null for a snapshot built from a UUID or
     * from JSON without a "versions" array.
     */
    private List<UDVersion> versions;
    
    public UDSnapshot(final JSONObject json) {
        super(json);
        this.name = JSONUtilities.getStringFromJsonObject(json, "name");
        this.description = JSONUtilities.getStringFromJsonObject(json, "description");
        this.created = JSONUtilities.getLongFromJsonObject(json, "created");
        this.isActive = JSONUtilities.getBooleanFromJsonObject(json, "active");
        this.applicationId = null;
        this.statuses = new ArrayList<UDStatus>();
        if(JSONUtilities.getJsonArrayFromJsonObject(json, "versions") != null) {
            this.setVersions(JSONUtilities.getJsonArrayFromJsonObject(json, "versions"));
        }
        if (JSONUtilities.getJsonArrayFromJsonObject(json, "statuses") != null) {
            this.setStatuses(JSONUtilities.getJsonArrayFromJsonObject(json, "statuses"));
        }
    }
    
    public UDSnapshot(UUID externalId, 
            String name, String description, Long created, 
            boolean isActive) {
        super(externalId);
        this.name = name;
        this.description = description;
        this.created = created;
        this.statuses = new ArrayList<UDStatus>();
        this.applicationId = null;
        this.isActive = isActive;
    }

    public String getName() {
        return this.name;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public Long getCreated() {
        return this.created;
    }
    
    public UUID getApplicationId() {
        return this.applicationId;
    }
      
    public void setApplicationId(UUID applicationId) {
        this.applicationId = applicationId;
    }
    
    public List<UDStatus> getStatuses() {
        return this.statuses;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setStatuses(JSONArray statusesJson) {
        this.statuses = new ArrayList<UDStatus>();
        // Each element becomes a UDStatus; elements that getJSONObject rejects are logged and
        // dropped, so the list may be shorter than the array.
        for (int i=0; i<statusesJson.length(); i++) {
            try {
                this.statuses.add(new UDStatus(statusesJson.getJSONObject(i)));
            }
            catch (JSONException e) {
                log.warn("Failed to add status", e);
            }
        }
    }
    
    public List<UDVersion> getVersions() {
        return this.versions;
    }
    
    public void setVersions(JSONArray versionsJson) {
        this.versions = new ArrayList<UDVersion>();
        // Same skipping rule as setStatuses; each element becomes a UDVersion built with false as
        // its second argument.
        for (int i=0; i<versionsJson.length(); i++) {
            try {
                this.versions.add(new UDVersion(versionsJson.getJSONObject(i), false));
            }
            catch (JSONException e) {
                log.warn("Failed to add status", e);
            }
        }
    }
}
