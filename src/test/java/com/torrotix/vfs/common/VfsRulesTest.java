/*
 * Tests the shared rules without a server: glob filtering in PatternPathFilter, which entries
 * ClientChangeSetDelta keeps, the framing that FileTransferCodec decodes, and how
 * FileMetadataHelper's two flags decide which permission bits are applied.
 */
package com.torrotix.vfs.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.client.PatternPathFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VfsRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patternPathFilter() {
        PatternPathFilter all = new PatternPathFilter(new String[] { "**/*" }, null);
        assertTrue(all.includes("a.txt") && all.includes("x/y/z"));
        PatternPathFilter filter = new PatternPathFilter(new String[] { "bin/**", "*.txt", "d?/**/*.c" },
                new String[] { "**/*.tmp" });
        assertTrue(filter.includes("bin") && filter.includes("bin/x/y") && filter.includes("a.txt"));
        assertTrue(filter.includes("d1/f.c") && filter.includes("d1/x/y/f.c"));
        assertFalse(filter.includes("binx") || filter.includes("d/a.txt") || filter.includes("atxt"));
        assertFalse(filter.includes("d12/f.c") || filter.includes("bin/x.tmp"));
    }

    @Test
    public void deltaHasNewAndChangedEntries() {
        // Against older, content differs only in hash, mode only in permissions and time only in
        // modification time; gone is missing from newer and added is new. The expected result
        // keeps hash and mode changes and additions, drops a time-only change and a removal, and
        // follows newer's order.
        ClientPathEntry same = entry("same", "00", "rw-r--r--", 1);
        ClientChangeSet older = new ClientChangeSet("r", new ClientPathEntry[] { same,
                entry("content", "01", "rw-r--r--", 1), entry("mode", "02", "rw-r--r--", 1),
                entry("time", "03", "rw-r--r--", 1), entry("gone", "04", "rw-r--r--", 1) });
        ClientPathEntry content = entry("content", "11", "rw-r--r--", 1);
        ClientPathEntry mode = entry("mode", "02", "rwxr--r--", 1);
        ClientPathEntry added = entry("added", "05", "rw-r--r--", 1);
        ClientChangeSet newer = new ClientChangeSet("r", new ClientPathEntry[] { same, content, mode,
                entry("time", "03", "rw-r--r--", 2), added });
        assertArrayEquals(new ClientPathEntry[] { content, mode, added },
                new ClientChangeSetDelta(older, newer).getEntries());
    }

    @Test
    public void codecReadsFramesAndMissingBlob() throws Exception {
        // Frame layout: a long length, that many bytes, then a writeUTF string; a length of -1
        // marks a missing blob and is followed by its name.
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(framed);
        data.writeLong(3);
        data.write(new byte[] { 'a', 'b', 'c' });
        data.writeUTF("sent");
        data.writeLong(-1);
        data.writeUTF("feed");
        InputStream in = new ByteArrayInputStream(framed.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageDigest digest = IO.sha256Digester();
        // decode copies the payload into out, feeds it to the digest and returns the string after
        // it, leaving the stream at the next frame for the second decode.
        assertEquals("sent", new FileTransferCodec().decode(out, in, digest));
        assertEquals("abc", out.toString("UTF-8"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hash.hashForMessageDigest(digest).toString());
        // The second frame's -1 length gives a FileNotFoundException carrying the name; the digest
        // may be null here.
        assertEquals("Blob not found: feed", assertThrows(FileNotFoundException.class,
                () -> new FileTransferCodec().decode(out, in, null)).getMessage());
    }

    @Test
    public void permissionsAllOrExecuteBitsOnly() throws Exception {
        Path file = tmp.newFile().toPath();
        // Arguments here are path, type, hash, a null, modification time and permission string; no
        // hash is needed for permissions.
        ClientPathEntry entry = new ClientPathEntry("f", FileType.REGULAR, null, null, 0, "rwx------");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        // Worked case: the second flag alone adds only the entry's execute bits, so rw-r--r-- plus
        // the owner x of rwx------ gives rwxr--r--; the first flag applies the whole mode, giving
        // rwx------; with both false the file keeps rwx------ even though the entry says
        // r--------.
        new FileMetadataHelper(false, true).applyEntryPermissions(entry, file.toFile());
        assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        new FileMetadataHelper(true, false).applyEntryPermissions(entry, file.toFile());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        new FileMetadataHelper(false, false).applyEntryPermissions(
                new ClientPathEntry("f", FileType.REGULAR, null, null, 0, "r--------"), file.toFile());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    private static ClientPathEntry entry(String path, String hash, String permissions, long modified) {
        // The fourth argument is null and the type is always REGULAR; Hash.fromString parses the
        // short hex strings used above.
        return new ClientPathEntry(path, FileType.REGULAR, Hash.fromString(hash), null, modified, permissions);
    }
}
