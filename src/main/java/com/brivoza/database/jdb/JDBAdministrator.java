package com.brivoza.database.jdb;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.util.CacheStatistics;
import com.brivoza.base.util.CachedArrayList;
import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.base.util.UserLoginInfo;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.physical.JDBPreparedStatement;
import com.brivoza.database.impl.resultset.JDBTimedResultSet;
import com.brivoza.database.impl.signon.JDBSignon;
import com.brivoza.database.impl.transaction.JDBLogicalTransaction;
import com.brivoza.database.services.base.JDBServiceAugmentedKey;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.ocm.DataSourceKey;
import com.brivoza.database.services.serviceobj.F989998;
import com.brivoza.database.services.serviceobj.F989999;
import com.brivoza.database.services.spec.SerializedSpecKey;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;

import java.lang.reflect.Constructor;
import java.util.Iterator;

public class JDBAdministrator
{

	private static E1Logger				sE1Logger							= JdeLog.getE1Logger(JDBAdministrator.class.getName());

	private static JDBSystemProperties	sSystemProperties					= JDBSystemProperties.getInstance();

	/**
	 * Pool of reusable spec keys, created with a count of 5, used by the refreshSpecBy methods.
	 */
	private static ObjectDispenser		sSpecKeyDispenser					= new ObjectDispenser(new SerializedSpecKey(), 5);

	private static JDBAdministrator		theAdministrator					= null;

	/**
	 * private constructor to prevent directly instantiation.
	 */
	private JDBAdministrator()
	{
		super();

		Server myServer = Server.getServer();
		// Registers this instance with the management server under the name "jdb_administrator".
		// This happens once, when getInstance() first builds the singleton.
		myServer.registerRuntimeMetric(this, null, "jdb_administrator");
	}

	/**
	 * Get singleton instance of JDBAdministrator.
	 */
	public static JDBAdministrator getInstance()
	{
		// Lazy creation happens under the class lock, so only one instance is ever built and
		// registered as a runtime metric.
		synchronized (JDBAdministrator.class)
		{
			if (theAdministrator == null)
			{
				theAdministrator = new JDBAdministrator();
			}

			return theAdministrator;
		}
	}

	/**
	 * cleans the connection pool for a user and data source combination.
	 * 
	 * @param dataSource
	 *            - data source
	 * @param userName
	 *            - username of user
	 * @param environment
	 *            - environment name
	 * @throws JDBException
	 */
	public static void cleanConnectionPool(DatabaseDataSource dataSource, String userName, String environment) throws JDBException
	{
		JDBConnectionManager.getInstance().cleanConnectionPool(dataSource, userName, environment);
	}

	/**
	 * cleans ALL connection pools.
	 * 
	 * @throws JDBException
	 */
	public static void cleanConnectionPool() throws JDBException
	{
		JDBConnectionManager.getInstance().cleanAllConnectionPools();
	}

	/**
	 * cleans the prepared statement cache for a user and data source combination.
	 * 
	 * @param dataSource
	 *            - data source
	 * @param userName
	 *            - username of user
	 * @param environment
	 *            - environment name
	 * @throws JDBException
	 */
	public static void cleanPreparedStatementCache(DatabaseDataSource dataSource, String userName, String environment) throws JDBException
	{
		JDBConnectionManager.getInstance().cleanPreparedStatementCache(dataSource, userName, environment);
	}

	/**
	 * cleans all prepared statement caches.
	 * 
	 * @throws JDBException
	 */
	public static void cleanPreparedStatementCache() throws JDBException
	{
		JDBConnectionManager.getInstance().cleanPreparedStatementCache();
	}

	/**
	 * get statistics on the JDBj connection pool.
	 */
	public static CacheStatistics getConnectionPoolStatistics() throws JDBException
	{
		return JDBConnectionManager.getInstance().getConnectionPoolStatistics();
	}

	/**
	 * gets all configured data sources in OCM
	 * 
	 * @return - the list of data sources.
	 */
	public synchronized static DatabaseDataSource[] getDataSources() throws JDBException
	{
		JDBServiceCache ocmCache = JDBBootstrapCaches.getBootstrapOCMCache();
		CachedArrayList dataSources = new CachedArrayList(DatabaseDataSource.class);

		Iterator iterator = ocmCache.getKeyIterator();
		while (iterator.hasNext())
		{
			Object tempKey = iterator.next();
			// The OCM cache also holds keys that are not augmented keys, and augmented keys for
			// services other than data sources. Both are skipped.
			if (tempKey instanceof JDBServiceAugmentedKey)
			{
				JDBServiceAugmentedKey curKey = (JDBServiceAugmentedKey) tempKey;
				if (curKey.getServiceKey() instanceof DataSourceKey)
				{
					Object[] cachedObjects = (Object[]) ocmCache.get(curKey);
					// Each OCM cache entry is an Object[]. Only entries whose first element is a
					// DatabaseDataSource are returned. Empty arrays and other element types are
					// skipped.
					if (cachedObjects.length > 0 && cachedObjects[0] instanceof DatabaseDataSource)
					{
						dataSources.add((DatabaseDataSource) cachedObjects[0]);
					}
				}
			}
		}

		// The list was created with DatabaseDataSource.class, so the cached array has that element
		// type and the cast holds. If no data source is found, the array is empty.
		return (DatabaseDataSource[]) dataSources.getCachedArray();
	}

	/**
	 * get statistics on the JDBj prepared statement cache.
	 */
	public static CacheStatistics getPreparedStatementCacheStatistics() throws JDBException
	{
		return JDBConnectionManager.getInstance().getPreparedStatementCacheStatistics();
	}

	/**
	 * gets the value of the specified property name.
	 * 
	 * @param propertyName
	 *            - name of the property
	 * @return the value of the property.
	 * @throws JDBException
	 */
	public static Object getProperty(JDBPropertyName propertyName) throws JDBException
	{
		return sSystemProperties.get(propertyName);
	}

	/**
	 * gets the value of the specified property name.
	 * 
	 * @param propertyName
	 *            - name of the property
	 * @return the value of the property.
	 * @throws Exception
	 *             Exception.
	 */
	public static Object getProperty(String propertyName) throws Exception
	{
		JDBPropertyName[] propNames = JDBPropertyName.getPropertyNames();

		// The same lookup as in setProperty(String, String): an exact, case-sensitive match on
		// getName().
		int i = 0;
		for (i = 0; i < propNames.length; i++)
		{
			if (propNames[i].getName().equals(propertyName))
			{
				break;
			}
		}

		// The loop leaves i equal to propNames.length only when no name matched exactly. The match
		// is case-sensitive.
		if (i >= propNames.length)
		{
			throw new Exception("Unable to find the property named '" + propertyName + "'.");
		}

		return getProperty(propNames[i]);
	}

	/**
	 * get statistics on the OCM cache.
	 */
	public static CacheStatistics getOCMCacheStatistics() throws JDBException
	{
		return JDBBootstrapCaches.getBootstrapOCMCache().getCacheStatistics();
	}

	/**
	 * get statistics on the security cache.
	 */
	public static CacheStatistics getSecurityCacheStatistics() throws JDBException
	{
		return JDBBootstrapCaches.getBootstrapSecurityCache().getCacheStatistics();
	}

	/**
	 * get statistics on the service cache.
	 */
	public static CacheStatistics getServiceCacheStatistics() throws JDBException
	{
		return JDBBootstrapCaches.getBootstrapServiceCache().getCacheStatistics();
	}

	/**
	 * get statistics on the specification cache.
	 */
	public static CacheStatistics getSpecCacheStatistics() throws JDBException
	{
		return JDBBootstrapCaches.getBootstrapSpecCache().getCacheStatistics();
	}

	/**
	 * Refreshes the config, service, OCM, security and spec caches.
	 */
	public static void refreshAll() throws JDBException
	{
		// The config cache is refreshed first, then the service, OCM, security and spec caches. An
		// exception from one refresh skips the ones after it.
		refreshConfigCache();
		refreshServiceCache();
		refreshOCMCache();
		refreshSecurityCache();
		refreshSpecCache();
	}

	/**
	 * Refreshes the config service cache.
	 */
	public static void refreshConfigCache() throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing objects in the config cache.", null, null, null);
		JDBConfig.getInstance().refreshConfigCache();
	}

	/**
	 * Refreshes the OCM service cache.
	 */
	public static void refreshOCMCache() throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing objects in the OCM cache.", null, null, null);
		JDBBootstrapCaches.getBootstrapOCMCache().refresh();
	}

	/**
	 * Refreshes the security service cache.
	 */
	public static void refreshSecurityCache() throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing objects in the security cache.", null, null, null);
		JDBBootstrapCaches.getBootstrapSecurityCache().refresh();
	}

	/**
	 * Refreshes the service cache.
	 */
	public static void refreshServiceCache() throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing objects in the service cache.", null, null, null);
		JDBBootstrapCaches.getBootstrapServiceCache().refresh();
	}

	/**
	 * Refreshes the specification cache.
	 */
	public static void refreshSpecCache() throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing objects in the spec cache.", null, null, null);
		JDBBootstrapCaches.getBootstrapSpecCache().refresh();
	}

	/**
	 * remove all cached specs from the specification cache for the specified username.
	 * 
	 * @param username
	 *            - username of user with cached objects
	 */
	public static void refreshSpecByUser(String username) throws JDBException
	{
		SerializedSpecKey key = null;

		try
		{
			// The key comes from a shared pool of SerializedSpecKey objects, so every field is set
			// again here. This stops values from an earlier caller from leaking into the match.
			key = (SerializedSpecKey) sSpecKeyDispenser.getObject();
			// A null spec reference and a null language leave only the user set. The refresh then
			// covers all cached specs for that user.
			key.setSpecReference(null);
			key.setUser(username);
			key.setLanguage(null);

			JDBBootstrapCaches.getBootstrapSpecCache().refresh(key);
		}
		finally
		{
			// The key goes back to the pool even when the refresh throws. Otherwise the pool would
			// lose an object on each failure.
			sSpecKeyDispenser.releaseObject(key);
		}
	}

	/**
	 * remove the cached spec from the specification cache for the specified username and objectName.
	 * 
	 * @param username
	 *            - username of user with cached objects
	 * @param objectName
	 *            - name of the spec object to remove
	 */
	public static void refreshSpecByUserAndObject(String username, String objectName) throws JDBException
	{
		SerializedSpecKey key = null;

		try
		{
			key = (SerializedSpecKey) sSpecKeyDispenser.getObject();
			// Only the language is left null, so the refresh is limited to this user and this
			// object.
			key.setSpecReference(new SpecReference(objectName));
			key.setUser(username);
			key.setLanguage(null);

			JDBBootstrapCaches.getBootstrapSpecCache().refresh(key);
		}
		finally
		{
			sSpecKeyDispenser.releaseObject(key);
		}
	}

	/**
	 * sets the specified property name to the specified value.
	 * 
	 * @param propertyName
	 *            - property name to set
	 * @param value
	 *            - property value.
	 * @throws JDBException
	 */
	public static void setProperty(JDBPropertyName propertyName, Object value) throws JDBException
	{
		sSystemProperties.set(propertyName, value);
	}

	/**
	 * sets a boolean specified property.
	 * 
	 * @param propertyName
	 *            - property name to set
	 * @param value
	 *            - property value.
	 * @throws JDBException
	 */
	public static void setProperty(JDBPropertyName propertyName, boolean value) throws JDBException
	{
		sSystemProperties.setBoolean(propertyName, value);
	}

	/**
	 * sets an int specified property.
	 * 
	 * @param propertyName
	 *            - property name to set
	 * @param value
	 *            - property value.
	 * @throws JDBException
	 */
	public static void setProperty(JDBPropertyName propertyName, int value) throws JDBException
	{
		sSystemProperties.setInt(propertyName, value);
	}

	/**
	 * sets the specified property by name to the specified string value.
	 * 
	 * @param propertyName
	 *            - property name to set
	 * @param value
	 *            - property value
	 * @throws Exception
	 *             Exception.
	 */
	public static void setProperty(String propertyName, String value) throws Exception
	{
		try
		{
			JDBPropertyName[] propNames = JDBPropertyName.getPropertyNames();

			// i is declared outside the loop so it survives it. It ends equal to propNames.length
			// only when no name matched.
			int i = 0;
			for (i = 0; i < propNames.length; i++)
			{
				if (propNames[i].getName().equals(propertyName))
				{
					break;
				}
			}

			if (i >= propNames.length)
			{
				throw new Exception("Unable to find the property named '" + propertyName + "'.");
			}

			// A String property takes the text as it is. Every other type goes through reflection
			// below.
			Class valueClass = propNames[i].getValueType();

			if (valueClass.equals(String.class))
			{
				setProperty(propNames[i], value);
			}
			else
			{
				// convert the string through the value type's single String constructor
				Constructor[] constructors = valueClass.getConstructors();

				for (int j = 0; j < constructors.length; j++)
				{
					if (constructors[j].getParameterTypes().length == 1 && constructors[j].getParameterTypes()[0].equals(String.class))
					{
						// Each value type is built from the text through a public constructor that
						// takes one String. For example, an Integer property given "42" is set to
						// new Integer("42"). The first matching constructor wins, and the loop
						// stops there.
						setProperty(propNames[i], constructors[j].newInstance(value));
						break;
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Every failure is wrapped here, including the "Unable to find" exception above and
			// any error from the constructor or the setter. The original error becomes the cause,
			// and the message adds the name and value.
			throw new Exception("Unable to set the JDB property named '" + propertyName + "' to value '" + value + "'.  Ensure the value is of the correct format.", t);
		}
	}

	/**
	 * signs on with the security token when one is given, otherwise with username and password, and clears the serialized objects.
	 */
	public static void clearSerializedObjects(String username, String password, String environment, String role, String securityTokenSecret) throws JDBException
	{
		// A security token takes precedence. When one is given, the username and password are not
		// used.
		if (securityTokenSecret != null)
		{
			clearSerializedObjects(new UserLoginInfo(new SecurityToken(securityTokenSecret), environment, role));
		}
		else
		{
			clearSerializedObjects(new UserLoginInfo(username, password, environment, role));
		}
	}

	/**
	 * clears all serialized objects in F989999 and their dependencies in F989998. Also calls the JDBAdministrator.refreshSpecCache() method to clear the specification
	 * cache.
	 * 
	 * @param userLoginInfo
	 *            - specifies which database to talk to.
	 */
	public static void clearSerializedObjects(UserLoginInfo userLoginInfo) throws JDBException
	{
		Session session = null;
		JDBDatabaseAccess da = null;
		try
		{
			session = JDBSignon.signon(userLoginInfo);
			da = JDBSystem.getSpecConnection(session, null);

			clearSerializedObjects(da);
		}
		finally
		{
			// The spec connection is closed before signing off the session it was opened under.
			// Each step runs only if the matching step in the try block succeeded.
			if (da != null)
			{
				da.close();
			}
			if (session != null)
			{
				session.signoff();
			}
		}
	}

	/**
	 * clears all serialized objects in F989999 and their dependencies in F989998. Also calls the JDBAdministrator.refreshSpecCache() method to clear the specification
	 * cache.
	 * 
	 * @param da
	 *            - open specification connection to connect to F989999
	 */
	public static void clearSerializedObjects(JDBDatabaseAccess da) throws JDBException
	{
		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing all serialized objects in F989999.", null, null, null);
		// A null condition deletes every row of F989999. The dependency rows in F989998 are
		// deleted next.
		da.delete(F989999.getInstance(), null);

		sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing all serialized objects dependencies in F989998.", null, null, null);
		da.delete(F989998.getInstance(), null);

		// The spec cache is refreshed last, so it cannot keep serving objects whose rows were just
		// deleted.
		refreshSpecCache();
	}

	/**
	 * cleanly shutdown JDBj
	 */
	public static void shutDownJDBj() throws JDBException
	{
		// Checked-out connections are cleaned before the pools are emptied. The pool thread and
		// the statement, result-set and transaction timers are stopped only after that.
		JDBConnectionManager.getInstance().cleanCheckedoutConnections();

		cleanConnectionPool();

		JDBConnectionManager.getInstance().stopThreadInConnectionPool();

		JDBPreparedStatement.stopTimer();

		JDBTimedResultSet.stopTimer();

		JDBLogicalTransaction.stopTimer();

		// The caches are refreshed as the final shutdown step, once the connections and timers are
		// down.
		refreshAll();
	}
}
