package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F95921 (Role relationships): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F95921 {

    /**
     * Declared before the field constants, which read it while the class initializes; placed below
     * them, they would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F95921");

    public static final JDBField USER_FIELD = new JDBField(TABLE, "RRUSER");
    public static final JDBField ROLE_FIELD = new JDBField(TABLE, "RRROLE");
    public static final JDBField EFFECTIVE_DATE_FIELD = new JDBField(TABLE, "RRBEGDT");
    public static final JDBField EXPIRATION_DATE_FIELD = new JDBField(TABLE, "RRENDDT");
    public static final JDBField FUTURE_ROLE1_FIELD = new JDBField(TABLE, "RRFUROLE1");

    private F95921() {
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
            USER_FIELD,
            ROLE_FIELD,
            EFFECTIVE_DATE_FIELD,
            EXPIRATION_DATE_FIELD,
            FUTURE_ROLE1_FIELD
        };
        // Indices follow the array above. RRBEGDT and RRENDDT are the only columns here with the
        // numbers 6 and 11; all others use 10 and 2.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBDataDictionarySpec(fields[1], 10, 2),
            new JDBDataDictionarySpec(fields[2], 6, 11),
            new JDBDataDictionarySpec(fields[3], 6, 11),
            new JDBDataDictionarySpec(fields[4], 10, 2),
            new JDBTableSpec("F95921", "Role relationships", fields)
        };
    }
}
