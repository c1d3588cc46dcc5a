package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.sql.Connection;

/**
 * Interface for physical data access.
 * 
 */
public interface JDBPhysicalAccess extends JDBCondensedAccess
{
	/**
	 * Obtain the <code>DatabaseDataSource</code> used to connect to the 
	 * physical database.
	 * 
	 * @return the <code>DatabaseDataSource</code> used to connect to the 
	 * physical database.
	 */
	public DatabaseDataSource getDataSource();
	
	/**
	 * Sets the physical data source to be used for connection.
	 * 
	 * @param dataSource The new source of the database used by this class.
	 */
	public void setDataSource(DatabaseDataSource dataSource);

	/**
	 * Obtain the connection to physical database used by this class.
	 * 
	 *  @return <code>Connection</code> to physical database used by this class.
	 */
	public Connection getConnection();

	/**
	 * Sets the logging for this object.
	 * 
	 * @param operationLog The new logging object used by this class.
	 * 
	 * @throws JDBException if there is trouble setting the operation logger.
	 */
	public void setOperationLog(JDBOperationLog operationLog) throws JDBException;
}
