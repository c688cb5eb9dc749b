/*
 * Holds an application environment's name, description and owning application id, taken from the
 * "name", "description" and "applicationId" keys of a JSON object or passed in directly. The
 * environment's own id comes from UDObject.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class UDApplicationEnvironment extends UDObject {
    private static final Logger log = Logger.getLogger(UDApplicationEnvironment.class);
    
    private final String name;
    private final String description;
    /**
     * Kept as the raw string from the JSON, unlike UDApplicationProcess, which parses its
     * applicationId into a UUID.
     */
    private final String applicationId;
    
    public UDApplicationEnvironment(JSONObject appEnvJson) {
        super(appEnvJson);
        
        name = JSONUtilities.getStringFromJsonObject(appEnvJson, "name");
        description = JSONUtilities.getStringFromJsonObject(appEnvJson, "description");
        applicationId = JSONUtilities.getStringFromJsonObject(appEnvJson, "applicationId");
    }

    public UDApplicationEnvironment(
            UUID externalId, String name, String description, String applicationId) {
        super(externalId);
        this.name = name;
        this.description = description;
        this.applicationId = applicationId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
