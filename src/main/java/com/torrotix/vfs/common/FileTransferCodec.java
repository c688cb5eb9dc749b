package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Reads one file of a transfer framed as an 8-byte big-endian length, the file bytes, then the
 * hash written by writeUTF. A negative length, followed by the hash, marks a blob the sender lacks.
 */
public class FileTransferCodec {

    /**
     * Copies one file from the stream, updating the digest (when not null) with its bytes.
     *
     * @return the hash the sender wrote after the bytes
     * @throws FileNotFoundException if the sender lacks the blob
     */
    public String decode(OutputStream out, InputStream in, MessageDigest digest) throws IOException {
        DataInputStream data = new DataInputStream(in);
        long length = data.readLong();
        // The sender still writes the hash after a negative length. Reading it keeps the stream in
        // step and names the missing blob.
        if (length < 0) {
            throw new FileNotFoundException("Blob not found: " + data.readUTF());
        }
        // A null digest becomes an empty array, so the copy runs without hashing.
        IO.copyAndDigest(data, out, length, digest == null ? new MessageDigest[0] : new MessageDigest[] { digest });
        // The caller compares this with its digest; it is not checked here.
        return data.readUTF();
    }
}
