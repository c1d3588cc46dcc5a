package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F0111 (Who's who): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F0111 {

    /**
     * Read by the three field constants below during static initialization, so it must be declared
     * before them.
     */
    private static final JDBTable TABLE = new JDBTable("F0111");

    public static final JDBField ADDRESS_NUMBER_FIELD = new JDBField(TABLE, "WWAN8");
    public static final JDBField LINE_FIELD = new JDBField(TABLE, "WWLINE");
    public static final JDBField FULL_NAME_FIELD = new JDBField(TABLE, "WWNAME");

    private F0111() {
    }

    /**
     * Returns the table that ADDRESS_NUMBER_FIELD, LINE_FIELD and FULL_NAME_FIELD are bound to.
     */
    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // Same instances as the public constants. Spec i describes fields[i].
        JDBField[] fields = {
            ADDRESS_NUMBER_FIELD,
            LINE_FIELD,
            FULL_NAME_FIELD
        };
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 8, 9),
            new JDBDataDictionarySpec(fields[1], 5, 9),
            new JDBDataDictionarySpec(fields[2], 40, 2),
            new JDBTableSpec("F0111", "Who's who", fields)
        };
    }
}
