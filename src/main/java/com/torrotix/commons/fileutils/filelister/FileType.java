package com.torrotix.commons.fileutils.filelister;

/**
 * The kinds of file a listing tells apart.
 */
public enum FileType {
    /**
     * The three kinds are exclusive. VfsExample checks SYMLINK before DIRECTORY when classifying a
     * path.
     */
    REGULAR,
    DIRECTORY,
    SYMLINK
}
