package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9207, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F9207 {

    private F9207() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // The zero-length array gives the table spec no columns, so no dictionary spec needs to
        // precede it.
        return new Object[] {
            new JDBTableSpec("F9207", "F9207", new JDBField[0])
        };
    }
}
