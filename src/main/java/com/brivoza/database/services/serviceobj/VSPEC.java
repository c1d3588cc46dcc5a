package com.brivoza.database.services.serviceobj;

/**
 * Built-in spec of business view VSPEC, registered by JDBBootstrapSpecMap. The spec cache is
 * primed from the serialized objects table and its cross references directly (see
 * SerializedSpecView), so no code reads this view and it contributes no spec.
 */
public class VSPEC {

    private VSPEC() {
    }

    /**
     * Always an empty array, never null, so registering this view adds no spec.
     */
    public static Object[] getSpecs() {
        return new Object[0];
    }
}
