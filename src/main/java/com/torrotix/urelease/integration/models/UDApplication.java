/*
 * Models an application, read from a JSON object or built from an id, name and description. It
 * carries a list of components that starts empty and is filled only by setComponents. Identity
 * comes from the inherited externalId: equals compares ids alone, and toString shows the name.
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

public class UDApplication extends UDObject {
    private static final Logger log = Logger.getLogger(UDApplication.class);
    
    private final String name;
    private final String description;
    /**
     * Starts empty in both constructors; setComponents swaps in a new list rather than adding to
     * this one.
     */
    private List<UDComponent> components;
    
    public UDApplication(JSONObject appJson) {
        super(appJson);
        
        name = JSONUtilities.getStringFromJsonObject(appJson, "name");
        description = JSONUtilities.getStringFromJsonObject(appJson, "description");
        this.components = new ArrayList<>();
    }

    public UDApplication(UUID externalId, String name, String description) {
        super(externalId);
        this.name = name;
        this.description = description;
        this.components = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Returns the live list, so changes a caller makes through it are seen by the application.
     */
    public List<UDComponent> getComponents() {
        return components;
    }

    public void setComponents(JSONArray componentsJson) {
        components = new ArrayList<>();
        // Each array element becomes a UDComponent; an element that getJSONObject rejects is
        // logged and skipped, so a three-element array with one bad entry yields two components.
        for (int i=0; i<componentsJson.length(); i++) {
            try {
                components.add(new UDComponent(componentsJson.getJSONObject(i)));
            }
            catch (JSONException e) {
                log.warn("Failed to add component", e);
            }
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UDApplication)) {
            return false;
        }
        UDApplication app = (UDApplication)obj;
        // Names and descriptions play no part, so two applications with the same id but different
        // names are equal.
        if (app.getExternalId().equals(this.externalId)) {
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
