package com.quanelio.utilities.encryption.factory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Builds encryption keys from text.
 */
public class EncryptionFactory {

    /**
     * Derives an AES key of size bytes (16, 24 or 32) from the given text: the first size bytes of
     * its SHA-256 digest, Base64 encoded.
     */
    public static String generateKeyAes(String key, int size) {
        try {
            // A null key throws NullPointerException; a negative size makes copyOf throw.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // copyOf pads with zero bytes when size exceeds the 32-byte digest; 16 bytes encode to
            // 24 Base64 characters, 32 bytes to 44.
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, size));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(ex);
        }
    }
}
