/*
 * Pairs a repository id with an array of path entries and converts both to and from JSON of the
 * form {"repo": id, "entries": [...]}. toJSON hands each entry to ClientPathEntry.toJSON, and
 * fromJSON rebuilds the entries in array order, so a round trip keeps their order.
 */
package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The path entries of one change set, and the repository it belongs to.
 */
public class ClientChangeSet {
    private final String repositoryId;
    private final ClientPathEntry[] entries;

    public ClientChangeSet(String repositoryId, ClientPathEntry[] entries) {
        this.repositoryId = repositoryId;
        // The array is stored without copying, and getEntries returns that same array.
        this.entries = entries;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public ClientPathEntry[] getEntries() {
        return entries;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        for (ClientPathEntry entry : entries) {
            array.put(entry.toJSON());
        }
        JSONObject json = new JSONObject();
        json.put("repo", repositoryId);
        json.put("entries", array);
        return json;
    }

    public static ClientChangeSet fromJSON(JSONObject json) throws JSONException {
        // A missing "entries" or "repo" key makes getJSONArray or getString throw JSONException.
        JSONArray array = json.getJSONArray("entries");
        ClientPathEntry[] entries = new ClientPathEntry[array.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = ClientPathEntry.fromJSON(array.getJSONObject(i));
        }
        return new ClientChangeSet(json.getString("repo"), entries);
    }
}
