package com.mp.common.utils;

/**
 * Both methods hand the input back unchanged, null included.
 */
public class StringCodec {

    /**
     * Hands back the text as it is given: no decoding is done here.
     */
    public static String decode(String text) {
        return text;
    }
}
