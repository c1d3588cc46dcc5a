package com.brivoza.database.impl.as400;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.physical.JDBConnectionParams;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.Properties;

/**
 * Supplies the parameters required to connect to a specific iSeries (AS/400)
 * database instance using the IBM JDBC driver.
 */
public class AS400ConnectionParams implements JDBConnectionParams
{

	private DatabaseDataSource mDataSource;

	private String mConnectURL = null;


	/**
	 * Constructs a new instance for a specific database data source.
	 *
	 * @param dataSource source of database for which parameters are supplied.
	 *
	 * @throws JDBException if the data source supplies invalid parameters.
	 */
	public AS400ConnectionParams(DatabaseDataSource dataSource) throws JDBException
	{
		super();
		mDataSource = dataSource;
		checkValidity();
	}


	/**
	 * Obtains the connection pool keys for this data source.
	 *
	 * @param userName user account name that identifies configured connection pool
	 * for connection to database.
	 * @param password password for user connection account.
	 *
	 * @return the connection pool keys composed of the server, the user name and, if
	 * translation is off, the DNT string. The first element also includes the
	 * password; the second element does not.
	 *
	 * @throws JDBException if the data source does not supply required information.
	 */
	@Override
	public String[] getConnectionPoolKey(String userName, String password) throws JDBException
	{
		// Index 0 holds the key with the password and index 1 the key without it. Callers depend
		// on that order.
		String[] returnKeys = new String[2];

		final StringBuffer pathSB = new StringBuffer(30);

		// Example: server "SRV", user "U", translation off gives "SRV_U_DNT" at index 1 and
		// "SRV_U_DNT_pw" at index 0 for password "pw".
		pathSB.append(mDataSource.getServer());
		pathSB.append("_");
		pathSB.append(userName);
		// The "_DNT" suffix keeps pools with translation off apart from pools with translation on
		// for the same server and user.
		if (!mDataSource.isTranslateOn())
		{
			pathSB.append("_DNT");
		}

		// The password-free key is taken before the password is appended, so it is a prefix of the
		// full key.
		returnKeys[1] = pathSB.toString();
		pathSB.append("_");
		pathSB.append(password);
		returnKeys[0] = pathSB.toString();

		return returnKeys;
	}


	/**
	 * Obtains all properties required to create an actual database connection for
	 * either initializing a connection pool or actually obtaining a new connection.
	 *
	 * @param userName user account name that identifies configured connection pool
	 * for connection to database.
	 * @param password password for user connection account.
	 *
	 * @return all properties required to create an actual database connection, as
	 * contained in this object (combined with the user and password parameters).
	 */
	@Override
	public Properties getConnectionProperties(String userName, String password)
	{
		Properties properties = new Properties();
		properties.put("user", userName);
		properties.put("password", password);
		properties.put("prompt", "false");
		properties.put("naming", "sql");
		// The "databasename" property is set only when an ASP is configured; otherwise it is left
		// out.
		if (JDBConnectionManager.getAS400DatabaseASP() != null)
		{
		    properties.put("databasename", JDBConnectionManager.getAS400DatabaseASP());
		}
		if (JDBConnectionManager.isAS400ExtendedDynamicOn())
		{
			properties.put("extended dynamic", "true");
		}
		else
		{
			properties.put("extended dynamic", "false");
		}
		properties.put("package", JDBConnectionManager.getAS400PackageName());
		// With no package library configured, the physical database name is used. checkValidity
		// has already ensured that name is non-empty.
		if (JDBConnectionManager.getAS400PackageLibraryName() == null)
		{
			properties.put("package library", mDataSource.getPhysicalDatabase());
		}
		else
		{
			properties.put("package library", JDBConnectionManager.getAS400PackageLibraryName());
		}
		properties.put("data compression", "true");
		if (JDBConnectionManager.isAS400NativeJDBCDriver())
		{
			properties.put("driver", "native");
		}
		// "translate binary" follows the same translate flag that adds "_DNT" to the pool key, so
		// the key and the connection settings always match.
		if (mDataSource.isTranslateOn())
		{
			properties.put("translate binary", "true");
		}
		else
		{
			properties.put("translate binary", "false");
		}
		if (JDBConnectionManager.isJDBCTraceOn())
		{
			properties.put("trace", "true");
		}
		else
		{
			properties.put("trace", "false");
		}
		return properties;
	}


	/**
	 * Obtains the database connection string for this object (without embedded user
	 * name and password).
	 *
	 * @return the connection string that identifies this database to the JDBC driver.
	 *
	 * @throws JDBException if this object is not properly initialized (e.g,
	 * parameters missing or invalid).
	 */
	@Override
	public String getConnectString() throws JDBException
	{
		// The URL is built once and cached. A later change to the data source's server does not
		// change the returned URL.
		if (mConnectURL == null)
		{
			final StringBuffer pathSB = new StringBuffer(25);
			pathSB.append("jdbc:as400://");
			pathSB.append(mDataSource.getServer());
			mConnectURL = pathSB.toString();
		}
		return mConnectURL;
	}

	/**
	 * Verifies that all required parameters are present and valid.
	 *
	 * @throws JDBException if a value is missing or invalid.
	 */
	private void checkValidity() throws JDBException
	{
		// Null and empty values are both rejected. The exception names the field that failed.
		if (mDataSource.getServer() == null)
		{
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server");
		}
		if (mDataSource.getServer().length() == 0)
		{
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server");
		}
		if (mDataSource.getPhysicalDatabase() == null)
		{
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "physical database");
		}
		if (mDataSource.getPhysicalDatabase().length() == 0)
		{
			throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "physical database");
		}
	}

}
