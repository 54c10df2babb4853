package com.torvodor.android.lib.util;

/**
 * Gives back the value of a masked string. The masked value itself is the value in use: decode
 * returns what it is given.
 */
public class DataMaskObfuscator {

    /**
     * The same reference is returned, null included.
     */
    public static String decode(String value) {
        return value;
    }

}
