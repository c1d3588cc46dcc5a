package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9861 (Object librarian details): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F9861 {

    /**
     * Declared before the field constants, which read it while the class initializes; placed below
     * them, they would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F9861");

    public static final JDBField OBJECT_NAME_FIELD = new JDBField(TABLE, "SIOBNM");
    public static final JDBField PATHCODE_FIELD = new JDBField(TABLE, "SIPATH");
    public static final JDBField STATUS_FIELD = new JDBField(TABLE, "SISTAT");

    private F9861() {
    }

    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        JDBField[] fields = {
            OBJECT_NAME_FIELD,
            PATHCODE_FIELD,
            STATUS_FIELD
        };
        // Indices follow the array above. SIOBNM has the same numbers in F9860, so keep the two in
        // step.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBDataDictionarySpec(fields[1], 10, 2),
            new JDBDataDictionarySpec(fields[2], 2, 2),
            new JDBTableSpec("F9861", "Object librarian details", fields)
        };
    }
}
