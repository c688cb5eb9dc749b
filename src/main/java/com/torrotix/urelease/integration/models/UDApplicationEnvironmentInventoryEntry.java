/*
 * Links an environment, a snapshot, a component and a component version by their string ids, all
 * read from one JSON object. There are no setters, so the values stay as the constructor read
 * them.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONObject;

public class UDApplicationEnvironmentInventoryEntry extends UDObject {
    private String environmentId;
    private String snapshotId;
    private String componentId;
    private String componentVersionId;
    
    public UDApplicationEnvironmentInventoryEntry (JSONObject json) {
        super(json);
        // The JSON key here is "versionId", not "componentVersionId".
        componentVersionId = JSONUtilities.getStringFromJsonObject(json, "versionId");
        componentId = JSONUtilities.getStringFromJsonObject(json, "componentId");
        snapshotId = JSONUtilities.getStringFromJsonObject(json, "snapshotId");
        environmentId = JSONUtilities.getStringFromJsonObject(json, "environmentId");
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getComponentVersionId() {
        return componentVersionId;
    }
}
