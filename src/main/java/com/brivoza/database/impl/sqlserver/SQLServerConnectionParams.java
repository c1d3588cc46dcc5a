/*
 * Builds and checks the SQL Server JDBC connection details for one data source. The constructor
 * records whether the server name is a local alias, then validates the required fields, so later
 * calls can rely on a non-empty server and physical database. getConnectString builds a
 * jdbc:sqlserver URL once and caches it in mConnectURL. getConnectionPoolKey reuses that cached
 * URL as the first part of the pool key. getConnectionProperties supplies the user, password,
 * database name and driver settings that go with that URL.
 */
package com.brivoza.database.impl.sqlserver;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.physical.JDBConnectionParams;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.Properties;

public class SQLServerConnectionParams implements JDBConnectionParams
{
	// Create Logger object
	private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLServerConnectionParams.class);

	/**
	 * Server names are compared against these two without regard to case, so "Localhost" and
	 * "(local)" both count as local.
	 */
	private static final String LOCALHOST = "localhost";
	private static final String LOCAL = "(LOCAL)";
	
	private DatabaseDataSource mDataSource;
	
	/**
	 * True when the server is a local alias. With a non-empty instance name it selects the
	 * named-instance URL and lifts the server port requirement.
	 */
	private boolean mIsLocalhost;
	/**
	 * Built lazily by getConnectString and then kept for the life of the object, so later changes
	 * to the data source never reach the URL.
	 */
	private String mConnectURL = null;
	
	/**
	 * Constructor
	 * 
	 * @param dataSource
	 * @throws JDBException
	 */
	public SQLServerConnectionParams(DatabaseDataSource dataSource) throws JDBException
	{
		mDataSource = dataSource;
		// This runs before checkValidity, so a null server simply yields false here, because
		// equalsIgnoreCase(null) is false, and is rejected a moment later.
		mIsLocalhost = LOCALHOST.equalsIgnoreCase(dataSource.getServer()) || LOCAL.equalsIgnoreCase(dataSource.getServer());
		
		// Runs after mIsLocalhost is set, because the server port rule depends on that flag.
		checkValidity();
	}

	/**
	 * @see com.brivoza.database.impl.physical.JDBConnectionParams#getConnectionPoolKey(java.lang.String, java.lang.String)
	 */
	public String[] getConnectionPoolKey(String username, String password) throws JDBException
	{
		String[] keys = new String[1];
		
		StringBuffer key = new StringBuffer(100);

		if (mConnectURL == null)
		{
			mConnectURL = getConnectString();
		}
		key.append(mConnectURL);
		key.append("_");
		key.append(mDataSource.getPhysicalDatabase());
		key.append("_");
		key.append(mDataSource.isUnicode());
		key.append("_");
		key.append(username);
		
		// The array always holds exactly one key.
		keys[0] = key.toString();
		
		return keys;
	}

	/**
	 * @see com.brivoza.database.impl.physical.JDBConnectionParams#getConnectionProperties(java.lang.String,java.lang.String)
	 */
	public Properties getConnectionProperties(String username, String password)
	{
		Properties properties = new Properties();

		properties.put("user", username);
		properties.put("password", password);

		// the physical database to open the connection on
		properties.put("databasename", mDataSource.getPhysicalDatabase());

		// Set the MSSQL JDBC driver to use cursors
		properties.put("SelectMethod", "cursor");

		properties.put("responseBuffering", "adaptive");

		// Determine if the JDBC driver passes strings with the CHAR and VARCHAR data type as Unicode
		String unicode;
		if (mDataSource.isUnicode())
		{
			unicode = "true";
		}
		else
		{
			unicode = "false";
		}
		properties.put("sendStringParametersAsUnicode", unicode);
		
		// The message buffer is only built when debug logging is on.
		if (sE1Logger.isDebug())
		{
			StringBuffer s = new StringBuffer(286);
			s.append("dataSource.isUnicode() = [");
			s.append(mDataSource.isUnicode());
			s.append("]");
			sE1Logger.debug(LogUtils.SYS_JDBJ, s.toString(), null, null, null);
		}
		
		return properties;
	}

	/**
	 * @see com.brivoza.database.impl.physical.JDBConnectionParams#getConnectString()
	 */
	public String getConnectString() throws JDBException
	{
		if (mConnectURL == null)
		{
			StringBuffer connectString = new StringBuffer(50);
			boolean isMSDE = mDataSource.getDatabaseType().isMSDE();
			boolean isSSE = mDataSource.getDatabaseType().isSSE();

			connectString.append("jdbc:sqlserver://");
			if (isMSDE || isSSE || (mIsLocalhost && mDataSource.getDatabaseInstance() != null && mDataSource.getDatabaseInstance().length() > 0))
			{
				connectString.append(LOCALHOST);
				// The Java literal is a single backslash, which separates the host from the
				// instance name.
				connectString.append("\\");
				connectString.append(mDataSource.getDatabaseInstance());
			}
			else
			{
				connectString.append(mDataSource.getServer());
				connectString.append(":");
				connectString.append(mDataSource.getServerPort());
			}
			
			mConnectURL = connectString.toString();
		}
		
		return mConnectURL;
	}

	/**
	 * Checks that the data source holds the parameters needed to connect.
	 *
	 * @throws JDBException
	 */
	private void checkValidity() throws JDBException
	{
		boolean isMSDE = mDataSource.getDatabaseType().isMSDE();
		boolean isSSE = mDataSource.getDatabaseType().isSSE();
		String server = mDataSource.getServer();
		String instance = mDataSource.getDatabaseInstance();
		
		// A null server and an empty server fail with the same parameter name.
		if (server == null)
		{
			throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server"));
		}
		if (server.length() == 0)
		{
			throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server"));
		}
		
		// This is the same condition getConnectString uses to choose the URL form, so a port is
		// only demanded when the URL will actually contain host:port.
		if (!(isMSDE || isSSE || (mIsLocalhost && instance != null && instance.length() > 0)))
		{
			if (mDataSource.getServerPort() == null)
			{
				throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server port"));
			}
			if (mDataSource.getServerPort().length() == 0)
			{
				throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "server port"));
			}
		}
		if (mDataSource.getPhysicalDatabase() == null)
		{
			throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "physical database"));
		}
		if (mDataSource.getPhysicalDatabase().length() == 0)
		{
			throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "physical database"));
		}
		// MSDE and SSE URLs always append the instance name, so for those types it must be
		// present. A local alias without an instance falls back to host:port and is held to the
		// port check instead.
		if (isMSDE || isSSE)
		{
			if (mDataSource.getDatabaseInstance() == null)
			{
				throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "instance name"));
			}
			if (mDataSource.getDatabaseInstance().length() == 0)
			{
				throw (new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, "instance name"));
			}
		}
	}

}
