package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F989998, the dependencies of the serialized objects: one row for each
 * spec a serialized spec refers to. Registered by JDBBootstrapSpecMap.
 */
public class F989998 {

    /**
     * Declared before the field constants and FIELDS, which read it while the class initializes.
     * Placed below them, the fields would be built with a null table.
     */
    private static final JDBTable TABLE = new JDBTable("F989998");

    public static final JDBField OBJECT_NAME_FIELD = new JDBField(TABLE, "SXOBNM");
    public static final JDBField OBJECT_TYPE_FIELD = new JDBField(TABLE, "SXOBTP");
    public static final JDBField REF_OBJECT_NAME_FIELD = new JDBField(TABLE, "SXRFNM");
    public static final JDBField REF_OBJECT_TYPE_FIELD = new JDBField(TABLE, "SXRFTP");

    /**
     * Every column of the table, in column order.
     */
    public static final JDBField[] FIELDS = {
        OBJECT_NAME_FIELD,
        OBJECT_TYPE_FIELD,
        REF_OBJECT_NAME_FIELD,
        REF_OBJECT_TYPE_FIELD
    };

    private F989998() {
    }

    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // The dictionary specs follow FIELDS order. Both name columns use 128 and both type
        // columns use 20, matching SOOBNM and SOOBTP in F989999.
        return new Object[] {
            new JDBDataDictionarySpec(OBJECT_NAME_FIELD, 128, 2),
            new JDBDataDictionarySpec(OBJECT_TYPE_FIELD, 20, 2),
            new JDBDataDictionarySpec(REF_OBJECT_NAME_FIELD, 128, 2),
            new JDBDataDictionarySpec(REF_OBJECT_TYPE_FIELD, 20, 2),
            new JDBTableSpec("F989998", "Serialized object dependencies", FIELDS)
        };
    }
}
