/*
 * Hashing helper for the image loader.
 */
package com.fendavan.sdk.http.imageloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Util {

    /**
     * Lowercase hex SHA-1 (40 characters), a valid disk cache key for any string.
     */
    static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 gives exactly two hex digits per byte, so the 20-byte digest
                // becomes 40 characters. For example, byte -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both checked exceptions become an unchecked one, since every Java platform must
            // provide SHA-1 and UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
