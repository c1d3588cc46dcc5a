package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F989999, the serialized objects: one row per spec, user and language,
 * holding the serialized spec object. Registered by JDBBootstrapSpecMap.
 */
public class F989999 {

    /**
     * Declared before the field constants and FIELDS, which read it while the class initializes.
     * Placed below them, the fields would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F989999");

    public static final JDBField OBJECT_NAME_FIELD = new JDBField(TABLE, "SOOBNM");
    public static final JDBField OBJECT_TYPE_FIELD = new JDBField(TABLE, "SOOBTP");
    public static final JDBField USER_FIELD = new JDBField(TABLE, "SOUSER");
    public static final JDBField LANGUAGE_FIELD = new JDBField(TABLE, "SOLNGP");
    public static final JDBField BLOB_FIELD = new JDBField(TABLE, "SOBLOB");

    /**
     * Every column of the table, in column order.
     */
    public static final JDBField[] FIELDS = {
        OBJECT_NAME_FIELD,
        OBJECT_TYPE_FIELD,
        USER_FIELD,
        LANGUAGE_FIELD,
        BLOB_FIELD
    };

    private F989999() {
    }

    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // The dictionary specs follow FIELDS order. BLOB_FIELD alone has 0 as its first number and
        // 19 as its second; every other column here uses 2 as its second.
        return new Object[] {
            new JDBDataDictionarySpec(OBJECT_NAME_FIELD, 128, 2),
            new JDBDataDictionarySpec(OBJECT_TYPE_FIELD, 20, 2),
            new JDBDataDictionarySpec(USER_FIELD, 10, 2),
            new JDBDataDictionarySpec(LANGUAGE_FIELD, 2, 2),
            new JDBDataDictionarySpec(BLOB_FIELD, 0, 19),
            new JDBTableSpec("F989999", "Serialized objects", FIELDS)
        };
    }
}
