package com.brivoza.base.spec;

import java.io.Serializable;
import java.util.Vector;

/**
 * The join conditions of a business view, as a Vector of <code>JoinItem</code>.
 */
public class JoinInfo implements Serializable
{
    private int mKind;
    private Vector mJoinItems;

    public JoinInfo(int kind, Vector joinItems)
    {
        mKind = kind;
        mJoinItems = joinItems;
    }

    /**
     * Returns the stored Vector itself, not a copy.
     */
    public Vector getJoinItems()
    {
        return mJoinItems;
    }
}
