package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9200, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F9200 {

    private F9200() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // The zero-length array gives the table spec no columns, so no dictionary spec needs to
        // precede it.
        return new Object[] {
            new JDBTableSpec("F9200", "F9200", new JDBField[0])
        };
    }
}
