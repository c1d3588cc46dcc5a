package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F00950, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F00950 {

    private F00950() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        return new Object[] {
            new JDBTableSpec("F00950", "F00950", new JDBField[0])
        };
    }
}
