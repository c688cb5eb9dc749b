/*
 * Models a resource by id, name and description, read from the "name" and "description" keys of a
 * JSON object or passed directly to the second constructor. Name and description are final, so
 * they keep the values set at construction.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class UDResource extends UDObject {

    private final String name;
    private final String description;
    
    public UDResource(JSONObject json) {
        super(json);
        Check.nonNull(json);

        this.name = JSONUtilities.getStringFromJsonObject(json, "name");
        this.description = JSONUtilities.getStringFromJsonObject(json, "description");
    }

    public UDResource(UUID externalId, String name, String description) {
        super(externalId);
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
