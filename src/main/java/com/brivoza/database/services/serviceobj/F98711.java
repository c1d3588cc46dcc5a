package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F98711, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F98711 {

    /**
     * Private so the class is never instantiated; callers reach it only through the static
     * getSpecs.
     */
    private F98711() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // A new array and spec are built on every call, and the empty field array gives no
        // columns.
        return new Object[] {
            new JDBTableSpec("F98711", "F98711", new JDBField[0])
        };
    }
}
