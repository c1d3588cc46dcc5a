package com.brivoza.base.spec;

import java.io.Serializable;
import java.util.Vector;

/**
 * Spec of a business view: its columns (<code>DBRef</code>), the names of its tables in order
 * and the join between them.
 */
public class BusViewInfo implements Serializable
{
    private String mIDBob;
    private Vector mColumns;
    private String mDescription;
    private JoinInfo mJoinInfo;
    /**
     * The constructor does not set this. It stays null until setTables is called.
     */
    private Vector mTables;

    public BusViewInfo(String idBob, Vector columns, String description, JoinInfo joinInfo)
    {
        mIDBob = idBob;
        // The Vector is kept, not copied, so later changes made by the caller show here.
        mColumns = columns;
        mDescription = description;
        mJoinInfo = joinInfo;
    }

    /**
     * Returns the business view name.
     */
    public Object getIDBob()
    {
        return mIDBob;
    }

    public Vector getColumns()
    {
        return mColumns;
    }

    public JoinInfo getJoinInfo()
    {
        return mJoinInfo;
    }

    public Vector getTables()
    {
        return mTables;
    }

    public void setTables(Vector tables)
    {
        mTables = tables;
    }
}
