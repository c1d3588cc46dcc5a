/*
 * Builds a JOIN tree: each node joins either a base table or a nested JDBJoin on the left to one
 * table on the right. It carries a join type and one or more join conditions. Constructors set
 * exactly one of mTable and mJoin, which getTable, getJoin, equals, hashCode, toString and
 * participant collection all depend on. getParticipants flattens the tree left to right and caches
 * the result on first use.
 */
package com.brivoza.database.base;

import com.brivoza.base.util.CachedArrayList;

import java.util.Arrays;
import java.util.List;

/**
 * The JDBJoin object is used to construct an SQL JOIN clause, either
 * between two tables or between a nested join and a table. Join types
 * are given by JDBJoinType:
 * <UL>
 * 	<LI>SIMPLE_JOIN</LI>
 *  <LI>LEFT_OUTER_JOIN</LI>
 *  <LI>RIGHT_OUTER_JOIN</LI>
 *  <LI>FULL_JOIN</LI>
 *  <LI>STANDARD_LEFT_OUTER_JOIN</LI>
 * </UL>
 */

public class JDBJoin
{
	/**
	 * Non-null only for a depth-one join; it is null whenever mJoin is set.
	 */
	private JDBTable mTable;
	private JDBJoin mJoin;
	private JDBTable mRhsTable;
	private JDBJoinType mJoinType;
	private JDBJoinSelection[] mJoinSelections;
	
	// Used for multiple calls to getParticipants
	private JDBTable[] mParticipants;

	/**
	 * Single JDBJoinSelection convenience constructor
	 */
	public JDBJoin(JDBTable table, JDBTable rhsTable, JDBJoinType joinType,
			JDBJoinSelection joinSelection)
	{
		// Wraps the single condition in an array; a null condition is then rejected by
		// validateJoinSelections.
		this(table, rhsTable, joinType, new JDBJoinSelection[] { joinSelection });
	}
	
	public JDBJoin(JDBTable table, JDBTable rhsTable, JDBJoinType joinType,
			JDBJoinSelection[] joinSelections)
	{
		// Both left sides start null so that exactly one is filled in below.
		mTable = null;
		mJoin = null;
		mParticipants = null;

		if (table == null)
		{
			throw new NullPointerException("table");
		}

		if (rhsTable == null)
		{
			throw new NullPointerException("rhsTable");
		}

		if (joinType == null)
		{
			throw new NullPointerException("joinType");
		}

		// The conditions are checked before any field is assigned.
		validateJoinSelections(joinSelections);
		
		mTable = table;
		mRhsTable = rhsTable;
		mJoinType = joinType;
		mJoinSelections = joinSelections;
	}
	
	/**
	 * Single JDBJoinSelection convenience constructor
	 */
	public JDBJoin(JDBJoin join, JDBTable rhsTable, JDBJoinType joinType,
			JDBJoinSelection joinSelection)
	{
		this(join, rhsTable, joinType, new JDBJoinSelection[] { joinSelection });
	}
	
	public JDBJoin(JDBJoin join, JDBTable rhsTable, JDBJoinType joinType,
			JDBJoinSelection[] joinSelections)
	{
		mTable = null;
		mJoin = null;
		mParticipants = null;

		if (join == null)
		{
			throw new NullPointerException("join");
		}

		if (rhsTable == null)
		{
			throw new NullPointerException("rhsTable");
		}

		if (joinType == null)
		{
			throw new NullPointerException("joinType");
		}

		validateJoinSelections(joinSelections);
		
		mJoin = join;
		mRhsTable = rhsTable;
		mJoinType = joinType;
		mJoinSelections = joinSelections;
	}

	/**
	 * Rejects a null array, an empty array, or any null element; the message names the position of
	 * the null element.
	 */
	private void validateJoinSelections(JDBJoinSelection[] joinSelections)
	{
		if (joinSelections == null)
		{
			throw new NullPointerException("joinSelections");
		}
		if (joinSelections.length == 0)
		{
			throw new IllegalArgumentException("joinSelections");
		}
		for (int i = 0; i < joinSelections.length; i++)
		{
			if (joinSelections[i] == null)
			{
				throw new NullPointerException(
					"joinSelections[" + i + "]");
			}
		}
	}
	
	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof JDBJoin))
			return false;

		JDBJoin that = (JDBJoin) other;
		// The conditions are compared element by element with JDBJoinSelection.equals, so the same
		// conditions in a different order are not equal.
		return nullSensitiveCompare(this.mTable, that.mTable)
			&& nullSensitiveCompare(this.mJoin, that.mJoin)
			&& this.mRhsTable.equals(that.mRhsTable)
			&& this.mJoinType == that.mJoinType
			&& Arrays.equals(this.mJoinSelections, that.mJoinSelections);
	}

	private boolean nullSensitiveCompare(Object that, Object other)
	{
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
	
	/**
	 * Returns the left-hand side table for depth 1 joins. 
	 * Returns <code>null</code> if this represents a nested join.
	 */
	public JDBTable getTable()
	{
		return mTable;
	}

	/**
	 * Returns the left-hand side join for nested joins. 
	 * Returns <code>null</code> if this is not a nested join.
	 */
	public JDBJoin getJoin()
	{
		return mJoin;
	}

	public JDBJoinSelection[] getJoinSelections()
	{
		return mJoinSelections;
	}

	public JDBJoinType getJoinType()
	{
		return mJoinType;
	}

	/**
	 * The array is built once and returned directly on every call, so all callers share it.
	 */
	public JDBTable[] getParticipants()
	{
		if (null == mParticipants)
		{
			CachedArrayList arr = new CachedArrayList(JDBTable.class);
			recurseParticipants(this, arr);
			mParticipants = (JDBTable[])arr.getCachedArray();
		}
		return mParticipants;
	}
	
	/**
	 * Visits the left side depth-first, then adds the right table. For (A join B) join C, the
	 * inner call adds A and B, and the outer call adds C, giving A, B, C.
	 */
	private static void recurseParticipants(JDBJoin join, List stack)
	{
		if (join.mJoin != null)
		{
			recurseParticipants(join.mJoin, stack);
		}
		else
		{
			stack.add(join.mTable);
		}
		
		stack.add(join.mRhsTable);
	}
	
	public JDBTable getRHSTable()
	{
		return mRhsTable;
	}
	
	public int hashCode()
	{
		int hash = 17;
		// mJoin is non-null whenever mTable is null, because every constructor sets one of them.
		if (mTable != null)
		{
			hash = 37 * hash + mTable.hashCode();
		}
		else
		{
			hash = 37 * hash + mJoin.hashCode();
		}
		hash = 37 * hash + mRhsTable.hashCode();
		hash = 37 * hash + Arrays.hashCode(mJoinSelections);
		hash = 37 * hash + mJoinType.hashCode();
		return hash;
	}

	/**
	 * A nested join prints its own brackets, so (A join B) join C prints as <<A type B> type C>.
	 */
	public String toString() 
	{
		StringBuffer buf = new StringBuffer(30);
		buf.append('<');
		if (mTable != null)
		{
			buf.append(mTable);
		}
		else
		{
			buf.append(mJoin);
		}
		buf.append(' ');
		buf.append(mJoinType);
		buf.append(' ');
		buf.append(mRhsTable);
		buf.append('>');
		return buf.toString();
	}
}
