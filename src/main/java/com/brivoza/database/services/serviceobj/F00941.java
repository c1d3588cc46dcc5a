package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F00941: the table spec and the data dictionary specs of its columns,
 * registered by JDBBootstrapSpecMap.
 */
public class F00941 {

    /**
     * Both fields built in getSpecs bind to this one table instance.
     */
    private static final JDBTable TABLE = new JDBTable("F00941");

    private F00941() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // EMPATHCD here belongs to this table. F00942 builds its own field of that name on its own
        // table.
        JDBField[] fields = {
            new JDBField(TABLE, "EMENHV"),
            new JDBField(TABLE, "EMPATHCD")
        };
        // Spec i describes fields[i], so keep the two lists aligned.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 10, 2),
            new JDBDataDictionarySpec(fields[1], 10, 2),
            new JDBTableSpec("F00941", "F00941", fields)
        };
    }
}
