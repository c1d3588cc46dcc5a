/*
 * Describes one table index: its name, whether it is unique, a type code, and its columns as
 * JDBSortFields in ordinal order. The constructor stores the first column, and addColumnInfo adds
 * the rest. isColumnsMatched checks a list of column names against that ordered list.
 */
package com.brivoza.database.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JDBIndexInfo implements Serializable
{
	private String mIndexName;
	private boolean mIsUnique;
	private short mType;
	private ArrayList mSortFieldList;

	public JDBIndexInfo(
		String indexName,
		boolean isUnique,
		short type,
		short field,
		JDBSortField sf)
		throws JDBException
	{
		mIndexName = indexName;
		mIsUnique = isUnique;
		mType = type;
		mSortFieldList = new ArrayList();
		// The first column is placed at its ordinal position as well, so a first position other
		// than 1 fails on the empty list.
		addColumnInfo(field, sf);
	}

	public void addColumnInfo(short ordinalPosition, JDBSortField sf)
		throws JDBException
	{
		// Ordinal positions start at 1. ArrayList.add requires index ≤ size, so columns must
		// arrive in order: with one column stored, position 2 works but position 3 throws
		// IndexOutOfBoundsException.
		mSortFieldList.add((ordinalPosition - 1), sf);
	}

	public boolean isColumnsMatched(String[] columnNames)
	{
		String columnName = null;
		boolean match = false;

		// A list of a different length never matches, even if it shares a prefix with the index
		// columns.
		if (columnNames.length == mSortFieldList.size())
		{
			match = true;
			for (int i = 0; i < columnNames.length; i++)
			{
				JDBSortField sf = (JDBSortField) mSortFieldList.get(i);
				columnName = sf.getField().getField();
				// Only the caller's names are uppercased. For example, "id" matches a stored "ID"
				// but not a stored "Id".
				if (!columnNames[i].toUpperCase().equals(columnName))
				{
					match = false;
					break;
				}
			}
		}
		return match;
	}

	public String getIndexName()
	{
		return mIndexName;
	}

	public boolean isUnique()
	{
		return mIsUnique;
	}

	public short getType()
	{
		return mType;
	}

	public List getJDBSortFieldList()
	{
		// Returns the internal list itself, so changes by the caller alter this index description.
		return mSortFieldList;
	}
}
