package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Builds a new physical access for the given data source.
 * 
 */
public interface JDBPhysicalAccessFactory
{
	/**
	 * Builds a new physical access for the given data source.
	 * 
	 * @param handle control handle to which the new physical access should be linked with.
	 * @param dataSource data source for which the new physical access is
	 * to be created.
	 * @param defaultDBO default database object for the new physical access.
	 * @param transactionID transaction ID for the new physical access.
	 * 
	 * @return The newly created <code>JDBPhysicalAccess</code>.
	 * 
	 * @throws JDBException if anything goes wrong creating the physical access.
	 */
	public JDBPhysicalAccess newPhysicalAccess(
		  final JDBCondensedAccessHandle  handle,
		   final DatabaseDataSource    dataSource,
	             final JDBDatabaseObject defaultDBO,
				               final String    transactionID)
			throws JDBException;
	
	/**
	 * Builds a new physical access for the given data sources.
	 * 
	 * @param handle control handle to which the new physical access should be linked with.
	 * @param dataSources data sources for which the new physical access is to be
	 *        created.
	 * @param defaultDBO default database object for the new physical access.
	 * @param transactionID transaction ID for the new physical access.
	 * 
	 * @return the newly created <code>JDBPhysicalAccess</code>.
	 * 
	 * @throws JDBException if anything goes wrong creating the physical access.
	 */
	public JDBPhysicalAccess newPhysicalAccess(
		  final JDBCondensedAccessHandle  handle,
			 final DatabaseDataSource[] dataSources,
	            final JDBDatabaseObject defaultDBO,
				               final String transactionID)
			throws JDBException;
}
