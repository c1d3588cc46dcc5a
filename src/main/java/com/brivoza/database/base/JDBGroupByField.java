/*
 * Holds a single field for a GROUP BY clause. The field is checked for null and rejected when
 * isBadFunctionUsage is true, and it also drives equals, hashCode and the text form.
 */
package com.brivoza.database.base;

/**
 * Expresses a GROUP BY on a single field.
 */

public class JDBGroupByField implements JDBGroupBy
{
	private JDBField mField;

	public JDBGroupByField(String field) throws JDBException
	{
		this(JDBField.newField(field));
	}

	public JDBGroupByField(JDBField field)
	{
		mField = null;

		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBGroupBy");
		}

		mField = field;
	}

	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof JDBGroupByField))
			return false;

		return ((JDBGroupByField) other).mField.equals(mField);
	}

	public JDBField getField()
	{
		return mField;
	}

	public int hashCode()
	{
		// 629 equals 37 × 17, so this matches the usual pattern 37 × (37 × 17 + field hash).
		return 37 * (629 + mField.hashCode());
	}

	public String toString()
	{
		return mField.toString();
	}
}
