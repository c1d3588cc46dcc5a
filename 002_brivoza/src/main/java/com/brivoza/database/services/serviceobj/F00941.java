package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F00941, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F00941 {

    private F00941() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        return new Object[] {
            new JDBTableSpec("F00941", "F00941", new JDBField[0])
        };
    }
}
