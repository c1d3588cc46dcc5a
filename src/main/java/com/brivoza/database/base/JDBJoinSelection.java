/*
 * Holds one join condition between two fields and an operator, all required to be non-null. invert
 * builds the mirrored condition with the sides swapped, so it can be read from the other table's
 * side.
 */
package com.brivoza.database.base;

/**
 * JDBJoinSelection wraps one condition of a JOIN: it compares two
 * JDBFields using a comparison operator.
 */

public class JDBJoinSelection
{
	private JDBField mField;
	private JDBComparisonOp mOp;
	private JDBField mRhsField;
	
	public JDBJoinSelection(JDBField field, JDBComparisonOp op, JDBField rhsField)
	{
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}

		if (rhsField == null)
		{
			throw new NullPointerException("rhsField");
		}
		
		mField = field;
		mOp = op;
		mRhsField = rhsField;
	}
	
	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof JDBJoinSelection))
			return false;

		JDBJoinSelection that = (JDBJoinSelection) other;
		// The operator is compared by reference; the two fields are compared with equals.
		return that.mField.equals(this.mField)
			&& that.mOp == this.mOp
			&& that.mRhsField.equals(this.mRhsField);
	}
	
	public JDBField getField()
	{
		return mField;
	}
	
	public JDBComparisonOp getOperator()
	{
		return mOp;
	}
	
	public JDBField getRHSField()
	{
		return mRhsField;
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 37 * hash + mField.hashCode();
		hash = 37 * hash + mOp.hashCode();
		hash = 37 * hash + mRhsField.hashCode();
		return hash;
	}
	
	/**
	 * Create the inverted selection: e.g
	 * <pre>a &lt; b</pre>
	 * becomes
	 * <pre>b &gt; a</pre>
	 */
	public JDBJoinSelection invert()
	{
		// The first if chain handles LT and GT and the second handles LE and GE, so at most one of
		// them changes the operator. Any other operator is kept, so a = b becomes b = a and a < b
		// becomes b > a.
		JDBComparisonOp newOp = mOp;
		if (mOp == JDBComparisonOp.LT)
		{
			newOp = JDBComparisonOp.GT;
		}
		else if (mOp == JDBComparisonOp.GT)
		{
			newOp = JDBComparisonOp.LT;
		}
		if (mOp == JDBComparisonOp.LE)
		{
			newOp = JDBComparisonOp.GE;
		}
		else if (mOp == JDBComparisonOp.GE)
		{
			newOp = JDBComparisonOp.LE;
		}
		// The fields are swapped while the operator is mirrored, so the new instance states the
		// same condition from the other side.
		return new JDBJoinSelection(mRhsField, newOp, mField);
	}
	
	public String toString()
	{
		StringBuffer clause = new StringBuffer();
		clause.append(mField);
		clause.append(' ');
		clause.append(mOp);
		clause.append(' ');
		clause.append(mRhsField);
		return clause.toString();
	}
}
