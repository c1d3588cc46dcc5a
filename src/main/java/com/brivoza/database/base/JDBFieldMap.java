package com.brivoza.database.base;

/**
 * JDBFieldMap is the means by which you access a fetched record in a result set.
 */

public interface JDBFieldMap
{
	/**
	 * Index, name and JDBField give three ways to read the same column of the current record.
	 */
	public String getString(int index) throws JDBException;
	public String getString(String fieldName) throws JDBException;
	public String getString(JDBField field) throws JDBException;
	public Object getValue(int index) throws JDBException;
	public Object getValue(String fieldName) throws JDBException;
	public Object getValue(JDBField field) throws JDBException;
	public JDBFieldMetaData getFieldMetaData() throws JDBException;
}
