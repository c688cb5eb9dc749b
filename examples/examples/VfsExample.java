/*
 * Builds a new repository on a VFS server from a local folder, then downloads the committed change
 * set into a target folder. The upload walks the folder and turns each path into an entry that
 * records its kind, modification time and POSIX permissions; it also sends each regular file to a
 * staging directory with its SHA-256 hash. The upload then sorts the entries and commits them as
 * one change set. The download options are set only after the upload, so they affect only the
 * download.
 */
package examples;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Uploads a folder to a VFS server as one change set of a new repository, then downloads it into
 * another folder. Arguments: server URL, folder, target folder.
 */
public class VfsExample {

    public static void main(String[] args) throws Exception {
        Client client = new Client(args[0]);
        String repoId = client.createRepository();
        String changeSetId = upload(client, repoId, new File(args[1]));
        client.setSetPermissions(true);
        client.setVerifyFileIntegrity(true);
        List<File> files = client.downloadChangeSetFiles(repoId, changeSetId, new File(args[2]));
        System.out.println("Change set " + changeSetId + " of repository " + repoId + ": " + files.size()
                + " paths downloaded to " + args[2]);
    }

    /**
     * Stages the folder's files, directories and symlinks and commits them as one change set.
     *
     * @return the change set id
     */
    public static String upload(Client client, String repoId, File folder) throws Exception {
        Path root = folder.toPath();
        List<ClientPathEntry> entries = new ArrayList<ClientPathEntry>();
        String stageId = client.createStagingDirectory();
        try (Stream<Path> paths = Files.walk(root)) {
            // Files.walk returns the start folder first, so skip(1) leaves out the root, which
            // would otherwise relativize to an empty path.
            for (Iterator<Path> it = paths.skip(1).iterator(); it.hasNext();) {
                Path file = it.next();
                // Backslashes become forward slashes, so "sub\a.txt" on Windows is stored as
                // "sub/a.txt".
                String path = root.relativize(file).toString().replace('\\', '/');
                // NOFOLLOW_LINKS reads the link's own time and permissions, not those of its
                // target; getPosixFilePermissions throws UnsupportedOperationException on a file
                // system without POSIX attributes.
                long modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
                String permissions = PosixFilePermissions.toString(
                        Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS));
                // The symlink test must come first, because isDirectory follows links by default
                // and would record a link to a folder as a directory.
                if (Files.isSymbolicLink(file)) {
                    entries.add(new ClientPathEntry(path, FileType.SYMLINK, null,
                            Files.readSymbolicLink(file).toString(), modified, permissions));
                }
                else if (Files.isDirectory(file)) {
                    entries.add(new ClientPathEntry(path, FileType.DIRECTORY, null, null, modified, permissions));
                }
                else {
                    // The hash is computed locally from a separate read of the file, and that hash
                    // is sent in the entry next to the staged copy.
                    MessageDigest digest = IO.sha256Digester();
                    IO.digest(file.toFile(), digest);
                    client.addFileToStagingDirectory(stageId, path, file.toFile());
                    entries.add(new ClientPathEntry(path, FileType.REGULAR, Hash.hashForMessageDigest(digest),
                            null, modified, permissions));
                }
            }
        }
        // The entries are put into ClientPathEntry's natural order before the commit, rather than
        // kept in the order the walk returned them.
        Collections.sort(entries);
        String changeSetId = client.commitStagingDirectory(stageId,
                new ClientChangeSet(repoId, entries.toArray(new ClientPathEntry[entries.size()])));
        client.deleteStagingDirectory(stageId);
        return changeSetId;
    }
}
