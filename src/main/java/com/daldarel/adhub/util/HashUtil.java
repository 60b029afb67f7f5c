/*
 * Turns bytes into their MD5 digest written as lower-case hex.
 */
package com.daldarel.adhub.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    private HashUtil() {
    }

    /**
     * The MD5 of the bytes as lower-case hex.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // The 0xff mask reads the byte as unsigned, so -1 gives "ff", and %02x pads to two
                // digits, so the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
