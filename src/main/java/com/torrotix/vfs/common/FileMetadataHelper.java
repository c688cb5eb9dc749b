/*
 * Keeps two flags chosen at construction and applies a ClientPathEntry's stored data to a file on
 * disk. applyEntryMetadata sets only the modification time and applyEntryPermissions handles
 * permissions separately, so callers invoke each one as needed, while createSymlink makes the link
 * itself. Failures to set the time or the permissions are logged as warnings and not thrown,
 * whereas createSymlink lets IOException through.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Applies an entry's metadata to a written file: its modification time always; its permissions
 * when asked, or only its execute bits. Symlinks keep their own permissions.
 */
public class FileMetadataHelper {
    private static Logger log = Logger.getLogger(FileMetadataHelper.class);

    private static final Set<PosixFilePermission> EXECUTE_BITS = EnumSet.of(PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE);

    private final boolean setPermissions;
    private final boolean setFileExecuteBitsOnly;

    public FileMetadataHelper(boolean setPermissions, boolean setFileExecuteBitsOnly) {
        this.setPermissions = setPermissions;
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
    }

    public void applyEntryMetadata(ClientPathEntry entry, File file) {
        try {
            // NOFOLLOW_LINKS changes the time of a link itself and not of its target; the two null
            // arguments leave the access and creation times unchanged.
            Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                .setTimes(FileTime.fromMillis(entry.getModified()), null, null);
        }
        catch (IOException e) {
            log.warn("Could not set the modification time of '" + file + "': " + e);
        }
    }

    public void applyEntryPermissions(ClientPathEntry entry, File file) {
        Path path = file.toPath();
        if ((!setPermissions && !setFileExecuteBitsOnly) || entry.getPermissions() == null
                || Files.isSymbolicLink(path)) {
            return;
        }
        // This call sits outside the try, so a malformed string such as "rwx" throws
        // IllegalArgumentException to the caller.
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(entry.getPermissions());
        try {
            // Execute-bits-only mode keeps the file's current read and write bits and takes only
            // the execute bits from the entry; for example, a current rw-r--r-- with an entry of
            // r-xr-x--- gives rwxr-xr--.
            if (!setPermissions) {
                Set<PosixFilePermission> current = Files.getPosixFilePermissions(path);
                current.removeAll(EXECUTE_BITS);
                permissions.retainAll(EXECUTE_BITS);
                permissions.addAll(current);
            }
            Files.setPosixFilePermissions(path, permissions);
        }
        catch (IOException e) {
            log.warn("Could not set the permissions of '" + file + "': " + e);
        }
    }

    /**
     * Creates the symlink, replacing what is at its place.
     */
    public void createSymlink(File file, String linkPath) throws IOException {
        IO.mkdirs(file.getParentFile());
        // createSymbolicLink fails if anything already exists at the path, hence the delete first;
        // deleteIfExists cannot remove a non-empty directory.
        Files.deleteIfExists(file.toPath());
        Files.createSymbolicLink(file.toPath(), Paths.get(linkPath));
    }
}
