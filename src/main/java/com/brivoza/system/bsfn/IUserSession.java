package com.brivoza.system.bsfn;

import com.brivoza.database.base.JDBDatabaseAccess;

import java.util.Map;

/**
 * The user session that business logic run in this process belongs to, as handed out by
 * UserEnv.getSessionHandle().
 */
public interface IUserSession
{
	/**
	 * The connection the session reads its specs through.
	 */
	public JDBDatabaseAccess getSpecDBAccess();

	/**
	 * Business function specs already looked up in this session, keyed by function name; null
	 * when the session keeps none.
	 */
	public Map getBSFNBLCSpecMap();
}
