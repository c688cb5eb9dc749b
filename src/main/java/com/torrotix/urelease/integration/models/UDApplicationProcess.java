/*
 * Describes an application process: its name, description, active flag and owning application's
 * id, either read from JSON or given to the second constructor. UDApplicationProcessRequest holds
 * one of these and writes its externalId into the outgoing JSON as applicationProcessId.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class UDApplicationProcess extends UDObject {
    
    private final String name;
    private final String description;
    private final boolean active;
    private final UUID applicationId;
    
    public UDApplicationProcess(JSONObject appProcJson) {
        super(appProcJson);
        
        name = JSONUtilities.getStringFromJsonObject(appProcJson, "name");
        description = JSONUtilities.getStringFromJsonObject(appProcJson, "description");
        active = JSONUtilities.getBooleanFromJsonObject(appProcJson, "active");
        // Parsed into a UUID here, whereas UDApplicationEnvironment keeps its applicationId as a
        // string.
        applicationId = JSONUtilities.getUUIDFromJsonObject(appProcJson, "applicationId");
    }
    
    public UDApplicationProcess(
            UUID externalId, String name, String description, 
            boolean active, UUID applicationId) {
        super(externalId);
        this.name = name;
        this.description = description;
        this.active = active;
        this.applicationId = applicationId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public UUID getApplicationId() {
        return applicationId;
    }
}
