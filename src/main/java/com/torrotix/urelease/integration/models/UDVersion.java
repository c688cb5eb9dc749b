/*
 * Models a version record, read either from a JSON object or from plain values, holding its name,
 * description, creation time, an optional component id and a list of statuses. The JSON
 * constructor resolves the component id and fills statuses through setStatuses, which later
 * callers can also use to replace them. Equality and hashing rest on the inherited external id
 * alone.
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

public class UDVersion extends UDObject {
    private static final Logger log = Logger.getLogger(UDVersion.class);
    
    private final String name;
    private final String description;
    private final Long created;

    private UUID componentId;
    private List<UDStatus> statuses;
    
    public UDVersion(final JSONObject json, final boolean loadComponent) {
        super(json);

        name = JSONUtilities.getStringFromJsonObject(json, "name");
        description = JSONUtilities.getStringFromJsonObject(json, "description");
        created = JSONUtilities.getLongFromJsonObject(json, "created");
        
        // A nested "component" object wins over a flat "componentId" field; with neither, or with
        // loadComponent false, componentId stays null.
        if (loadComponent) {
            if (json.has("component")) {
                JSONObject component = null;
                // If "component" is not an object, a warning is logged and component stays null
                // before the "id" lookup runs.
                try {
                    component = json.getJSONObject("component");
                }
                catch (JSONException e) {
                    this.componentId = null;
                    log.warn("Failed to add component", e);
                }
                
                componentId = JSONUtilities.getUUIDFromJsonObject(component, "id");
            }
            else if (json.has("componentId")) {
                componentId = JSONUtilities.getUUIDFromJsonObject(json, "componentId");
            }
            else {
                componentId = null;
            }
        }
        else {
            componentId = null;
        }
        
        // Statuses start empty, so getStatuses never returns null when the JSON has no "statuses"
        // array.
        statuses = new ArrayList<>();

        if (JSONUtilities.getJsonArrayFromJsonObject(json, "statuses") != null) {
            setStatuses(JSONUtilities.getJsonArrayFromJsonObject(json, "statuses"));
        }
    }
    
    public UDVersion(final UUID externalId, final String name, final String description, 
            final Long created, final UUID componentId) {
        super(externalId);
        
        this.name = name;
        this.description = description;
        this.created = created;
        this.componentId = componentId;

        statuses = new ArrayList<>();
    }
   
    /**
     * Two versions are equal whenever their external ids match, even if their names or statuses
     * differ; hashCode uses the same id to stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof UDVersion) {
            UDVersion rhs = (UDVersion) obj;
            result = this.externalId.equals(rhs.externalId);
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        return this.externalId.hashCode();
    }
    
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getCreated() {
        return created;
    }
    
    public UUID getComponentId() {
        return componentId;
    }

    public List<UDStatus> getStatuses() {
       return statuses;
    }


    /**
     * Replaces the list rather than appending to it; entries that fail to parse are logged and
     * skipped, so a three-entry array with one bad entry yields two statuses.
     */
    public void setStatuses(final JSONArray statusesJson) {
        this.statuses = new ArrayList<>();
        
        for (int i = 0; i < statusesJson.length(); i++) {
            try {
                statuses.add(new UDStatus(statusesJson.getJSONObject(i)));
            }
            catch (JSONException e) {
                log.warn("Failed to add status", e);
            }
        }
    }
}
