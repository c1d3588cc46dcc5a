/*
 * Resolves a service factory by service name and hands it the caller's properties to find a
 * service. On a cache miss the class name is read from the Java system property named after the
 * service, instantiated through its no-argument constructor and cached; with no such property, the
 * given default factory is returned instead.
 */
package com.brivoza.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceLoader {
	
	/**
	 * Keyed by service name; only property-built factories are stored, never a default factory.
	 */
	private static Map serviceFactoryCache = new HashMap();

	public static Service findService( String serviceName,
									   Properties properties )
		throws ServiceException
	{
		return loadServiceFactory(serviceName).findService(properties);
	}
	
	public static Service findService( String serviceName,
									   ServiceFactory defaultFactory,
									   Properties properties )
		throws ServiceException
	{
		return loadServiceFactory(serviceName, defaultFactory).findService(properties);
	}
	
	public static ServiceFactory loadServiceFactory(String serviceName) 
		throws ServiceException
	{
		return loadServiceFactory(serviceName, null);
	}
	
	public static ServiceFactory loadServiceFactory(String serviceName, ServiceFactory defaultFactory) 
		throws ServiceException
	{
		// The lock spans lookup, instantiation and put, so concurrent first calls build one
		// factory per name.
		synchronized( serviceFactoryCache )
		{
			ServiceFactory factory = (ServiceFactory) serviceFactoryCache.get(serviceName);
			
			if( factory != null )
				return factory;
			
			String factoryName = System.getProperty(serviceName);
			
			// Unset property with a default returns that default uncached, so later calls recheck
			// the property.
			if( factoryName == null )
				if( defaultFactory != null )
					return defaultFactory;
				else
					throw new ServiceException("No ServiceFactory implementation was specified in the Java system properties for " + serviceName + ".");
		
			try
			{
				// A class that is not a ServiceFactory throws an unwrapped ClassCastException.
				factory = (ServiceFactory) Class.forName(factoryName).newInstance();
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new ServiceException(cnfe);
			}
			catch (IllegalAccessException iae)
			{
				throw new ServiceException(iae);
			}
			catch (InstantiationException ie)
			{
				throw new ServiceException(ie);
			}
		
			serviceFactoryCache.put(serviceName, factory);
		
			return factory;
		}
	}
}
