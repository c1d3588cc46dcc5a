package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.database.impl.config.JDBSystemProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle to an instance of a specialized data manager.
 */
public class JDBCondensedAccessHandle
{
	/**
	 * Shared by all handles. Because of the pre-increment, the first handle gets hid 2.
	 */
	private static int sNextHid = 1;
	
	private JDBDatabaseAccess mPublicLogicalConnection = null;
	
	private Map mConnectionProperties = new HashMap();
	
	private JDBSystemProperties mSystemProperties;
	
	/**
	 * The hid is assigned once, when the object is created, and never changes.
	 */
	private int mHid = ++sNextHid;
	
	/** 
	 * Creates a new handle with the specified system properties and the next ID.
	 * 
	 * @param systemProperties system properties for this handle. 
	 */
	public JDBCondensedAccessHandle(JDBSystemProperties systemProperties)
	{
		super();
		
		mSystemProperties = systemProperties;
	}

	/**
	 * Obtains the handle ID (hid).
	 * 
	 * @return the handle ID (hid).
	 */
	public int getHid()
	{
		return mHid;
	}
	
	/**
	 * Retrieves a connection property for the given property name, creating
	 * and caching it if not yet present.
	 * 
	 * @param propertyName name of the property to retrieve the value of.
	 * 
	 * @return connection property for the given property name.
	 * 
	 * @throws JDBException
	 *             if error occurs instantiating the connection property.
	 */
	public JDBConnectionProperty getConnectionProperty(JDBPropertyName propertyName)
			throws JDBException
	{
		// Locking on the map makes check-and-create atomic, so each property name gets exactly one
		// instance per handle.
		synchronized (mConnectionProperties)
		{
			JDBConnectionProperty property = (JDBConnectionProperty) (mConnectionProperties
					.get(propertyName));
			if (property == null)
			{
				property = new JDBConnectionProperty(propertyName, mSystemProperties);
				mConnectionProperties.put(propertyName, property);
			}
			return property;
		}
	}

	/**
	 * Initialize the public logical connection to be returned to the user by this class. 
	 * 
	 * @param publicLogicalConnection connection to which public methods should be delegated to.
	 */
	public void setPublicLogicalConnection(
			JDBDatabaseAccess publicLogicalConnection)
	{
		this.mPublicLogicalConnection = publicLogicalConnection;
	}

	/**
	 * Gets the public logical connection which should return to the user.
	 * 
	 * @return public logical connection which should return to the user.
	 * 
	 * @throws IllegalStateException if the public logical connection has not been set.
	 */
	public JDBDatabaseAccess getPublicLogicalConnection() throws IllegalStateException
	{
		// Fails fast with IllegalStateException rather than returning null before
		// setPublicLogicalConnection is called.
		if (mPublicLogicalConnection == null)
		{
			throw new IllegalStateException("Public logical connection for handle " + this + " has not been initialized.");	
		}
		
		return mPublicLogicalConnection;
	}
}
