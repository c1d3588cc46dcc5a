package com.brivoza.system.security.db;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.lib.JdeProperty;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Settings of SecurityServerDBImpl, taken from the [SECURITY] section of the configuration (or
 * the properties given to install):
 * <ul>
 * <li>BootstrapDataSource.name, .databaseType, .server, .serverPort, .database,
 * .physicalDatabase, .owner, .lob, .unicode, .databaseInstance: the system data source that holds
 * the data source master (F98611) and the role relationships;</li>
 * <li>DataSource: name of the security data source, looked up in that data source master;</li>
 * <li>User, Password: the system user that reads the security tables;</li>
 * <li>DefaultEnvironment: environment whose role relationships are read;</li>
 * <li>ConnectionRetries, RetryInterval: connection retries and the wait between them;</li>
 * <li>StandAlone: true when no security table is used (else [OWWEB] StandAlone decides).</li>
 * </ul>
 */
public class SecurityServerDBContext
{
	private static E1Logger sE1Logger = JdeLog.getE1Logger(SecurityServerDBContext.class.getName());

	static final String BOOTSTRAP_PREFIX = "BootstrapDataSource.";

	private static final String[] BOOTSTRAP_KEYS = { "name", "databaseType", "server", "serverPort", "database",
			"physicalDatabase", "owner", "lob", "unicode", "databaseInstance" };

	private Map props;

	/**
	 * Reads the [SECURITY] section of the configuration.
	 */
	public SecurityServerDBContext()
	{
		this(JdeProperty.getSection(JdeProperty.SECURITY));
	}

	public SecurityServerDBContext(Hashtable context)
	{
		// The given table is used as is, not copied. A null one means no settings, so every getter
		// returns its default.
		props = (context == null) ? new Hashtable() : context;
	}

	private String get(String key, String defValue)
	{
		// The configuration file's keys are upper case (JdeProperty); given properties keep theirs.
		Object value = props.containsKey(key) ? props.get(key) : props.get(key.toUpperCase());
		// Values are trimmed, so a key holding only blanks gives "", not the default.
		return (value == null) ? defValue : value.toString().trim();
	}

	private int getInt(String key, int defValue)
	{
		try
		{
			// A blank or non-numeric value logs a warning and falls back to the default. For
			// example, " 3 " is trimmed and parses as 3.
			return Integer.parseInt(get(key, String.valueOf(defValue)));
		}
		catch (NumberFormatException e)
		{
			sE1Logger.warn(LogUtils.SYS_JAS, "Invalid number for [SECURITY] " + key, null, null, e);
			return defValue;
		}
	}

	/**
	 * The system data source, or null when it is not configured.
	 */
	public DatabaseDataSource getOCMDataSource() throws Exception
	{
		Map dsProps = new HashMap();
		for (int i = 0; i < BOOTSTRAP_KEYS.length; i++)
		{
			// Read with the prefix, stored without it. For example, BootstrapDataSource.server
			// becomes server.
			String value = get(BOOTSTRAP_PREFIX + BOOTSTRAP_KEYS[i], null);
			if (value != null)
				dsProps.put(BOOTSTRAP_KEYS[i], value);
		}
		// With no key set there is no system data source, and SecurityServerDBImpl has no data
		// source master to look up the security data source in.
		if (dsProps.isEmpty())
			return null;
		return new BaseDatabaseDataSource(dsProps);
	}

	public String getSecurityDatasource()
	{
		return get("DataSource", null);
	}

	public String getSecurityUser()
	{
		return get("User", null);
	}

	public String getSecurityPassword()
	{
		return get("Password", null);
	}

	public String getSecEnvironment()
	{
		return get("DefaultEnvironment", null);
	}

	public int getConnRetryNum()
	{
		return getInt("ConnectionRetries", 0);
	}

	public int getConnRetryInterval()
	{
		return getInt("RetryInterval", 0);
	}

	public boolean isStandAlone()
	{
		String value = get("StandAlone", null);
		// [OWWEB] decides only when [SECURITY] has no StandAlone key.
		if (value == null)
			return JdeProperty.getProperty(JdeProperty.OWWEB, "StandAlone", false);
		// Anything else is false; for example, "yes" and "0" both give false.
		return "true".equalsIgnoreCase(value) || "1".equals(value) || "Y".equalsIgnoreCase(value);
	}
}
