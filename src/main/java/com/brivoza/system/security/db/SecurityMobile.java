package com.brivoza.system.security.db;

import com.brivoza.system.lib.JdeProperty;

/**
 * Database credentials of a mobile client, whose local database is signed on to with one fixed
 * user instead of the user's security entry. Stand-in: the credentials are read from the
 * [SECURITY] section of the configuration (MobileUser, MobilePassword).
 */
public class SecurityMobile
{
	/**
	 * Only static accessors; no instances.
	 */
	private SecurityMobile()
	{
	}

	public static String getMobileUser()
	{
		// A missing key gives "", never null, for both user and password.
		return JdeProperty.getProperty(JdeProperty.SECURITY, "MobileUser", "");
	}

	public static String getMobilePassword()
	{
		return JdeProperty.getProperty(JdeProperty.SECURITY, "MobilePassword", "");
	}
}
