package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F986101, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F986101 {

    /**
     * Private so the class is never instantiated; callers reach it only through the static
     * getSpecs.
     */
    private F986101() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // A new array and spec are built on every call, and the empty field array gives no
        // columns.
        return new Object[] {
            new JDBTableSpec("F986101", "F986101", new JDBField[0])
        };
    }
}
