/*
 * Sends a file as an HTTP entity framed as an 8-byte length header, the file bytes, then the
 * file's hash as a length-prefixed UTF string. writeTo streams the file once, hashing bytes as it
 * copies them and appending the hash at the end. getContent instead hashes the file in a separate
 * pass, then returns one stream that chains header, file and hash. Both methods reset and reuse
 * the single digest field.
 */
package com.torrotix.vfs.client;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.entity.FileEntity;

public class HashingInputStreamRequestEntity
extends FileEntity {
    
    protected final MessageDigest digest;

    /**
     * Written as the header, and in writeTo also passed to the copy as its byte count; getContent
     * streams the whole file regardless.
     */
    protected final long length;
    
    
    HashingInputStreamRequestEntity(File file, 
            long length, 
            MessageDigest digest) {
        super(file);
        
        this.digest = digest;
        this.length = length;
                
        setContentType("application/octet-stream");
    }

    
    
    @Override
    public void writeTo(OutputStream output)
            throws IOException {
        
        InputStream iStream = new FileInputStream(file);
        
        try {
            DataOutputStream dataOutput = new DataOutputStream(new BufferedOutputStream(output, 65536));
            
            // writeLong emits 8 bytes, high byte first.
            dataOutput.writeLong(length);
            
            // Clears state left by any earlier writeTo or getContent, so the hash covers only this
            // copy.
            digest.reset();
            IO.copyAndDigest(iStream, dataOutput, length, new MessageDigest[]{digest});
            
            String hash = Hash.hashForMessageDigest(digest).toString();
            
            // writeUTF puts a 2-byte length before the encoded characters.
            dataOutput.writeUTF(hash);
            
            // Without this flush, bytes still held in the 64 KiB buffer would never reach output;
            // output itself is left open.
            dataOutput.flush();
        }
        finally {
            iStream.close();
        }
    }
    
    
    
    private InputStream concat(InputStream ...args) {
        return new SequenceInputStream(
                Collections.enumeration(
                    Arrays.asList(args)));
    }
    
    
    
    public InputStream getContent()
            throws IOException {
        // input for the manual length
        ByteArrayOutputStream lengthBAOS = new ByteArrayOutputStream();
        DataOutputStream lengthDOS = new DataOutputStream(lengthBAOS);
        lengthDOS.writeLong(length);
        ByteArrayInputStream lengthBAIS = new ByteArrayInputStream(lengthBAOS.toByteArray());
        
        // compute the hash
        digest.reset();
        // Hashes the file in a separate read, before fileInput is opened at its start.
        IO.digest(file, digest);
        String hash = Hash.hashForMessageDigest(digest).toString();

        // input for the file
        InputStream fileInput = new FileInputStream(file);

        // input for the hash
        ByteArrayOutputStream hashBAOS = new ByteArrayOutputStream();
        DataOutputStream hashDOS = new DataOutputStream(hashBAOS);
        hashDOS.writeUTF(hash);
        ByteArrayInputStream hashBAIS = new ByteArrayInputStream(hashBAOS.toByteArray());
        
        // SequenceInputStream reads each stream to its end in order, closing each as it moves on.
        return concat(lengthBAIS, fileInput, hashBAIS);
    }

    @Override
    public long getContentLength() {
        // unknown length, so the entity is sent chunked
        return -1;
    }
}
