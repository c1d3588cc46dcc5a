package com.brivoza.services.objectlookup;

/**
 * No data source is mapped to an object.
 *
 */
public class DataSourceNotFoundException extends ObjectLookupException
{
	/**
	 * @param objectName The object that no data source is mapped to.
	 */
	public DataSourceNotFoundException(String objectName)
	{
		super("No data source found for " + objectName);
	}
	
	/**
	 * @param objectName The object that no data source is mapped to.
	 * @param objectType The type of the object.
	 */
	public DataSourceNotFoundException(String objectName, ObjectType objectType)
	{
		// The type is joined by string concatenation, so the message shows its toString, or "null"
		// when no type is given.
		super("No data source found for " + objectName + " of type " + objectType);
	}
}
