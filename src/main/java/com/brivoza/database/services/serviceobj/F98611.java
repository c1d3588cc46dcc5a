/*
 * Declares the F98611 spec from a private table handle and nineteen column handles that exist only
 * inside getSpecs, so no code outside this class can name these columns through constants. Each
 * call builds fresh field objects, pairs each with a dictionary spec by index, and ends with a
 * table spec that lists the same array, so the column order in the array is the order the table
 * spec carries.
 */
package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F98611: the table spec and the data dictionary specs of its columns,
 * registered by JDBBootstrapSpecMap.
 */
public class F98611 {

    /**
     * Private and with no getInstance, so getSpecs is its only user.
     */
    private static final JDBTable TABLE = new JDBTable("F98611");

    /**
     * No instances are made; only the static method is used.
     */
    private F98611() {
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // Built anew on each call, so two calls yield distinct JDBField objects for the same
        // column names.
        JDBField[] fields = {
            new JDBField(TABLE, "OMDATP"),
            new JDBField(TABLE, "OMSRVR"),
            new JDBField(TABLE, "OMDATB"),
            new JDBField(TABLE, "OMOOWN"),
            new JDBField(TABLE, "OMLL"),
            new JDBField(TABLE, "OMLIB"),
            new JDBField(TABLE, "OMOMUI"),
            new JDBField(TABLE, "OMOMTO"),
            new JDBField(TABLE, "OMOMDS"),
            new JDBField(TABLE, "OMOMJD"),
            new JDBField(TABLE, "OMOMCC"),
            new JDBField(TABLE, "OMDSTP"),
            new JDBField(TABLE, "OMOCM3"),
            new JDBField(TABLE, "OMOCMB"),
            new JDBField(TABLE, "OMSVRPORT"),
            new JDBField(TABLE, "OMDATB2"),
            new JDBField(TABLE, "OMLOBFLG"),
            new JDBField(TABLE, "OMUNICODE"),
            new JDBField(TABLE, "OMDBINST")
        };
        // Position i here must match fields[i] above; for example fields[14], OMSVRPORT, gets 10
        // and 2, while fields[6] through fields[13] all get 1 and 2.
        return new Object[] {
            new JDBDataDictionarySpec(fields[0], 30, 2),
            new JDBDataDictionarySpec(fields[1], 15, 2),
            new JDBDataDictionarySpec(fields[2], 30, 2),
            new JDBDataDictionarySpec(fields[3], 30, 2),
            new JDBDataDictionarySpec(fields[4], 10, 2),
            new JDBDataDictionarySpec(fields[5], 30, 2),
            new JDBDataDictionarySpec(fields[6], 1, 2),
            new JDBDataDictionarySpec(fields[7], 1, 2),
            new JDBDataDictionarySpec(fields[8], 1, 2),
            new JDBDataDictionarySpec(fields[9], 1, 2),
            new JDBDataDictionarySpec(fields[10], 1, 2),
            new JDBDataDictionarySpec(fields[11], 1, 2),
            new JDBDataDictionarySpec(fields[12], 1, 2),
            new JDBDataDictionarySpec(fields[13], 1, 2),
            new JDBDataDictionarySpec(fields[14], 10, 2),
            new JDBDataDictionarySpec(fields[15], 30, 2),
            new JDBDataDictionarySpec(fields[16], 1, 2),
            new JDBDataDictionarySpec(fields[17], 1, 2),
            new JDBDataDictionarySpec(fields[18], 30, 2),
            new JDBTableSpec("F98611", "F98611", fields)
        };
    }
}
