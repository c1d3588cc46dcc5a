package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F95311 (Table group definitions): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F95311 {

    /**
     * Declared before the field constants, which read it while the class initializes; placed below
     * them, they would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F95311");

    public static final JDBField TGKEY1_FIELD = new JDBField(TABLE, "TGKEY1");
    public static final JDBField TGKEY2_FIELD = new JDBField(TABLE, "TGKEY2");
    public static final JDBField TGTYPE_FIELD = new JDBField(TABLE, "TGTYPE");
    public static final JDBField TABLE_GROUP_FIELD = new JDBField(TABLE, "TGGROUP");

    private F95311() {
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
            TGKEY1_FIELD,
            TGKEY2_FIELD,
            TGTYPE_FIELD,
            TABLE_GROUP_FIELD
        };
        // Each fields[i] index follows the array above. TGKEY1, TGKEY2, TGTYPE and TGGROUP carry
        // the same numbers in F95321, so keep the two in step.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 30, 2),
            new JDBDataDictionarySpec(fields[1], 30, 2),
            new JDBDataDictionarySpec(fields[2], 2, 2),
            new JDBDataDictionarySpec(fields[3], 10, 2),
            new JDBTableSpec("F95311", "Table group definitions", fields)
        };
    }
}
