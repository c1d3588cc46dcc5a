/*
 * Wraps a result set so that rows come back in logical format and updates go back in physical
 * format. Each fetch method wraps what the delegate returns in JDBSimplePhysicalToLogicalFieldMap,
 * and all of them share one DataFormatter. updateCurrent wraps the caller's map in
 * JDBSimpleLogicalToPhysicalFieldMap, so the delegate reads converted values. A null single-row
 * result is passed through as null, and an array result keeps the delegate's length.
 */
package com.brivoza.database.impl.standalone;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.formatter.DataFormatter;
import com.brivoza.database.impl.resultset.JDBResultSetDelegate;
import com.brivoza.services.objectlookup.DatabaseDataSource;

class JDBSimplePhysicalToLogicalResultSet extends JDBResultSetDelegate implements JDBResultSet
{
	private DataFormatter mDataFormatter;
	/**
	 * Used only when building the logical-to-physical map in updateCurrent.
	 */
	private DatabaseDataSource mDataSource;
	
	JDBSimplePhysicalToLogicalResultSet(JDBResultSet resultSet, DataFormatter dataFormatter, DatabaseDataSource dataSource) throws JDBException
	{
		super(resultSet);
		
		mDataFormatter = dataFormatter;
		mDataSource = dataSource;
	}

	/**
	 * @see com.brivoza.database.base.JDBResultSet#fetchNext()
	 */
	public JDBFieldMap fetchNext() throws JDBException
	{
		JDBFieldMap fieldMap = super.fetchNext();
		
		// A null result is returned unwrapped, so callers can still detect that no row came back.
		if (fieldMap != null)
		{
			return new JDBSimplePhysicalToLogicalFieldMap(fieldMap, mDataFormatter);

		}
		else
		{
			return null;
		}
	}
	
	/**
	 * @see com.brivoza.database.base.JDBResultSet#fetchNext(int)
	 */
	public JDBFieldMap[] fetchNext(int numrows) throws JDBException
	{
		JDBFieldMap[] superArray = super.fetchNext(numrows);
		// The array is sized from what the delegate returned, not from numrows, and every entry is
		// wrapped.
		JDBFieldMap[] fieldMapArray = new JDBFieldMap[superArray.length];
		
		for (int i = 0; i < fieldMapArray.length; i++)
		{
			fieldMapArray[i] = new JDBSimplePhysicalToLogicalFieldMap(superArray[i], mDataFormatter);
		}
		
		return fieldMapArray;
	}
	
	/**
	 * @see com.brivoza.database.base.JDBResultSet#fetchAbsolute(int)
	 */
	public JDBFieldMap fetchAbsolute(int record_number) throws JDBException
	{
		JDBFieldMap fieldMap = super.fetchAbsolute(record_number);
		if (fieldMap != null)
		{
			return new JDBSimplePhysicalToLogicalFieldMap(fieldMap, mDataFormatter);
		}
		else
		{
			return null;
		}
	}

	/**
	 * @see com.brivoza.database.base.JDBResultSet#fetchAbsolute(int,int)
	 */
	public JDBFieldMap[] fetchAbsolute(int record_number, int numrows)
	throws JDBException
	{
		JDBFieldMap[] superArray = super.fetchAbsolute(record_number, numrows);
		// The array is sized from the delegate's result, the same as in fetchNext(int).
		JDBFieldMap[] fieldMapArray = new JDBFieldMap[superArray.length];
		
		for (int i = 0; i < fieldMapArray.length; i++)
		{
			fieldMapArray[i] = new JDBSimplePhysicalToLogicalFieldMap(superArray[i], mDataFormatter);
		}
		
		return fieldMapArray;
	}

	/**
	 * @see com.brivoza.database.base.JDBResultSet#updateCurrent(JDBFieldMap)
	 */
	public void updateCurrent(JDBFieldMap fieldmap) throws JDBException
	{
		// A null table name array is passed, so the conversion on the way back receives no table
		// or column names.
		super.updateCurrent(new JDBSimpleLogicalToPhysicalFieldMap(fieldmap, mDataSource, mDataFormatter, null));
	}
}
