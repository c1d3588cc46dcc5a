package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9860: the table spec and the data dictionary specs of its columns,
 * registered by JDBBootstrapSpecMap.
 */
public class F9860 {

    private static final JDBTable TABLE = new JDBTable("F9860");

    private F9860() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // The field is built anew on every call and held by no constant. SIOBNM carries the same
        // numbers, 10 and 2, in F9861.
        JDBField[] fields = {
            new JDBField(TABLE, "SIOBNM")
        };
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBTableSpec("F9860", "F9860", fields)
        };
    }
}
