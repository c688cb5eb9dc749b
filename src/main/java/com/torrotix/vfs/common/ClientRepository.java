/*
 * Holds only a repository id. The private constructor means instances come only from fromJSON,
 * which reads the "id" key and throws JSONException if it is absent.
 */
package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A repository of change sets on the VFS server.
 */
public class ClientRepository {
    private final String id;

    private ClientRepository(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static ClientRepository fromJSON(JSONObject json) throws JSONException {
        return new ClientRepository(json.getString("id"));
    }
}
