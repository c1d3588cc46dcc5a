package com.brivoza.database.impl.condensed;

import com.brivoza.base.util.ChainLink;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.system.security.SecurityToken;

/**
 * Unified service API to a specific data source.
 */
public interface JDBCondensedAccess extends ChainLink
{
	
	/**
	 * Obtains the handle that identifies this object.
	 * 
	 * @return handle that identifies this object.
	 */
	JDBCondensedAccessHandle getHandle();
	
	/**
	 * Completes processing of request and releases the underlying resources.
	 *
	 * @throws JDBException if closing fails.
	 */
	public void close() throws JDBException;
	
	/**
	 * Counts records matching specified selection criteria.
	 *
	 * @param queryParams information needed for SQL database access.
	 *
	 * @return number of records in the table that match the specified criteria.
	 *
	 * @throws JDBException because of unrecoverable SQL error or a missing or
	 * incorrect data container.
	 */
	public long count(JDBSelectParameters queryParams) throws JDBException;

	/**
	 * Deletes records from a table.
	 *
	 * @param queryParams information needed for SQL database access.
	 *
	 * @return count of records deleted.
	 *
	 * @throws JDBException because of unrecoverable SQL error or a missing or
	 * incorrect data container.
	 */
	public long delete(JDBDeleteParameters queryParams) throws JDBException;

	/**
	 * Inserts records into a table.
	 *
	 * @param queryParams information needed for SQL database access.
	 *
	 * @return result of the insert.
	 *
	 * @throws JDBException because of unrecoverable SQL error or a missing or
	 * incorrect data container.
	 */
	public long insert(JDBInsertParameters queryParams) throws JDBException;

	/**
	 * Selects records matching the specified parameters.
	 *
	 * @param queryParams information needed for SQL database access.
	 *
	 * @return result set of the selected records.
	 *
	 * @throws JDBException because of unrecoverable SQL error.
	 */
	public JDBResultSet select(JDBSelectParameters queryParams) throws JDBException;

	/**
	 * Updates records in a table.
	 *
	 * @param queryParams information needed for SQL database access.
	 *
	 * @return count of records updated.
	 *
	 * @throws JDBException because of unrecoverable SQL error or a missing or
	 * incorrect data container.
	 */
	public long update(JDBUpdateParameters queryParams) throws JDBException;
	
	/**
	 * Returns index information for table underlying specified 
	 * <code>JDBDatabaseObject</code>.
	 * 
	 * @param databaseObject database object for logical table and 
	 * account information.
	 * 
	 * @return index information for table.
	 * 
	 * @throws JDBException if there is an error obtaining the index information.
	 */
	public JDBIndexMap getIndexInfo(final JDBDatabaseObject databaseObject) throws JDBException;
	
	/**
	 * Returns index information for table underlying specified 
	 * <code>JDBDatabaseObject</code>.
	 * 
	 * @param databaseObject database object for logical table and 
	 * account information.
	 * @param logCompileError whether to log an error when there is a 
	 * compile error on the associated JDBIndexMetaData object. 
	 * 
	 * @return index information for table.
	 * 
	 * @throws JDBException if there is an error obtaining the index information.
	 */
	public JDBIndexMap getIndexInfo(final JDBDatabaseObject databaseObject, boolean logCompileError) throws JDBException;
	
	/**
	 * Checks for the existence of the table denoted by the passed 
	 * <code>JDBDatabaseObject</code>.
	 *
	 * @param databaseObject database object with user name and table name.
	 * 
	 * @return <code>true</code> if that table exists, <code>false</code> otherwise.
	 * 
	 * @throws JDBException if there is an error obtaining metadata about the table.
	 */
	public boolean doesTableExist(final JDBDatabaseObject databaseObject) throws JDBException;
	
	/**
	 * Obtains the transaction begun on this data source.
	 *
	 * @return transaction of this data source.
	 * 
	 * @throws JDBException if no transaction is available.
	 */
	public JDBTransaction getTransaction() throws JDBException;
	
	/**
	 * Gets the security token, if one exists for this object.
	 * 
	 * @return security token; <code>null</code> if there is none.
	 * 
	 * @exception JDBException if this object has been closed.
	 */
	public SecurityToken getToken() throws JDBException;
}
