/*
 * Holds a data dictionary item's spec as a mutable bean filled through setters: no constructor is
 * declared, so every field starts as null or 0 until set. The alias serves as the item's identity
 * and is what getAlias, getDDict and toString all return.
 */
package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * Spec of a data dictionary item: alias, type code, length, decimals, currency flag and default.
 */
public class DDInfo implements Serializable
{
    private String mAlias;
    private String mLongName;
    private int mType;
    private int mLength;
    private int mDecimals;
    /**
     * Kept separately from mDecimals; no setter checks one against the other or against mLength.
     */
    private int mDispDecimals;
    private int mCurrency;
    /**
     * Default value as text, whatever mType is; null until setDfltValue is called.
     */
    private String mDfltValue;

    public String getAlias()
    {
        return mAlias;
    }

    public void setAlias(String alias)
    {
        mAlias = alias;
    }

    public void setLongName(String longName)
    {
        mLongName = longName;
    }

    /**
     * Returns the dictionary item this spec describes; its text is the item name.
     */
    public Object getDDict()
    {
        return mAlias;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public int getLength()
    {
        return mLength;
    }

    public void setLength(int length)
    {
        mLength = length;
    }

    public int getDecimals()
    {
        return mDecimals;
    }

    public void setDecimals(int decimals)
    {
        mDecimals = decimals;
    }

    public int getDispDecimals()
    {
        return mDispDecimals;
    }

    public void setDispDecimals(int dispDecimals)
    {
        mDispDecimals = dispDecimals;
    }

    public int getCurrency()
    {
        return mCurrency;
    }

    public void setCurrency(int currency)
    {
        mCurrency = currency;
    }

    public String getDfltValue()
    {
        return mDfltValue;
    }

    public void setDfltValue(String dfltValue)
    {
        mDfltValue = dfltValue;
    }

    /**
     * Returns the alias, so a DDInfo prints as its item name, and null before setAlias is called.
     */
    public String toString()
    {
        return mAlias;
    }
}
