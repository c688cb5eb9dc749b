package com.torrotix.vfs.client.cache;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Content being written into the cache: it is written beside its place and moved there on
 * commit, so a reader never sees a partial file.
 */
public class CacheStagingFile {
    private final File target;
    private final File staging;
    private final OutputStream stream;

    CacheStagingFile(File target) throws IOException {
        this.target = target;
        // The staging file is in the target's folder so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        staging = File.createTempFile(target.getName(), ".staging", target.getParentFile());
        stream = new FileOutputStream(staging);
    }

    public OutputStream getStream() {
        return stream;
    }

    public void commit() throws IOException {
        // Closed first so all bytes are in the file before it is moved into place.
        stream.close();
        Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public void abort() throws IOException {
        // May follow a failed write, so close errors are ignored and the staging file is still
        // removed.
        IO.closeNoThrow(stream);
        IO.delete(staging);
    }
}
