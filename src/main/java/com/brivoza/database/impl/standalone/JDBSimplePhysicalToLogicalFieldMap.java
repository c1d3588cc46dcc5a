/*
 * Wraps a field map so that each value read through it is converted from physical to logical
 * format by the DataFormatter. The conversion receives no table, column or other context, because
 * all three trailing arguments are null. The getString overloads read through getValue, so their
 * strings are built from converted values, with a BigDecimal rendered by tagMathNumeric.
 */
package com.brivoza.database.impl.standalone;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.impl.formatter.DataFormatter;
import com.brivoza.database.impl.resultset.JDBFieldMapDelegate;

import java.math.BigDecimal;

class JDBSimplePhysicalToLogicalFieldMap extends JDBFieldMapDelegate implements JDBFieldMap
{
	private DataFormatter mDataFormatter;

	JDBSimplePhysicalToLogicalFieldMap(JDBFieldMap fieldMap, DataFormatter dataFormatter)
	{
		super(fieldMap);
		
		mDataFormatter = dataFormatter;
	}

	/**
	 * Method: getString
	 *
	 * @param column
	 *
	 * @throws JDBException
	 */
 	public String getString(int column) throws JDBException
	{
		// This calls this class's getValue rather than the delegate's, so the conversion happens
		// before the value is turned into a string. A null value stays null.
		Object obj = getValue(column);
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal)obj;
			// BigDecimal gets special rendering through tagMathNumeric. Every other type uses
			// toString.
			return tagMathNumeric.bigDecimalToString(bd);
		}
		else
		{
			return obj.toString();
		}

	}
	
	/**
	 * Method: getString
	 *
	 * @param field
	 *
	 * @throws JDBException
	 */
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
	
	/**
	 * Method: getString
	 *
	 * @param label
	 *
	 * @throws JDBException
	 */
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
	 * Method: getValue
	 *
	 * @param column
	 *
	 * @throws JDBException
	 */
 	public Object getValue(int column) throws JDBException
	{
		// The three nulls mean no table, column or other context is supplied. The
		// logical-to-physical map, by contrast, can pass a table and a column.
		return mDataFormatter.convertFromPhysicalToLogicalFormat(super.getValue(column), null, null, null);
	}
	
	/**
	 * Method: getValue
	 *
	 * @param field
	 *
	 * @throws JDBException
	 */
	public Object getValue(JDBField field) throws JDBException
	{
		return mDataFormatter.convertFromPhysicalToLogicalFormat(super.getValue(field), null, null, null);
	}
	
	
	/**
	 * Method: getValue
	 *
	 * @param label
	 *
	 * @throws JDBException
	 */
	public Object getValue(String label) throws JDBException
	{
		return mDataFormatter.convertFromPhysicalToLogicalFormat(super.getValue(label), null, null, null);
	}
}
