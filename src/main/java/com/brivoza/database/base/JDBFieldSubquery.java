/*
 * Holds a condition that compares a field with a subquery result through an operator, with an
 * optional test operator placed between them. Each constructor form delegates to the four-argument
 * JDBField constructor, which rejects a null field, operator or subquery but allows a null test.
 * The values are stored once and never reassigned, so toString can build its text on the first
 * call and reuse it afterwards. equals and hashCode use the same four parts.
 */
package com.brivoza.database.base;

/**
 * Expresses a subquery selection: a field is compared to the result of
 * a subquery, optionally qualified by a subquery test operator.
 */

public class JDBFieldSubquery implements JDBFieldSelection, JDBSubquerySelection
{
	private JDBField mField;
	private JDBComparisonOp mOp;
	private JDBSubqueryTestOp mTest;
	private JDBSubquery mSubquery;
	/**
	 * Caches the text from toString; it stays null until that method first runs.
	 */
	private String mAsString;

	public JDBFieldSubquery(String field, JDBComparisonOp op,
		JDBSubquery subquery) throws JDBException
	{
		this(JDBField.newField(field), op, null, subquery);
	}

	public JDBFieldSubquery(String field, JDBComparisonOp op,
			JDBSubqueryTestOp test, JDBSubquery subquery)
	throws JDBException
	{
		this(JDBField.newField(field), op, test, subquery);
	}
	
	public JDBFieldSubquery(JDBField field, JDBComparisonOp op,
			JDBSubquery subquery)
	{
		// A null test means the subquery is compared directly, with no test keyword.
		this(field, op, null, subquery);
	}

	public JDBFieldSubquery(JDBField field, JDBComparisonOp op,
			JDBSubqueryTestOp test, JDBSubquery subquery)
	{
		mAsString = null;
		
		if (field == null)
		{
			throw new NullPointerException("field");
		}

		if (op == null)
		{
			throw new NullPointerException("op");
		}

		if (subquery == null)
		{
			throw new NullPointerException("subquery");
		}

		mField = field;
		mOp = op;
		mTest = test;
		mSubquery = subquery;
	}

	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof JDBFieldSubquery))
			return false;

		JDBFieldSubquery that = (JDBFieldSubquery) other;
		// The operator and test are compared by reference, so a null test only matches another
		// null test.
		return that.mField.equals(mField) && that.mOp == mOp
			&& that.mTest == mTest && that.mSubquery.equals(mSubquery);
	}

	public JDBField getField()
	{
		return mField;
	}

	public JDBComparisonOp getOperator()
	{
		return mOp;
	}

	public JDBSubquery getSubquery()
	{
		return mSubquery;
	}

	public JDBSubqueryTestOp getTest()
	{
		return mTest;
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 37 * hash + mField.hashCode();
		hash = 37 * hash + mOp.hashCode();

		// A missing test adds nothing to the hash, in the same way it is skipped in equals.
		if (mTest != null)
		{
			hash = 37 * hash + mTest.hashCode();
		}

		hash = 37 * hash + mSubquery.hashCode();
		return hash;
	}

	public String toString()
	{
		if (null == mAsString)
		{
			StringBuffer buf = new StringBuffer(100);
			buf.append(mField);
			buf.append(' ');
			buf.append(mOp);
			buf.append(' ');

			if (mTest != null)
			{
				buf.append(mTest);
				buf.append(' ');
			}

			buf.append(mSubquery);
			// The cached text also reflects mSubquery's toString at the moment of the first call;
			// later calls reuse it without asking the subquery again.
			mAsString = buf.toString();
		}

		return mAsString;
	}
}
