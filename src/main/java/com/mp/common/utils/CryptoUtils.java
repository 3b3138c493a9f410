package com.mp.common.utils;

import java.security.MessageDigest;

public class CryptoUtils {

    /**
     * The MD5 hash of the text, in lower-case hex.
     */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x prints a negative byte as two digits, e.g. -1 as "ff", so the result is
                // always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform. A null text also ends up here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands back the text as it is given: no decoding is done here.
     */
    public static String decrypt(String text) {
        return text;
    }
}
