/*
 * Exercises the client end to end against a VfsServer started in the test. setUp gives every test
 * a fresh server, a client with a zero upload retry wait, a new repository and a small source
 * tree, and tearDown stops the server. The tree holds a.txt with a fixed modification time,
 * bin/run.sh with mode rwxr-x---, sub/dir/b.log, an empty directory and a relative symlink to
 * a.txt, so uploads carry each file type and the metadata the download tests check. Most tests
 * upload that tree through VfsExample.upload and compare sorted, space-separated path lists built
 * by paths and list, so those comparisons don't depend on entry order.
 */
package com.torrotix.vfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.stubs.VfsServer;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientChangeSetDelta;
import com.torrotix.vfs.common.ClientPathEntry;

import examples.VfsExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit 4 creates a new instance for each test method, so these fields hold only the current
     * test's server, client, repository and source folder.
     */
    private VfsServer server;
    private Client client;
    private File src;
    private String repoId;

    @Before
    public void setUp() throws Exception {
        server = new VfsServer(0, null, null);
        server.start();
        client = new Client(server.url());
        // With no wait between upload retries, the retries that j31Upload provokes through
        // server.damage add no delay.
        client.setUploadRetryWait(0);
        repoId = client.createRepository();
        src = tmp.newFolder("src");
        // j34DownloadChangeSet expects this exact time back on the downloaded a.txt.
        write(new File(src, "a.txt"), "alpha").setLastModified(1500000000000L);
        // Files.setPosixFilePermissions throws UnsupportedOperationException where the file system
        // has no POSIX view, so setUp and every test fail there; this mode is compared after a
        // download with permissions enabled.
        Files.setPosixFilePermissions(write(new File(src, "bin/run.sh"), "#!/bin/sh").toPath(),
                PosixFilePermissions.fromString("rwxr-x---"));
        write(new File(src, "sub/dir/b.log"), "beta");
        // A directory with no files must still show up as its own entry, "empty", in uploads and
        // downloads.
        new File(src, "empty").mkdir();
        // The link target is the relative path a.txt, and j34DownloadChangeSet expects exactly
        // that relative target back rather than a resolved one.
        Files.createSymbolicLink(new File(src, "link").toPath(), Paths.get("a.txt"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void j30Repositories() throws Exception {
        assertEquals(repoId, client.getRepository(repoId).getId());
        assertTrue(assertThrows(Exception.class, () -> client.getRepository("nope")).getMessage()
                .startsWith("Repository not found"));

        // A second server that demands basic credentials: a wrong password must surface as the 401
        // message, and the right one must work.
        VfsServer guarded = new VfsServer(0, "ann", "secret");
        guarded.start();
        try {
            Client wrong = new Client(guarded.url());
            wrong.setBasicAuthCredentials("ann", "guess");
            assertEquals("Unexpected response from server: 401",
                    assertThrows(Exception.class, wrong::createRepository).getMessage());
            Client right = new Client(guarded.url());
            right.setBasicAuthCredentials("ann", "secret");
            // Set once on the client; the assertion below finds it in the guarded server's
            // lastHeaders after two further calls.
            right.setRequestHeader("X-Team", "blue");
            String id = right.createRepository();
            assertEquals(id, right.getRepository(id).getId());
            assertEquals("blue", guarded.lastHeaders.getFirst("X-Team"));
        }
        finally {
            // Stopped in finally so the second server shuts down even when an assertion above
            // fails.
            guarded.stop();
        }
    }

    @Test
    public void j31Upload() throws Exception {
        String changeSetId = VfsExample.upload(client, repoId, src);
        // Directories (bin, sub, sub/dir, empty) and the link are entries alongside the files;
        // "bin" sorts before "bin/run.sh" because a prefix sorts first.
        assertEquals("a.txt bin bin/run.sh empty link sub sub/dir sub/dir/b.log",
                paths(client.getChangeSet(repoId, changeSetId)));

        String stageId = client.createStagingDirectory();
        File a = new File(src, "a.txt");
        // Going by the assertion below, each attempt uses up one unit of damage: at 1 the add
        // still succeeds after one retry, and at 5 it fails after three attempts, leaving 2.
        server.damage.set(1);
        client.addFileToStagingDirectory(stageId, "a.txt", a);
        server.damage.set(5);
        assertTrue(assertThrows(Exception.class, () -> client.addFileToStagingDirectory(stageId, "a.txt", a))
                .getMessage().startsWith("Server error adding path to staging directory"));
        assertEquals("the first try and two retries", 2, server.damage.get());

        // Deleting the same staging directory twice must not throw; only using it afterwards
        // fails.
        client.deleteStagingDirectory(stageId);
        client.deleteStagingDirectory(stageId);
        assertTrue(assertThrows(Exception.class, () -> client.addFileToStagingDirectory(stageId, "a.txt", a))
                .getMessage().startsWith("Staging directory not found"));
    }

    @Test
    public void j32ChangeSets() throws Exception {
        String changeSetId = VfsExample.upload(client, repoId, src);
        ClientChangeSet changeSet = client.getChangeSet(repoId, changeSetId);
        // Index 4 is "link" only because entries come back sorted by path: a.txt, bin, bin/run.sh,
        // empty, link.
        assertEquals(FileType.SYMLINK, changeSet.getEntries()[4].getType());
        // "HEAD" is passed instead of the change-set id; the hash comparison of entry 0 under v1
        // below shows that the label landed on the change set just uploaded.
        client.labelChangeSet(repoId, "HEAD", "v1", "ann", "first");
        assertEquals(paths(changeSet), paths(client.getLatestChangeSet(repoId)));
        ClientPathEntry labeled = client.getChangeSetByLabel(repoId, "v1").getEntries()[0];
        assertEquals(changeSet.getEntries()[0].getContentHash(), labeled.getContentHash());
        assertTrue(assertThrows(Exception.class, () -> client.getChangeSetByLabel(repoId, "v2")).getMessage()
                .startsWith("Repository or change set not found by label"));
    }

    @Test
    public void j33DownloadFile() throws Exception {
        // Sorted order makes entries[0] the regular file a.txt and entries[1] the directory bin,
        // which the last assertion needs for its rejection.
        ClientPathEntry[] entries = client.getChangeSet(repoId, VfsExample.upload(client, repoId, src)).getEntries();
        // The out folder doesn't exist yet, so the download has to create the parent directory.
        File out = new File(tmp.getRoot(), "out/a.txt");
        client.downloadPathEntry(entries[0], out);
        assertEquals("alpha", read(out));

        client.setVerifyFileIntegrity(true);
        // With integrity checks on, damage makes the download fail its hash check; out existed
        // after the first download, and the assertion that follows shows a failed download leaves
        // no file behind.
        server.damage.set(1);
        assertTrue(assertThrows(Exception.class, () -> client.downloadPathEntry(entries[0], out)).getMessage()
                .contains("does not match computed download hash"));
        assertFalse(out.exists());
        assertEquals("Only regular file entries may be downloaded.",
                assertThrows(Exception.class, () -> client.downloadPathEntry(entries[1], out)).getMessage());
    }

    @Test
    public void j34DownloadChangeSet() throws Exception {
        String first = VfsExample.upload(client, repoId, src);
        // Turned on before the first download so that bin/run.sh comes back with its rwxr-x---
        // mode.
        client.setSetPermissions(true);
        File all = new File(tmp.getRoot(), "all");
        client.downloadChangeSetFiles(repoId, first, all);
        assertEquals("a.txt bin bin/run.sh empty link sub sub/dir sub/dir/b.log", list(all));
        assertEquals(1500000000000L, new File(all, "a.txt").lastModified());
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(
                new File(all, "bin/run.sh").toPath())));
        assertEquals(Paths.get("a.txt"), Files.readSymbolicLink(new File(all, "link").toPath()));

        File some = new File(tmp.getRoot(), "some");
        client.downloadChangeSetFiles(repoId, first, some, new String[] { "**/*.txt", "sub/**" },
                new String[] { "**/*.log" });
        assertEquals("a.txt sub sub/dir", list(some));

        client.labelChangeSet(repoId, first, "v1", "ann", null);
        File prefixed = new File(tmp.getRoot(), "prefixed");
        String[] logs = { "**/*.log" };
        // The prefix "/sub/" is stripped with its slashes, turning sub/dir/b.log into dir/b.log;
        // the next call passes plain "sub" and expects the same tree, so leading and trailing
        // slashes don't matter.
        client.downloadChangeSetFilesByLabelRemovingPathPrefix(repoId, "v1", prefixed, logs, null, "/sub/");
        assertEquals("dir dir/b.log", list(prefixed));
        File again = new File(tmp.getRoot(), "again");
        client.downloadChangeSetFilesRemovingPrefix(repoId, first, again, logs, null, "sub");
        assertEquals("dir dir/b.log", list(again));

        // Rewriting a.txt changes its content and its modification time, so the delta from first
        // to second holds only a.txt.
        write(new File(src, "a.txt"), "alpha 2");
        String second = VfsExample.upload(client, repoId, src);
        File delta = new File(tmp.getRoot(), "delta");
        client.downloadChangeSetDelta(new ClientChangeSetDelta(client.getChangeSet(repoId, first),
                client.getChangeSet(repoId, second)), delta, null, null);
        assertEquals("a.txt", list(delta));

        File cacheDir = new File(tmp.getRoot(), "cache");
        // After one download with the cache set, the cache file named by a.txt's content hash is
        // overwritten; the second download returning that text shows a.txt is read from the cache
        // by hash, while sub/dir/b.log, whose cache file is left alone, still reads beta.
        client.setCache(new Cache(cacheDir));
        client.downloadLatestChangeSetFiles(repoId, new File(tmp.getRoot(), "cached1"));
        String hash = client.getLatestChangeSet(repoId).getEntries()[0].getContentHash().toString();
        write(new File(cacheDir, hash), "from the cache");
        File cached = new File(tmp.getRoot(), "cached2");
        client.downloadLatestChangeSetFiles(repoId, cached);
        assertEquals("from the cache", read(new File(cached, "a.txt")));
        assertEquals("beta", read(new File(cached, "sub/dir/b.log")));
    }

    @Test
    public void j35Copy() throws Exception {
        String changeSetId = VfsExample.upload(client, repoId, src);
        // The target uses other credentials; copyChangeSet takes the target's URL, repository,
        // user, password, extra headers and a label in one call.
        VfsServer target = new VfsServer(0, "bob", "pw");
        target.start();
        try {
            Client targetClient = new Client(target.url());
            targetClient.setBasicAuthCredentials("bob", "pw");
            String targetRepo = targetClient.createRepository();
            String copied = client.copyChangeSet(repoId, changeSetId, target.url(), targetRepo, "bob", "pw",
                    Collections.singletonMap("X-Team", "red"), "copied");
            assertEquals("red", target.lastHeaders.getFirst("X-Team"));
            assertEquals(paths(client.getChangeSet(repoId, changeSetId)),
                    paths(targetClient.getChangeSet(targetRepo, copied)));
            // The label "copied" given to copyChangeSet is resolved on the target by
            // downloadChangeSetFilesByLabel.
            File out = new File(tmp.getRoot(), "copy");
            targetClient.downloadChangeSetFilesByLabel(targetRepo, "copied", out);
            assertEquals("beta", read(new File(out, "sub/dir/b.log")));
        }
        finally {
            target.stop();
        }
        // Only the returned URL is checked: the deploy base followed by
        // /rest/deploy/component/web/version/1.0, built from the component and version arguments.
        assertEquals("http://127.0.0.1:9/deploy/rest/deploy/component/web/version/1.0",
                client.copyChangeSetToTorroTixDeploy(repoId, changeSetId, "http://127.0.0.1:9/deploy", "web",
                        "u", "p", null, "1.0"));
    }

    /**
     * Creates missing parent folders so nested paths work, overwrites an existing file (j34 relies
     * on this for a.txt), and returns the file so setUp can chain on it.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String paths(ClientChangeSet changeSet) {
        // Sorting makes the result independent of the order in which the server returns entries.
        return Stream.of(changeSet.getEntries()).map(ClientPathEntry::getPath).sorted().collect(Collectors.joining(" "));
    }

    private static String list(File dir) throws Exception {
        Path root = dir.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            // Files.walk yields the root first, which skip(1) drops; relativize uses the platform
            // separator, so the expected "sub/dir" strings assume "/". The try closes the walk's
            // open directory handles.
            return paths.skip(1).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.joining(" "));
        }
    }
}
