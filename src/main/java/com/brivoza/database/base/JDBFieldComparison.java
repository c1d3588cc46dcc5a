/*
 * Holds one WHERE-style condition that compares a JDBField to either a literal value or another
 * field, together with a flag that tells the two cases apart. The String-field constructors build
 * the JDBField with JDBField.newField and delegate to the JDBField constructors. Those
 * constructors check their arguments before storing anything. The stored field, operator,
 * right-hand element and flag are all used by equals and hashCode, so two comparisons are equal
 * only when all four match.
 */
package com.brivoza.database.base;

/**
 * JDBFieldComparison allows the comparison of a left-hand side field (LHS)
 * to a right-hand side object (RHS).
 * <p>
 * <b>RHS is a literal</b>. The RHS element of a comparison can be any object.
 * <p>
 * <b>RHS is another field</b>. Pass a JDBField as the RHS element, or pass
 * <code>false</code> for <code>rhsIsLiteral</code>, to compare against a
 * field instead of a literal value.
 */

public class JDBFieldComparison implements JDBFieldSelection
{
	private JDBField mField;
	private JDBComparisonOp mOp;
	private Object mRhsElement;
	/**
	 * Set to true by every literal constructor and to false by the JDBField right-hand
	 * constructor; only the four-argument constructors let the caller choose.
	 */
	private boolean mRhsIsLiteral;

	public JDBFieldComparison(String field, JDBComparisonOp op, Object rhsElement)
		throws JDBException
	{
		// The right-hand value is typed Object here, so this resolves to the literal constructor
		// even when a JDBField is passed, and the flag stays true.
		this(JDBField.newField(field), op, rhsElement);
	}

	public JDBFieldComparison(
		String field,
		JDBComparisonOp op,
		Object rhsElement,
		boolean rhsIsLiteral)
		throws JDBException
	{
		this(JDBField.newField(field), op, rhsElement, rhsIsLiteral);
	}
	
	public JDBFieldComparison(String field, JDBComparisonOp op, int rhsElement)
		throws JDBException
	{
		// Delegates to the int overload that boxes the value, so toString later prints it without
		// quotes.
		this(JDBField.newField(field), op, rhsElement);
	}
	
	public JDBFieldComparison(String field, JDBComparisonOp op, double rhsElement)
		throws JDBException
	{
		this(JDBField.newField(field), op, rhsElement);
	}

	/**
	 * Basic comparison
	 */
	public JDBFieldComparison(JDBField field, JDBComparisonOp op, Object rhsElement)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}

		// All checks run before any field is assigned, so a rejected argument produces no partly
		// filled instance.
		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBFieldComparison");
		}

		mField = field;
		mOp = op;
		mRhsElement = rhsElement;
		// The right-hand element may be null; equals and hashCode both handle that case.
		mRhsIsLiteral = true;
	}

	/**
	 * Set rhsIsLiteral to false if string 'rhsElement' is like "table0.field1"
	 */
	public JDBFieldComparison(
		JDBField field,
		JDBComparisonOp op,
		Object rhsElement,
		boolean rhsIsLiteral)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}

		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBFieldComparison");
		}

		mField = field;
		mOp = op;
		mRhsElement = rhsElement;
		// With false, a right-hand value such as the string "table0.field1" is stored unchanged
		// and only the flag marks it as a field reference.
		mRhsIsLiteral = rhsIsLiteral;
	}

	/**
	 * RHS is another field...
	 */
	public JDBFieldComparison(
		JDBField field,
		JDBComparisonOp op,
		JDBField rhsField)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}

		// Unlike a literal, a right-hand field may not be null, and it must pass the same function
		// check as the left side.
		if (rhsField == null)
		{
			throw new NullPointerException("rhsField");
		}

		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBFieldComparison");
		}

		if (rhsField.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in rhsField of JDBFieldComparison");
		}

		mField = field;
		mOp = op;
		mRhsElement = rhsField;
		mRhsIsLiteral = false;
	}

	
	public JDBFieldComparison(JDBField field, JDBComparisonOp op, int rhsElement)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}
		
		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBFieldComparison");
		}

		mField = field;
		mOp = op;
		// Boxing makes the value a Number, which toString prints bare; for example 5 appears as 5,
		// not '5'.
		mRhsElement = new Integer(rhsElement);
		mRhsIsLiteral = true;
	}

		
	public JDBFieldComparison(JDBField field, JDBComparisonOp op, double rhsElement)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}
		
		if (field.isBadFunctionUsage())
		{
			throw new IllegalArgumentException(
				"JDBFieldFunction is not allowed in JDBFields of JDBFieldComparison");
		}

		mField = field;
		mOp = op;
		mRhsElement = new Double(rhsElement);
		mRhsIsLiteral = true;
	}
	
	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof JDBFieldComparison))
			return false;

		JDBFieldComparison that = (JDBFieldComparison) other;
		// The operator is compared by reference. The right-hand elements go through
		// nullSensitiveCompare, so two comparisons that both have a null right side are equal.
		return that.mField.equals(this.mField)
			&& that.mOp == this.mOp
			&& nullSensitiveCompare(that.mRhsElement, this.mRhsElement)
			&& that.mRhsIsLiteral == this.mRhsIsLiteral;
	}

	public JDBField getField()
	{
		return mField;
	}

	public JDBComparisonOp getOperator()
	{
		return mOp;
	}

	public Object getRHSElement()
	{
		return mRhsElement;
	}

	public int hashCode()
	{
		// Uses the same four parts as equals. A null right side adds nothing, and the literal flag
		// adds 0 or 1 after the multiply. As a result, the same element held as a literal and as a
		// field reference usually gets a different hash.
		int hash = 17;
		hash = 37 * hash + mField.hashCode();
		hash = 37 * hash + mOp.hashCode();

		if (mRhsElement != null)
		{
			hash = 37 * hash + mRhsElement.hashCode();
		}

		if (mRhsIsLiteral)
		{
			hash = 37 * hash;
		}
		else
		{
			hash = 37 * hash + 1;
		}

		return hash;
	}

	private boolean nullSensitiveCompare(Object that, Object other)
	{
		// Two nulls count as equal; a null and a non-null never do.
		if (that == null)
		{
			return other == null;
		}

		if (other == null)
		{
			return false;
		}

		return that.equals(other);
	}

	public boolean rhsIsLiteral()
	{
		return mRhsIsLiteral;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(mField);
		buf.append(' ');
		buf.append(mOp);
		buf.append(' ');

		// Anything that is not a Number is quoted, including a JDBField or null. For example, the
		// string abc gives 'abc' and null gives 'null'.
		boolean isString = (!(mRhsElement instanceof Number));
		if (isString)
		{
			buf.append('\'');
		}
		buf.append(mRhsElement);
		if (isString)
		{
			buf.append('\'');
		}
		return buf.toString();
	}
}
