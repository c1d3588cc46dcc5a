package com.brivoza.services.objectlookup;

import com.brivoza.services.Service;

/**
 * Finds the data sources that objects are mapped to.
 *
 */
public interface ObjectLookupService extends Service
{
	/**
	 * @param objectName The name of the object, e.g. a table name.
	 * @param objectType The type of the object.
	 * 
	 * @return The database data source the object is mapped to.
	 * 
	 * @throws DataSourceNotFoundException No data source is mapped to the object.
	 */
	public DatabaseDataSource getDatabaseDataSource(String objectName, ObjectType objectType)
		throws DataSourceNotFoundException;
	
	/**
	 * @param objectName The name of the object, e.g. a business function.
	 * @param objectType The type of the object.
	 * 
	 * @return The business logic data sources the object is mapped to.
	 * 
	 * @throws DataSourceNotFoundException No data source is mapped to the object.
	 */
	public BusinessLogicDataSource[] getBusinessLogicDataSources(String objectName, ObjectType objectType)
		throws DataSourceNotFoundException;
}
