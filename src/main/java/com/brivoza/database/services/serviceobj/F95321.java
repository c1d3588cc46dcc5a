package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F95321 (Set ID details): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F95321 {

    /**
     * Declared before the field constants, which read it while the class initializes; placed below
     * them, they would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F95321");

    public static final JDBField TGSETID_FIELD = new JDBField(TABLE, "TGSETID");
    public static final JDBField TABLE_GROUP_FIELD = new JDBField(TABLE, "TGGROUP");
    public static final JDBField TGTYPE_FIELD = new JDBField(TABLE, "TGTYPE");
    public static final JDBField TGKEY1_FIELD = new JDBField(TABLE, "TGKEY1");
    public static final JDBField TGKEY2_FIELD = new JDBField(TABLE, "TGKEY2");
    public static final JDBField TGKEY_VALUE_FIELD = new JDBField(TABLE, "TGKEYVAL");

    private F95321() {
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
            TGSETID_FIELD,
            TABLE_GROUP_FIELD,
            TGTYPE_FIELD,
            TGKEY1_FIELD,
            TGKEY2_FIELD,
            TGKEY_VALUE_FIELD
        };
        // Indices follow the array above, so reordering that array hands each spec to another
        // column. The four columns also in F95311 (TGKEY1, TGKEY2, TGTYPE, TGGROUP) carry the same
        // numbers there.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBDataDictionarySpec(fields[1], 10, 2),
            new JDBDataDictionarySpec(fields[2], 2, 2),
            new JDBDataDictionarySpec(fields[3], 30, 2),
            new JDBDataDictionarySpec(fields[4], 30, 2),
            new JDBDataDictionarySpec(fields[5], 30, 2),
            new JDBTableSpec("F95321", "Set ID details", fields)
        };
    }
}
