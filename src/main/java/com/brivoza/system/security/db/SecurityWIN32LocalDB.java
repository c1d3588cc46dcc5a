package com.brivoza.system.security.db;

import com.brivoza.system.lib.JdeProperty;

/**
 * Password of the local database of a Windows client (MSDE, SSE or a local Oracle database),
 * which is signed on to with the database's administrator instead of the user's security entry.
 * Stand-in: the password is read from the [SECURITY] section of the configuration
 * (LocalDBPassword).
 */
public class SecurityWIN32LocalDB
{
	private SecurityWIN32LocalDB()
	{
	}

	/**
	 * Reads LocalDBPassword from the [SECURITY] section. The third argument is what the caller
	 * gets when the key is absent.
	 */
	public static String getLocalWIN32DBPwd()
	{
		return JdeProperty.getProperty(JdeProperty.SECURITY, "LocalDBPassword", "");
	}
}
