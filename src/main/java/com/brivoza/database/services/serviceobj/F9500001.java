/*
 * Builds one shared table handle and eighteen column handles bound to it, gathers them in FIELDS,
 * and turns them into specs in getSpecs. Callers can reach the same JDBTable object through
 * getInstance and the public field constants, so code that reads this table and the registered
 * spec refer to one table. In getSpecs each dictionary spec takes FIELDS at a fixed index, and the
 * table spec receives FIELDS itself, so the order of FIELDS decides both column order and which
 * pair of numbers each column gets.
 */
package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F9500001 (21 CFR 11 configuration): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F9500001 {

    /**
     * Declared before the columns because their initializers pass TABLE, and a static initializer
     * cannot refer to a later field by simple name.
     */
    private static final JDBTable TABLE = new JDBTable("F9500001");

    /**
     * Each constant pairs TABLE with a column name string, which is used exactly as written.
     */
    public static final JDBField CONFIG_CODE_FIELD = new JDBField(TABLE, "CFRCFGCD");
    public static final JDBField ENVIRONMENT_FIELD = new JDBField(TABLE, "CFRENV");
    public static final JDBField OBJECT_NAME_FIELD = new JDBField(TABLE, "OBNM");
    public static final JDBField PATHCODE_FIELD = new JDBField(TABLE, "CFRPATH");
    public static final JDBField TOGGLE_FIELD = new JDBField(TABLE, "CFRTOGGLE");
    public static final JDBField TEXT_MESSAGE_FIELD = new JDBField(TABLE, "CFRTXTMSG");
    public static final JDBField NUMBER_SIGNATURE_FIELD = new JDBField(TABLE, "CFRNUMSIG");
    public static final JDBField DEFAULT_USER_FIELD = new JDBField(TABLE, "CFRDFTUSR");
    public static final JDBField DEFAULTUSER_PREPOPULATED_FIELD = new JDBField(TABLE, "CFRPREUSR");
    public static final JDBField REASON_CODE1_FIELD = new JDBField(TABLE, "CFRRSN1");
    public static final JDBField REASON_CODE2_FIELD = new JDBField(TABLE, "CFRRSN2");
    public static final JDBField EXCLUDE_SIGNATURE_FIELD = new JDBField(TABLE, "CFREXCSIG");
    public static final JDBField ROLE_ONE_FIELD = new JDBField(TABLE, "CFRROLE1");
    public static final JDBField ROLE_TWO_FIELD = new JDBField(TABLE, "CFRROLE2");
    public static final JDBField REALTIME_REPORT_FIELD = new JDBField(TABLE, "CFRRTUSR");
    public static final JDBField DATASOURCE_FIELD = new JDBField(TABLE, "DATS");
    public static final JDBField SHADOW_TABLE_FIELD = new JDBField(TABLE, "ATBLE");
    public static final JDBField AUDITING_ENABLED_FIELD = new JDBField(TABLE, "CFRAUDIT");

    /**
     * Every column of the table, in column order.
     */
    public static final JDBField[] FIELDS = {
        CONFIG_CODE_FIELD,
        ENVIRONMENT_FIELD,
        OBJECT_NAME_FIELD,
        PATHCODE_FIELD,
        TOGGLE_FIELD,
        TEXT_MESSAGE_FIELD,
        NUMBER_SIGNATURE_FIELD,
        DEFAULT_USER_FIELD,
        DEFAULTUSER_PREPOPULATED_FIELD,
        REASON_CODE1_FIELD,
        REASON_CODE2_FIELD,
        EXCLUDE_SIGNATURE_FIELD,
        ROLE_ONE_FIELD,
        ROLE_TWO_FIELD,
        REALTIME_REPORT_FIELD,
        DATASOURCE_FIELD,
        SHADOW_TABLE_FIELD,
        AUDITING_ENABLED_FIELD
    };

    /**
     * No instances are made; all use goes through the static members.
     */
    private F9500001() {
    }

    /**
     * Returns the shared instance the column fields were built with, not a new table.
     */
    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // Each entry reads FIELDS by index, so inserting or reordering a column in FIELDS shifts
        // which numbers it receives; for example FIELDS[5] is TEXT_MESSAGE_FIELD with 80 and 2. A
        // new array and new spec objects are built on every call, giving eighteen dictionary specs
        // then one table spec.
        return new Object[] {
            new JDBDataDictionarySpec(FIELDS[0], 2, 2),
            new JDBDataDictionarySpec(FIELDS[1], 10, 2),
            new JDBDataDictionarySpec(FIELDS[2], 10, 2),
            new JDBDataDictionarySpec(FIELDS[3], 10, 2),
            new JDBDataDictionarySpec(FIELDS[4], 1, 3),
            new JDBDataDictionarySpec(FIELDS[5], 80, 2),
            new JDBDataDictionarySpec(FIELDS[6], 1, 3),
            new JDBDataDictionarySpec(FIELDS[7], 1, 3),
            new JDBDataDictionarySpec(FIELDS[8], 1, 3),
            new JDBDataDictionarySpec(FIELDS[9], 1, 9),
            new JDBDataDictionarySpec(FIELDS[10], 1, 9),
            new JDBDataDictionarySpec(FIELDS[11], 1, 9),
            new JDBDataDictionarySpec(FIELDS[12], 10, 2),
            new JDBDataDictionarySpec(FIELDS[13], 10, 2),
            new JDBDataDictionarySpec(FIELDS[14], 10, 2),
            new JDBDataDictionarySpec(FIELDS[15], 30, 2),
            new JDBDataDictionarySpec(FIELDS[16], 10, 2),
            new JDBDataDictionarySpec(FIELDS[17], 1, 9),
            new JDBTableSpec("F9500001", "21 CFR 11 configuration", FIELDS)
        };
    }
}
