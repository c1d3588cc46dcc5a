package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9500003 (21 CFR 11 audit header): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F9500003 {

    /**
     * Declared before CFR_GUID_FIELD, which reads it at class initialization.
     */
    private static final JDBTable TABLE = new JDBTable("F9500003");

    /**
     * The only column exposed as a constant. The other six are created anew on each getSpecs call.
     */
    public static final JDBField CFR_GUID_FIELD = new JDBField(TABLE, "CFRGUID");

    private F9500003() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // CFRGUID here is distinct from the one in F9500004, since each is bound to its own table.
        JDBField[] fields = {
            CFR_GUID_FIELD,
            new JDBField(TABLE, "CFRMKEY"),
            new JDBField(TABLE, "CFRUSER"),
            new JDBField(TABLE, "CFRPID"),
            new JDBField(TABLE, "IPADD"),
            new JDBField(TABLE, "AN8"),
            new JDBField(TABLE, "FULLNAME")
        };
        // Spec i describes fields[i], so the six unnamed fields depend on their position alone.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 36, 2),
            new JDBDataDictionarySpec(fields[1], 30, 2),
            new JDBDataDictionarySpec(fields[2], 10, 2),
            new JDBDataDictionarySpec(fields[3], 10, 2),
            new JDBDataDictionarySpec(fields[4], 30, 2),
            new JDBDataDictionarySpec(fields[5], 8, 9),
            new JDBDataDictionarySpec(fields[6], 40, 2),
            new JDBTableSpec("F9500003", "21 CFR 11 audit header", fields)
        };
    }
}
