package com.brivoza.database.services.serviceobj;

/**
 * Built-in spec of business view VJDBJENV, registered by JDBBootstrapSpecMap. No code of the program
 * reads this view, so it contributes no spec.
 */
public class VJDBJENV {

    private VJDBJENV() {
    }

    /**
     * Always an empty array, never null, so callers loop over nothing.
     */
    public static Object[] getSpecs() {
        return new Object[0];
    }
}
