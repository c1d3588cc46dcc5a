package com.brivoza.base.spec;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Spec of a table: its names, columns, keys, indexes and trigger option. Columns are held as
 * dictionary item names or as <code>DDInfo</code> objects.
 */
public class TableInfo implements Serializable
{
    private String mTableName;
    private String mTableSQLName;
    /**
     * Prefix joined to a logical column name to give the physical column name; empty when the
     * columns carry their full names.
     */
    private String mTableSQLPrefix = "";
    private String mDescription;
    private Vector mColumns;
    /**
     * Kept as the given int, without validation.
     */
    private int mTriggerOption;
    private Vector mExtraColumns;
    /**
     * Keys, secondary columns and index infos start empty, so their getters return an empty
     * collection until a setter replaces them.
     */
    private Vector mPrimaryKeys = new Vector();
    private Vector mSecColumns = new Vector();
    /** Index number (Integer) to the Vector of the index's column names. */
    private Hashtable mIndexInfos = new Hashtable();

    /**
     * Primary keys, secondary columns and index infos are not constructor arguments. They are set
     * afterwards through the setters.
     */
    public TableInfo(String tableName, String tableSQLName, String description, Vector columns,
                     int triggerOption, Vector extraColumns)
    {
        mTableName = tableName;
        mTableSQLName = tableSQLName;
        mDescription = description;
        mColumns = columns;
        mTriggerOption = triggerOption;
        mExtraColumns = extraColumns;
    }

    public String getTableName()
    {
        return mTableName;
    }

    public String getTableSQLName()
    {
        return mTableSQLName;
    }

    public String getTableSQLPrefix()
    {
        return mTableSQLPrefix;
    }

    public Vector getColumns()
    {
        return mColumns;
    }

    public int getTriggerOption()
    {
        return mTriggerOption;
    }

    /**
     * Returns the stored Vector itself, so editing it edits the spec.
     */
    public Vector getPrimaryKeys()
    {
        return mPrimaryKeys;
    }

    /**
     * Stores the given Vector as is, without copying it.
     */
    public void setPrimaryKeys(Vector primaryKeys)
    {
        mPrimaryKeys = primaryKeys;
    }

    public Vector getSecColumns()
    {
        return mSecColumns;
    }

    public void setSecColumns(Vector secColumns)
    {
        mSecColumns = secColumns;
    }

    public Hashtable getIndexInfos()
    {
        return mIndexInfos;
    }

    public void setIndexInfos(Hashtable indexInfos)
    {
        mIndexInfos = indexInfos;
    }

    public String toString()
    {
        return mTableName;
    }
}
