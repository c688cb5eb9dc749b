/*
 * Holds a content hash's bytes and compares hashes by their byte content. The bytes are copied on
 * the way in and on the way out, so a Hash never changes after it is built. Text conversion goes
 * both ways as lower-case hex.
 */
package com.torrotix.vfs.common;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A content hash; its text form is lower-case hex.
 */
public class Hash {
    private final byte[] bytes;

    public Hash(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * Completes the digest and answers its result.
     */
    public static Hash hashForMessageDigest(MessageDigest digest) {
        return new Hash(digest.digest());
    }

    static Hash fromString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each output byte comes from two hex digits, so "0aff" gives 0x0a and 0xff (stored as
            // -1). An odd final digit is dropped because the array length is half the string
            // length, rounded down.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Hash(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Hash && Arrays.equals(bytes, ((Hash) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The shift keeps the sign, so masking with 0xf is what turns byte -1 into "ff" rather
            // than a negative digit. Each byte always gives exactly two characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
