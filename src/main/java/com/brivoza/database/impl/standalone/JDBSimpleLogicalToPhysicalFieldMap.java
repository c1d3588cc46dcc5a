/*
 * Wraps a field map so that every value read through it is converted from logical to physical
 * format by the DataFormatter before it is returned. The getString overloads go through the
 * matching getValue, so they also see converted values, and they render a BigDecimal with
 * tagMathNumeric rather than toString. When a table name array is supplied, each conversion is
 * told which table and column the value belongs to. With a null array, both of those are passed as
 * null.
 */
package com.brivoza.database.impl.standalone;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.impl.formatter.DataFormatter;
import com.brivoza.database.impl.resultset.JDBFieldMapDelegate;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.math.BigDecimal;

class JDBSimpleLogicalToPhysicalFieldMap extends JDBFieldMapDelegate implements JDBFieldMap
{
	private DataFormatter mDataFormatter;
	/**
	 * Null means no table context. One entry names the table for every column. More than one entry
	 * makes each column's table come from that field's own database object.
	 */
	private String[] mTableNameArray;

	JDBSimpleLogicalToPhysicalFieldMap(JDBFieldMap fieldMap, DatabaseDataSource dataSource, DataFormatter dataFormatter, String[] tableNameArray)
	{
		super(fieldMap);
		
		mDataFormatter = dataFormatter;
		mTableNameArray = tableNameArray;
	}

	@Override
	public String getString(int column) throws JDBException
	{
		// This calls the overridden getValue, so the string reflects the converted value rather
		// than the raw one. A null value stays null.
		Object obj = getValue(column);
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal)obj;
			// BigDecimal gets special rendering through tagMathNumeric. Every other type falls
			// back to toString.
			return tagMathNumeric.bigDecimalToString(bd);
		}
		else
		{
			return obj.toString();
		}

	}
	
	@Override
	public String getString(JDBField field) throws JDBException
	{
		Object obj = getValue(field);
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal)obj;
			return tagMathNumeric.bigDecimalToString(bd);
		}
		else
		{
			return obj.toString();
		}
	}
	
	@Override
	public String getString(String label) throws JDBException
	{
		Object obj = getValue(label);
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal)obj;
			return tagMathNumeric.bigDecimalToString(bd);
		}
		else
		{
			return obj.toString();
		}
	}
	
	/**
	 * @see com.brivoza.database.base.JDBFieldMap#getValue(int)
	 */
	public Object getValue(int column) throws JDBException
	{
		// With the array {"A"}, column 3 is converted with table A and the field name from the
		// metadata. With {"A","B"}, the table is instead the name of column 3's own database
		// object.
		return mDataFormatter.convertFromLogicalToPhysicalFormat(
			super.getValue(column),
			(mTableNameArray == null ? null : (mTableNameArray.length == 1 ? mTableNameArray[0] : super.getFieldMetaData().getField(column).getDatabaseObject().getName())),
			(mTableNameArray == null ? null : super.getFieldMetaData().getField(column).getField()));
	}
	/**
	 * @see com.brivoza.database.base.JDBFieldMap#getValue(JDBField field)
	 */
	public Object getValue(JDBField field) throws JDBException
	{
		return mDataFormatter.convertFromLogicalToPhysicalFormat(
			super.getValue(field), 
			(mTableNameArray == null ? null : (mTableNameArray.length == 1 ? mTableNameArray[0] : field.getDatabaseObject().getName())),
			(mTableNameArray == null ? null : field.getField()));
	}
	@Override
	public Object getValue(String label) throws JDBException
	{
		// This label overload always takes the first array entry as the table, even when the array
		// holds several, and uses the label itself as the column name.
		return mDataFormatter.convertFromLogicalToPhysicalFormat(
			super.getValue(label), 
			(mTableNameArray == null ? null : mTableNameArray[0]),
			(mTableNameArray == null ? null : label));
	}
}
