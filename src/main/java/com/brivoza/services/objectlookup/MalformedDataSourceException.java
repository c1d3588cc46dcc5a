package com.brivoza.services.objectlookup;

/**
 * The values a data source is built from are missing or not valid.
 *
 */
public class MalformedDataSourceException extends ObjectLookupException
{
	/**
	 * @param attribute The attribute that is missing.
	 */
	public MalformedDataSourceException(String attribute)
	{
		super("Data source attribute missing: " + attribute);
	}
	
	/**
	 * @param attribute The attribute that is not valid.
	 * @param value Its value.
	 */
	public MalformedDataSourceException(String attribute, Object value)
	{
		// The value is joined as an Object, so a null value prints as "null" instead of failing.
		super("Data source attribute " + attribute + " is not valid: " + value);
	}
}
