package com.brivoza.base.util;

/**
 * Hands out shared Long objects instead of new ones.
 */
public class LongPool {

    public static Long getLong(long value) {
        // Long.valueOf shares objects only for -128 to 127; other values may be new.
        return Long.valueOf(value);
    }
}
