package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JDBJoinType implements Serializable
{
	/**
	 * Registry keyed by display text for readResolve; the constants below must be declared after
	 * it.
	 */
	private static Map sValues = new HashMap();

	/**
	 * Simple join
	 */
	public static final JDBJoinType SIMPLE_JOIN = new JDBJoinType("Simple Join", false, false);
	
	/**
	 * Left table is driving table, right is outer
	 */
	public static final JDBJoinType LEFT_OUTER_JOIN = new JDBJoinType("Left Outer Join", true, true);
	
	/**
	 * Right table is driving table, left is outer
	 */
	public static final JDBJoinType RIGHT_OUTER_JOIN = new JDBJoinType("Right Outer Join", true, false);
	
	/**
	 * Both left and right are outer tables
	 */
	public static final JDBJoinType FULL_JOIN = new JDBJoinType("Full Join", true, false);

	/**
	 * Left table is driving table, right is outer
	 */
	public static final JDBJoinType STANDARD_LEFT_OUTER_JOIN = new JDBJoinType("Standard Left Outer Join", true, true);

	/**
	 * Declared after the constants, but they are final instance fields set in the constructor, so
	 * the static order does not affect them.
	 */
	private final String mAsString;
	private final boolean mOuterJoin;
	private final boolean mLeftOuterJoin;
	
	private JDBJoinType(String asString, boolean outerJoin, boolean leftOuterJoin)
	{
		mAsString = asString;
		mOuterJoin = outerJoin;
		mLeftOuterJoin = leftOuterJoin;
		sValues.put(asString, this);
	}

	/**
	 * STANDARD LEFT OUTER JOIN cannot be inverted; SIMPLE JOIN and
	 * FULL JOIN are their own inverse.
	 */
	public JDBJoinType getInverseType()
	{
		// Used when the two sides of a join are swapped; pair with JDBJoinSelection.invert.
		if (this == JDBJoinType.LEFT_OUTER_JOIN)
		{
			return JDBJoinType.RIGHT_OUTER_JOIN;
		}
		else if (this == JDBJoinType.RIGHT_OUTER_JOIN)
		{
			return JDBJoinType.LEFT_OUTER_JOIN;
		}
		else if (this == JDBJoinType.STANDARD_LEFT_OUTER_JOIN)
		{
			throw new IllegalArgumentException("STANDARD_LEFT_OUTER_JOIN");
		}
		else
		{
			return this;
		}
	}

	/**
	 * Returns true if this is any type of outer join
	 */
	public boolean isOuterJoin()
	{
		return mOuterJoin;
	}

	/**
	 * Returns true if this is one of the left outer join types
	 */
	public boolean isLeftOuterJoin()
	{
		return mLeftOuterJoin;
	}

	public String toString()
	{
		return mAsString;
	}

	/**
	 * Returns the shared constant so == comparisons, as in getInverseType, hold after
	 * deserialization.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		Object o = sValues.get(mAsString);
		if ( null == o )
		{
			throw new InvalidClassException("JDBJoinType");
		}
		return o;
	}
}
