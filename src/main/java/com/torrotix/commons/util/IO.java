package com.torrotix.commons.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IO {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static Charset utf8() {
        return UTF8;
    }

    public static MessageDigest sha256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JVM algorithm
            throw new AssertionError(e);
        }
    }

    /**
     * Copies the stream into the file, replacing its content. The stream is left open.
     */
    public static void copy(InputStream in, File file) throws IOException {
        // An empty digest array copies without hashing.
        copyAndDigest(in, file, new MessageDigest[0]);
    }

    /**
     * Copies the stream into the file, updating each digest with the bytes copied. The stream is
     * left open.
     */
    public static void copyAndDigest(InputStream in, File file, MessageDigest[] digests) throws IOException {
        // The file is created or truncated. Only the output stream is closed here, even when the
        // copy fails.
        OutputStream out = new FileOutputStream(file);
        try {
            copyAndDigest(in, out, -1, digests);
        }
        finally {
            out.close();
        }
    }

    /**
     * Copies exactly <code>length</code> bytes (all bytes to the end of the stream when negative),
     * updating each digest with them.
     *
     * @throws IOException if the stream ends before <code>length</code> bytes
     */
    public static void copyAndDigest(InputStream in, OutputStream out, long length, MessageDigest[] digests)
            throws IOException {
        // A 64 KiB buffer. With a known length each read is capped at the bytes left, so nothing
        // past length is consumed.
        byte[] buffer = new byte[65536];
        long remaining = length;
        // A length of 0 copies nothing and returns at once.
        while (length < 0 || remaining > 0) {
            // Math.min is at most 65536 here, so the int cast cannot overflow.
            int max = length < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
            int count = in.read(buffer, 0, max);
            if (count < 0) {
                if (length < 0) {
                    break;
                }
                // For example, length 100 from a 60-byte stream throws reporting 40 bytes early.
                throw new IOException("Stream ended " + remaining + " bytes early");
            }
            out.write(buffer, 0, count);
            // Every digest sees exactly the bytes written, in the same order.
            for (MessageDigest digest : digests) {
                digest.update(buffer, 0, count);
            }
            remaining -= count;
        }
    }

    /**
     * Updates the digest with the file's content.
     */
    public static void digest(File file, MessageDigest digest) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // This output stream discards everything, so only the digest is updated.
            copyAndDigest(in, new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) {
                }
            }, -1, new MessageDigest[] { digest });
        }
        finally {
            in.close();
        }
    }

    /**
     * Deletes the file or empty directory, if it exists.
     */
    public static void delete(File file) throws IOException {
        // A missing file is not an error. A non-empty directory throws DirectoryNotEmptyException.
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Creates the directory and its parents.
     *
     * @throws IOException if the directory does not exist afterwards
     */
    public static void mkdirs(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, so the isDirectory check turns
        // that case into success.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir);
        }
    }

    /**
     * Null is ignored and any close error is dropped.
     */
    public static void closeNoThrow(Closeable closeable) {
        try {
            closeSafely(closeable, true);
        }
        catch (IOException e) {
            // not thrown when quiet
        }
    }

    /**
     * Closes the closeable if it is not null. When <code>quiet</code>, an error on close is
     * swallowed, so it does not hide an earlier one.
     */
    public static void closeSafely(Closeable closeable, boolean quiet) throws IOException {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // With quiet false the close error reaches the caller.
                if (!quiet) {
                    throw e;
                }
            }
        }
    }

    private IO() {
    }
}
