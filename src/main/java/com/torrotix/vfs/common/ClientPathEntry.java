/*
 * Record of one change-set path, with final fields, getters, natural ordering by path string, and
 * package-private JSON conversion that ClientChangeSet uses. toJSON writes the path, the type as
 * its enum name, the hash as a string, the link, the modified time and the permissions; fromJSON
 * reads the same keys back, turning the type name into a FileType and the hash string into a Hash.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One path of a change set: its type, content hash (regular files), link path (symlinks),
 * modification time and POSIX permissions (as in "rwxr-xr-x"). Entries sort by path.
 */
public class ClientPathEntry implements Comparable<ClientPathEntry> {
    private final String path;
    private final FileType type;
    private final Hash contentHash;
    private final String linkPath;
    private final long modified;
    private final String permissions;

    public ClientPathEntry(String path, FileType type, Hash contentHash, String linkPath,
            long modified, String permissions) {
        this.path = path;
        this.type = type;
        this.contentHash = contentHash;
        this.linkPath = linkPath;
        this.modified = modified;
        this.permissions = permissions;
    }

    public String getPath() {
        return path;
    }

    public FileType getType() {
        return type;
    }

    public Hash getContentHash() {
        return contentHash;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public long getModified() {
        return modified;
    }

    public String getPermissions() {
        return permissions;
    }

    public int compareTo(ClientPathEntry other) {
        // Plain String order, which is case-sensitive, so "B" sorts before "a".
        return path.compareTo(other.path);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", type.name());
        // Only a non-null hash is turned into its string form; fromJSON maps a null hash string
        // back to a null Hash.
        json.put("hash", contentHash == null ? null : contentHash.toString());
        json.put("link", linkPath);
        // Milliseconds, which FileMetadataHelper passes to FileTime.fromMillis.
        json.put("modified", modified);
        json.put("permissions", permissions);
        return json;
    }

    static ClientPathEntry fromJSON(JSONObject json) throws JSONException {
        // path, type and modified use strict getters that throw JSONException when the key is
        // missing, and an unknown type name makes FileType.valueOf throw IllegalArgumentException;
        // hash, link and permissions are read through JSONUtilities.
        String hash = JSONUtilities.getStringFromJsonObject(json, "hash");
        return new ClientPathEntry(json.getString("path"),
                FileType.valueOf(json.getString("type")),
                hash == null ? null : Hash.fromString(hash),
                JSONUtilities.getStringFromJsonObject(json, "link"),
                json.getLong("modified"),
                JSONUtilities.getStringFromJsonObject(json, "permissions"));
    }
}
