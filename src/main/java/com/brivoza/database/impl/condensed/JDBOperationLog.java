package com.brivoza.database.impl.condensed;

import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * A log for database operations.
 * 
 */
public interface JDBOperationLog
{
	/**
	 * Logs operation record.
	 * 
	 * @param dataSource to which this record applies.
	 * @param record to be written.
	 */
	public void log(DatabaseDataSource dataSource, String record);
}
