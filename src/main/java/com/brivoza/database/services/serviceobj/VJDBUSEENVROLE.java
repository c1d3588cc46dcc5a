package com.brivoza.database.services.serviceobj;

/**
 * Built-in spec of business view VJDBUSEENVROLE, registered by JDBBootstrapSpecMap. No code of the program
 * reads this view, so it contributes no spec.
 */
public class VJDBUSEENVROLE {

    private VJDBUSEENVROLE() {
    }

    /**
     * Always an empty array, never null, so callers loop over nothing.
     */
    public static Object[] getSpecs() {
        return new Object[0];
    }
}
