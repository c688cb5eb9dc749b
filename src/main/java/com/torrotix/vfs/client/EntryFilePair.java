package com.torrotix.vfs.client;

import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;

/**
 * A change set entry and the file it is written to.
 */
public class EntryFilePair {
    private final ClientPathEntry entry;
    private final File file;

    /**
     * Both values are kept as given; neither is checked for null.
     */
    public EntryFilePair(ClientPathEntry entry, File file) {
        this.entry = entry;
        this.file = file;
    }

    public ClientPathEntry getEntry() {
        return entry;
    }

    public File getFile() {
        return file;
    }
}
