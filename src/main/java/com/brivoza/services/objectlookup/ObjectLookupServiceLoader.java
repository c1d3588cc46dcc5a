package com.brivoza.services.objectlookup;

import com.brivoza.services.ServiceException;
import com.brivoza.services.ServiceLoader;

import java.util.Properties;

/**
 * Finds the ObjectLookupService through ServiceLoader. The factory class is named by the system
 * property com.brivoza.services.objectlookup.ObjectLookupService.
 *
 */
public class ObjectLookupServiceLoader
{
	public static ObjectLookupService findService(Properties properties) throws ServiceException
	{
		// The interface's class name is the lookup key. A result that is not an
		// ObjectLookupService fails this cast with ClassCastException.
		return (ObjectLookupService) ServiceLoader.findService(ObjectLookupService.class.getName(), properties);
	}
}
