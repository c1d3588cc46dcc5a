package com.brivoza.services.objectlookup;

/**
 * An object lookup failed.
 *
 */
public class ObjectLookupException extends Exception
{
	/**
	 * This is a checked exception, so every lookup caller must handle or declare it. Only a
	 * message is kept, with no cause.
	 */
	public ObjectLookupException(String message)
	{
		super(message);
	}
}
