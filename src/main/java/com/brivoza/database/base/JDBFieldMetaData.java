/*
 * Declares metadata lookups over fetched fields: the field count, finding a field's index,
 * per-index field, type and length, and the underlying JDBC ResultSetMetaData.
 */
package com.brivoza.database.base;

import java.sql.ResultSetMetaData;

public interface JDBFieldMetaData
{
	public int getFieldCount() throws JDBException;
	public int findField(JDBField field) throws JDBException;
	public JDBField getField(int index) throws JDBException;
	public Class getFieldType(int index) throws JDBException;
	public int getFieldLength(int index) throws JDBException;
	public ResultSetMetaData getResultSetMetaData() throws JDBException;
}
