package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * JDBFieldFunction represents a function to be performed on a field
 * within a query. Functions that can be performed on fields are only
 * aggregation functions.  These are AVG, MIN, MAX, SUM and COUNT,
 * and the DISTINCT forms of COUNT, AVG and SUM.
 */

public final class JDBFieldFunction implements Serializable
{
	/**
	 * Registry filled by the constructor and used by readResolve; keys are the print names, e.g.
	 * "COUNT" and "COUNT_DISTINCT".
	 */
	private static Map sValues = new HashMap();

	private final boolean mIsDistinct;
	private final String mAsString;
	private final String mAsStringWithDistinct;
	
	/**
	 * Must stay below sValues so the map exists when these constants register themselves.
	 */
	public static final JDBFieldFunction MIN = new JDBFieldFunction("MIN", false);
	public static final JDBFieldFunction MAX = new JDBFieldFunction("MAX", false);
	public static final JDBFieldFunction COUNT =  new JDBFieldFunction("COUNT", false);
	public static final JDBFieldFunction AVG =  new JDBFieldFunction("AVG", false);
	public static final JDBFieldFunction SUM =  new JDBFieldFunction("SUM", false);

	public static final JDBFieldFunction COUNT_DISTINCT =  new JDBFieldFunction("COUNT", true);
	public static final JDBFieldFunction AVG_DISTINCT =  new JDBFieldFunction("AVG", true);
	public static final JDBFieldFunction SUM_DISTINCT =  new JDBFieldFunction("SUM", true);
	

	private JDBFieldFunction(String printName, boolean isDistinct)
	{
		mIsDistinct = isDistinct;
		mAsString = printName;

		// The suffix keeps COUNT and COUNT_DISTINCT apart in sValues; toString gives "COUNT" for
		// both.
		if (isDistinct)
			mAsStringWithDistinct = printName + "_DISTINCT";
		else
			mAsStringWithDistinct = printName;
		
		sValues.put(mAsStringWithDistinct, this);
	}

	public String toString()
	{
		return mAsString;
	}

	public String getPrintName()
	{
		return mAsStringWithDistinct;
	}
	
	public boolean isDistinct()
	{
		return mIsDistinct;
	}

	/**
	 * Replaces a deserialized copy with the shared constant so identity comparisons keep working.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		Object o = sValues.get(mAsStringWithDistinct);
		if ( null == o )
		{
			throw new InvalidClassException("JDBFieldFunction");
		}
		return o;
	}
}
