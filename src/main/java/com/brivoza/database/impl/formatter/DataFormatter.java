package com.brivoza.database.impl.formatter;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Interface for the data conversion from logical format to physical format
 * and vice-versa
 */
public interface DataFormatter 
{
	/**
	 * @param dataItem the item which has be converted
	 * @param dictSpec the data dictionary info DDInfo
	 * @param tableInfo the TableInfo for this table
	 * @param dsInfo the DatabaseDataSource
	 * @return The converted Object
	 * @exception Any Exception which could be encountered during the parse
	 */
	public Object convertFromPhysicalToLogicalFormat(Object dataItem, Object dictSpec, Object tableInfo,DatabaseDataSource dsInfo, JDBField field) 
		throws JDBException;
	/**
	 * @param dataItem the item which has be converted
	 * @param dictSpec the data dictionary info DDInfo
	 * @param tableInfo the TableInfo for this table
	 */
	public Object convertFromPhysicalToLogicalFormat(Object dataItem, Object dictSpec, Object tableInfo, JDBField field) 
		throws JDBException;
	/**
	* @param dataItem the item which has be converted
	 * @param dictSpec the data dictionary info DDInfo
	 * @param tableInfo the TableInfo for this table
	 * @param dsInfo the DatabaseDataSource
	 * @return The converted Object
	 * @exception Any Exception which could be encountered during the parse
	 */
	public Object convertFromLogicalToPhysicalFormat(Object dataItem, Object dictSpec, Object tableInfo,DatabaseDataSource dsInfo) 
		throws JDBException;

	/**
	* @param dataItem the item which has be converted
	 * @param dictSpec the data dictionary info DDInfo
	 * @param tableInfo the TableInfo for this table
	 * @return The converted Object
	 * @exception Any Exception which could be encountered during the parse
	 */
	public Object convertFromLogicalToPhysicalFormat(Object dataItem, Object dictSpec, Object tableInfo) 
		throws JDBException;

}
