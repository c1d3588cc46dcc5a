package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F0092 (User profiles): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F0092 {

    /**
     * Declared above the field constants, which read it in their static initializers.
     */
    private static final JDBTable TABLE = new JDBTable("F0092");

    public static final JDBField USER_FIELD = new JDBField(TABLE, "UPUSER");
    public static final JDBField ADDRESS_NUMBER_FIELD = new JDBField(TABLE, "UPAN8");

    private F0092() {
    }

    /**
     * Returns the same table instance that USER_FIELD and ADDRESS_NUMBER_FIELD are bound to.
     */
    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // Reuses the public constants, so the registered columns are the same instances callers
        // use.
        JDBField[] fields = {
            USER_FIELD,
            ADDRESS_NUMBER_FIELD
        };
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBDataDictionarySpec(fields[1], 8, 9),
            new JDBTableSpec("F0092", "User profiles", fields)
        };
    }
}
