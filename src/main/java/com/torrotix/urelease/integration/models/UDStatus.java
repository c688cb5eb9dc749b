/*
 * Models a status label: its name, description, color, type, creation value and creating user, all
 * read from one JSON object. Unlike the other models, equality and hash code use the name rather
 * than the external id. Two statuses with different ids but the same name are therefore equal, and
 * a HashSet keeps only one of them.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class UDStatus extends UDObject {

    private final String statusName;
    private final Long dateCreated;
    private final String createdByUser;
    private final String description;
    private final String color;
    private final String type;
    
    public UDStatus(JSONObject json) {
        super(json);
        // The name is stored once in statusName and returned by both getStatusName and getName.
        this.statusName = JSONUtilities.getStringFromJsonObject(json, "name");
        this.description = JSONUtilities.getStringFromJsonObject(json, "description");
        this.color = JSONUtilities.getStringFromJsonObject(json, "color");
        this.dateCreated = JSONUtilities.getLongFromJsonObject(json, "created");
        // The JSON key for the creating user is "user".
        this.createdByUser = JSONUtilities.getStringFromJsonObject(json, "user");
        this.type = JSONUtilities.getStringFromJsonObject(json, "type");
    }

    public UDStatus() {
        super((UUID)null);
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    public String getStatusName() {
        return this.statusName;
    }
    
    public Long getDateCreated() {
        return this.dateCreated;
    }

    public String getCreatedByUser() {
        return this.createdByUser;
    }
    
    public String getName() {
        return this.statusName;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public String getColor() {
        return this.color;
    }
    
    public String getType() {
        return this.type;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UDStatus
            && ((UDStatus)obj).getName().equals(this.getName());
    }
    
    @Override
    public int hashCode() {
        return this.getName().hashCode();
    }
}
