package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * One join condition of a business view: two columns, a comparison code (0 =, 1 &lt;, 2 &gt;,
 * 3 &lt;=, 4 &gt;=) and a join type code (0 simple, 1 left outer, 2 right outer, 3 full,
 * 4 standard left outer).
 */
public class JoinItem implements Serializable
{
    private DBRef mLeft;
    private DBRef mRight;
    /**
     * The codes are listed in the class comment. Stored as a byte, so only values from -128 to 127
     * fit.
     */
    private byte mOperator;
    private byte mJoinType;

    /**
     * The values are stored without checking that they are among the listed codes.
     */
    public JoinItem(DBRef left, DBRef right, byte operator, byte joinType)
    {
        mLeft = left;
        mRight = right;
        mOperator = operator;
        mJoinType = joinType;
    }

    public DBRef getLeft()
    {
        return mLeft;
    }

    public DBRef getRight()
    {
        return mRight;
    }

    public byte getOperator()
    {
        return mOperator;
    }

    public byte getJoinType()
    {
        return mJoinType;
    }
}
