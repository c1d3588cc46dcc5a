package com.brivoza.base.util;

/**
 * Hands out shared Integer objects instead of new ones.
 */
public class IntegerPool {

    /**
     * Integer.valueOf always shares values from -128 to 127; others may be new objects.
     */
    public static Integer getInteger(int value) {
        return Integer.valueOf(value);
    }
}
