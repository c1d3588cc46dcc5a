package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F00922, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F00922 {

    private F00922() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // The zero-length array gives the table spec no columns, so no dictionary spec needs to
        // precede it.
        return new Object[] {
            new JDBTableSpec("F00922", "F00922", new JDBField[0])
        };
    }
}
