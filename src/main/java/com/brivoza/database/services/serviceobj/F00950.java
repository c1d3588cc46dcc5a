/*
 * Declares table F00950 and its fourteen columns as JDBField constants on one shared JDBTable.
 * SecurityTableManager uses them to build its selection and to read each row. getSpecs pairs each
 * column with a data dictionary spec by its position in FIELDS, then ends with the table spec
 * listing FIELDS.
 */
package com.brivoza.database.services.serviceobj;

import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;

/**
 * Built-in spec of table F00950 (Security workbench): the table spec and the data dictionary specs of
 * its columns, registered by JDBBootstrapSpecMap.
 */
public class F00950 {

    /**
     * One table object shared by every field and returned by getInstance.
     */
    private static final JDBTable TABLE = new JDBTable("F00950");

    /**
     * User and environment are compared only in memory, after reading, by SecurityTableManager.
     */
    public static final JDBField USER_FIELD = new JDBField(TABLE, "SWUSER");
    public static final JDBField ENVIRONMENT_FIELD = new JDBField(TABLE, "SWENV");
    /**
     * Type and object name are the two columns the selection compares.
     */
    public static final JDBField TYPE_FIELD = new JDBField(TABLE, "SWTYPE");
    public static final JDBField OBJECT_NAME_FIELD = new JDBField(TABLE, "SWOBNM");
    /**
     * Compared to the requested column name ignoring case.
     */
    public static final JDBField DATA_ITEM_FIELD = new JDBField(TABLE, "SWDTAI");
    public static final JDBField FROM_VALUE_FIELD = new JDBField(TABLE, "SWFRVL");
    public static final JDBField THROUGH_VALUE_FIELD = new JDBField(TABLE, "SWTHVL");
    /**
     * A trimmed value of "1" marks the entry as business unit security.
     */
    public static final JDBField BUSINESS_UNIT_FIELD = new JDBField(TABLE, "SWBUSU");
    /**
     * Permission flags, each stored on the entry under the matching SecurityEntryFlagType.
     */
    public static final JDBField VIEW_FIELD = new JDBField(TABLE, "SWVIEW");
    public static final JDBField ADD_FIELD = new JDBField(TABLE, "SWADD");
    public static final JDBField CHANGE_FIELD = new JDBField(TABLE, "SWCHNG");
    public static final JDBField DELETE_FIELD = new JDBField(TABLE, "SWDLT");
    public static final JDBField RUN_FIELD = new JDBField(TABLE, "SWRUN");
    public static final JDBField EXCLUSIVE_FIELD = new JDBField(TABLE, "SWEXCL");

    /**
     * Every column of the table, in column order.
     */
    public static final JDBField[] FIELDS = {
        USER_FIELD,
        ENVIRONMENT_FIELD,
        TYPE_FIELD,
        OBJECT_NAME_FIELD,
        DATA_ITEM_FIELD,
        FROM_VALUE_FIELD,
        THROUGH_VALUE_FIELD,
        BUSINESS_UNIT_FIELD,
        VIEW_FIELD,
        ADD_FIELD,
        CHANGE_FIELD,
        DELETE_FIELD,
        RUN_FIELD,
        EXCLUSIVE_FIELD
    };

    /**
     * Only static members are used.
     */
    private F00950() {
    }

    public static JDBTable getInstance() {
        return TABLE;
    }

    /**
     * Returns the dictionary specs of the columns followed by the table spec, so the columns
     * resolve when the table is registered.
     */
    public static Object[] getSpecs() {
        // Each dictionary spec picks its column by index in FIELDS, so reordering FIELDS changes
        // which spec applies to which column; the dictionary specs come before the table spec that
        // lists the columns.
        return new Object[] {
            new JDBDataDictionarySpec(FIELDS[0], 10, 2),
            new JDBDataDictionarySpec(FIELDS[1], 10, 2),
            new JDBDataDictionarySpec(FIELDS[2], 1, 2),
            new JDBDataDictionarySpec(FIELDS[3], 10, 2),
            new JDBDataDictionarySpec(FIELDS[4], 10, 2),
            new JDBDataDictionarySpec(FIELDS[5], 40, 2),
            new JDBDataDictionarySpec(FIELDS[6], 40, 2),
            new JDBDataDictionarySpec(FIELDS[7], 1, 2),
            new JDBDataDictionarySpec(FIELDS[8], 1, 2),
            new JDBDataDictionarySpec(FIELDS[9], 1, 2),
            new JDBDataDictionarySpec(FIELDS[10], 1, 2),
            new JDBDataDictionarySpec(FIELDS[11], 1, 2),
            new JDBDataDictionarySpec(FIELDS[12], 1, 2),
            new JDBDataDictionarySpec(FIELDS[13], 1, 2),
            new JDBTableSpec("F00950", "Security workbench", FIELDS)
        };
    }
}
