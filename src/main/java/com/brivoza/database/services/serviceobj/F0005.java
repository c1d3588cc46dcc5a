package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F0005: the table spec and the data dictionary specs of its columns,
 * registered by JDBBootstrapSpecMap.
 */
public class F0005 {

    private static final JDBTable TABLE = new JDBTable("F0005");

    private F0005() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // New field instances on every call. Nothing outside this method holds them.
        JDBField[] fields = {
            new JDBField(TABLE, "DRSY"),
            new JDBField(TABLE, "DRRT"),
            new JDBField(TABLE, "DRKY"),
            new JDBField(TABLE, "DRDL01"),
            new JDBField(TABLE, "DRDL02"),
            new JDBField(TABLE, "DRSPHD")
        };
        // Spec i describes fields[i]. Adding a column means one field and one spec at the same
        // position.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 4, 2),
            new JDBDataDictionarySpec(fields[1], 2, 2),
            new JDBDataDictionarySpec(fields[2], 10, 2),
            new JDBDataDictionarySpec(fields[3], 30, 2),
            new JDBDataDictionarySpec(fields[4], 30, 2),
            new JDBDataDictionarySpec(fields[5], 10, 2),
            new JDBTableSpec("F0005", "F0005", fields)
        };
    }
}
