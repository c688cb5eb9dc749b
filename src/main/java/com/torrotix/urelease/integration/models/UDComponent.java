/*
 * Models a component by id, name and description, read from JSON or passed in, and is what
 * UDApplication.setComponents builds from each array element. Equality and hash code both come
 * from externalId alone, so equal components share a hash code in sets and maps.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents a UDClient Component
 */
public class UDComponent extends UDObject {
    private static final Logger log = Logger.getLogger(UDComponent.class);
    
    private final String name;
    private final String description;
    
    public UDComponent(JSONObject json) {
        super(json);
        
        name = JSONUtilities.getStringFromJsonObject(json, "name");
        description = JSONUtilities.getStringFromJsonObject(json, "description");
    }

    public UDComponent(UUID externalId, String name, String description) {
        super(externalId);
        this.name = name;
        this.description = description;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Any object that is not a UDComponent, including null, is unequal; two components with
        // the same id but different names are equal.
        if (obj instanceof UDComponent) {
            UDComponent rhs = (UDComponent)obj; 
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
    
    @Override
    public String toString() {
        return this.getName();
    }
}
