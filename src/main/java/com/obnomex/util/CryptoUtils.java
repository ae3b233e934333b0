package com.obnomex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shared settings for the app's symmetric encryption: callers build the cipher with ALGORITHM and
 * a key from deriveKey, and turn text into bytes with CHARSET, so data written by one part can be
 * read by another.
 */
public class CryptoUtils {

    /**
     * Plain "AES", which the providers run as AES/ECB/PKCS5Padding; no IV is needed.
     */
    public static final String ALGORITHM = "AES";
    public static final String CHARSET = "UTF-8";

    /**
     * SHA-256 of the UTF-8 bytes as 64 lower-case hex digits.
     */
    public static String hash(String value) {
        return HashUtils.toHex(sha256(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Turns key material of any length into a 256-bit AES key: the SHA-256 digest of the bytes.
     * The same bytes always give the same key.
     */
    public static byte[] deriveKey(byte[] keyBytes) {
        return sha256(keyBytes);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
