/*
 * Holds an approval's finished, failed and cancelled flags, each read from the same-named key of a
 * JSON object, alongside the id and deleted flag from UDObject. UDApplicationProcessRequest builds
 * one when its JSON carries an "approval" object.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class UDApproval extends UDObject {
    
    private final boolean finished;
    private final boolean failed;
    private final boolean cancelled;
    
    public UDApproval(JSONObject json) {
        super(json);
        
        finished = JSONUtilities.getBooleanFromJsonObject(json, "finished");
        failed = JSONUtilities.getBooleanFromJsonObject(json, "failed");
        cancelled = JSONUtilities.getBooleanFromJsonObject(json, "cancelled");
    }
    
    public UDApproval() {
        super((UUID)null);
        throw new RuntimeException("NOT IMPLEMENTED");
    }

    public boolean isFinished () {
        return finished;
    }
    
    public boolean isFailed() {
        return failed;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
}
