package com.torrotix.vfs.client.cache;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A folder of downloaded files, each named by the hex form of its content hash.
 */
public class Cache {
    private final File directory;

    /**
     * The folder is created before the cache is used.
     */
    public Cache(File directory) throws IOException {
        IO.mkdirs(directory);
        this.directory = directory;
    }

    public boolean isCached(byte[] hash) {
        return file(hash).isFile();
    }

    /**
     * @return the cached content, or null if it is not cached
     */
    public InputStream get(byte[] hash) {
        // Opening the file directly, instead of calling isCached first, leaves no gap in which the
        // file could vanish.
        try {
            return new FileInputStream(file(hash));
        }
        catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * @return a file to write the content into; it joins the cache on commit
     */
    public CacheStagingFile stage(byte[] hash) throws IOException {
        return new CacheStagingFile(file(hash));
    }

    /**
     * Hash copies the bytes. The name is lower-case hex, two characters per byte.
     */
    private File file(byte[] hash) {
        return new File(directory, new Hash(hash).toString());
    }
}
