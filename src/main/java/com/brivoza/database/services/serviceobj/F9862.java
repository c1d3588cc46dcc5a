package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9862, registered by JDBBootstrapSpecMap. No code of the program
 * reads this table's columns, so the spec lists none.
 */
public class F9862 {

    /**
     * Private so the class is never instantiated; callers reach it only through the static
     * getSpecs.
     */
    private F9862() {
    }

    /**
     * Returns the table spec.
     */
    public static Object[] getSpecs() {
        // A new array and spec are built on every call, and the empty field array gives no
        // columns.
        return new Object[] {
            new JDBTableSpec("F9862", "F9862", new JDBField[0])
        };
    }
}
