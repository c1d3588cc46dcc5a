package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9500004 (21 CFR 11 audit detail): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F9500004 {

    /**
     * Declared before the four constants that read it at class initialization.
     */
    private static final JDBTable TABLE = new JDBTable("F9500004");

    /**
     * Four public constants. CFRMKEY, CFRUSER and CFRPID are built fresh in getSpecs and reachable
     * only through its result.
     */
    public static final JDBField CFR_GUID_FIELD = new JDBField(TABLE, "CFRGUID");
    public static final JDBField TABLE_FIELD = new JDBField(TABLE, "OBNM");
    public static final JDBField AUDIT_TABLE_FIELD = new JDBField(TABLE, "ATBLE");
    public static final JDBField DATA_SOURCE_FIELD = new JDBField(TABLE, "DATS");

    private F9500004() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // The public constants occupy indexes 0 to 3. Spec i below describes fields[i], so an
        // insertion shifts every later pairing.
        JDBField[] fields = {
            CFR_GUID_FIELD,
            TABLE_FIELD,
            AUDIT_TABLE_FIELD,
            DATA_SOURCE_FIELD,
            new JDBField(TABLE, "CFRMKEY"),
            new JDBField(TABLE, "CFRUSER"),
            new JDBField(TABLE, "CFRPID")
        };
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 36, 2),
            new JDBDataDictionarySpec(fields[1], 10, 2),
            new JDBDataDictionarySpec(fields[2], 10, 2),
            new JDBDataDictionarySpec(fields[3], 30, 2),
            new JDBDataDictionarySpec(fields[4], 30, 2),
            new JDBDataDictionarySpec(fields[5], 10, 2),
            new JDBDataDictionarySpec(fields[6], 10, 2),
            new JDBTableSpec("F9500004", "21 CFR 11 audit detail", fields)
        };
    }
}
