package com.brivoza.services.objectlookup;

/**
 * A server that business logic (business functions, batch applications) runs on.
 *
 */
public interface BusinessLogicDataSource
{
	public String getName();
	
	public String getServerHost();
	
	/**
	 * The port is a String, like the host, not a number.
	 */
	public String getServerPort();
}
