/*
 * Indexes the older set's entries by path, then walks the newer set in its own order and keeps
 * each entry whose path the older set lacks or whose fields differ. Modification time is not
 * compared, and paths that exist only in the older set are never reported.
 */
package com.torrotix.vfs.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The entries of a newer change set that are new or changed (type, content, link or permissions)
 * against an older one.
 */
public class ClientChangeSetDelta {
    private final ClientChangeSet older;
    private final ClientChangeSet newer;

    public ClientChangeSetDelta(ClientChangeSet older, ClientChangeSet newer) {
        this.older = older;
        this.newer = newer;
    }

    public ClientPathEntry[] getEntries() {
        Map<String, ClientPathEntry> olderEntries = new HashMap<String, ClientPathEntry>();
        for (ClientPathEntry entry : older.getEntries()) {
            // If the older set lists a path twice, the later entry replaces the earlier one in the
            // map.
            olderEntries.put(entry.getPath(), entry);
        }
        List<ClientPathEntry> entries = new ArrayList<ClientPathEntry>();
        for (ClientPathEntry entry : newer.getEntries()) {
            ClientPathEntry old = olderEntries.get(entry.getPath());
            // Objects.equals treats two nulls as equal, so a directory with no hash on either side
            // counts as unchanged; for example, a path whose permissions go from "rw-r--r--" to
            // "rwxr-xr-x" with the same hash is reported.
            if (old == null || old.getType() != entry.getType()
                    || !Objects.equals(old.getContentHash(), entry.getContentHash())
                    || !Objects.equals(old.getLinkPath(), entry.getLinkPath())
                    || !Objects.equals(old.getPermissions(), entry.getPermissions())) {
                entries.add(entry);
            }
        }
        return entries.toArray(new ClientPathEntry[entries.size()]);
    }
}
