package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * A column of a business view: a dictionary item qualified by the table or view that owns it.
 */
public class DBRef implements Serializable
{
    private String mDict;
    private String mTable;

    public DBRef(String dict, String table)
    {
        mDict = dict;
        mTable = table;
    }

    public Object getDict()
    {
        return mDict;
    }

    public String getTable()
    {
        return mTable;
    }

    /**
     * Joins table and dict with a dot: table "T1" and dict "D1" give "T1.D1". A null part prints
     * as "null".
     */
    public String toString()
    {
        return mTable + "." + mDict;
    }
}
