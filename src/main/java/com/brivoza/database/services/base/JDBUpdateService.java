package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBException;

/**
 * Extends lookups with the ability to store items.
 */
public interface JDBUpdateService extends JDBLookupService
{
	/**
	 * Stores an already created item into the service's data store. This may cause any existing data to be replaced.
	 * 
	 * @param pServiceKey A service key.
	 * @param pDataItem A data item to put (i.e. store).
	 * @throws JDBException If there is a problem storing the data in the service.
	 */
	void put(JDBServiceKey pServiceKey, Object pDataItem) throws JDBException;
}
