package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F0004: the table spec and the data dictionary specs of its columns,
 * registered by JDBBootstrapSpecMap.
 */
public class F0004 {

    /**
     * Declared before getSpecs builds its fields, and static, so every field of this class binds
     * to this one table instance.
     */
    private static final JDBTable TABLE = new JDBTable("F0004");

    private F0004() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // New field instances on each call. Entry i pairs with the dictionary spec at index i
        // below, so reorder both together.
        JDBField[] fields = {
            new JDBField(TABLE, "DTSY"),
            new JDBField(TABLE, "DTRT"),
            new JDBField(TABLE, "DTDL01"),
            new JDBField(TABLE, "DTCDL"),
            new JDBField(TABLE, "DTLN2"),
            new JDBField(TABLE, "DTCNUM")
        };
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 4, 2),
            new JDBDataDictionarySpec(fields[1], 2, 2),
            new JDBDataDictionarySpec(fields[2], 30, 2),
            new JDBDataDictionarySpec(fields[3], 2, 9),
            new JDBDataDictionarySpec(fields[4], 1, 2),
            new JDBDataDictionarySpec(fields[5], 1, 2),
            new JDBTableSpec("F0004", "F0004", fields)
        };
    }
}
