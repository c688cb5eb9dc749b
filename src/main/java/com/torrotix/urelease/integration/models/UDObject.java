/*
 * Base for the models here that carry an external id and a deleted flag. The JSON constructor
 * reads them from the "id" and "deleted" keys; the UUID constructor sets only the id, so deleted
 * stays null.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public abstract class UDObject {
    
    /**
     * Protected, so subclasses can reassign it, as UDApplicationProcessRequest does in
     * setExternalId.
     */
    protected UUID externalId;
    protected Boolean deleted;

    public UDObject(JSONObject json){
        Check.nonNull(json);
        this.externalId = JSONUtilities.getUUIDFromJsonObject(json, "id");
        this.deleted = JSONUtilities.getBooleanFromJsonObject(json, "deleted");
    }
    
    public UDObject(UUID externalId) {
        this.externalId = externalId;
    }

    public UUID getExternalId() {
        return externalId;
    }

    public Boolean isDeleted() {
        return deleted;
    }
}
