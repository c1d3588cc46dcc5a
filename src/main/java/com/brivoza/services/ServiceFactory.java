package com.brivoza.services;

import java.util.Properties;

/**
 * Makes the Service that ServiceLoader hands out for one service name.
 */
public interface ServiceFactory
{
	/**
	 * Find or create the service for the given properties.
	 * 
	 * @param properties The properties the caller passes to the service.
	 * 
	 * @return The service.
	 * 
	 * @throws ServiceException The service cannot be found or created.
	 */
	public Service findService(Properties properties) throws ServiceException;
}
