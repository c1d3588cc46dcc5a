package com.brivoza.database.impl.signon;

import com.brivoza.system.security.SecurityToken;

/**
 * A session whose security token can be replaced, for example by an extended token.
 */
public interface JDBExtendedTokenSession
{
	/**
	 * Returns the session's current token, which setToken may replace.
	 */
	public SecurityToken getToken();

	public void setToken(SecurityToken token);
}
