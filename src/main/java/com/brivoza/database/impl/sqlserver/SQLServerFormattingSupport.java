/*
 * Answers the formatter's capability questions for SQL Server through one shared, stateless
 * instance. Every query returns false, so none of the special column, auto column, blank-padded
 * string, LOB or chaining options is reported as available.
 */
package com.brivoza.database.impl.sqlserver;

import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;

/**
 * SQLServerFormattingSupport
 */
public class SQLServerFormattingSupport implements JDBFormattingDatabaseSupport
{

	/**
	 * SINGLETON instance
	 */
	private static final SQLServerFormattingSupport SINGLETON = new SQLServerFormattingSupport();

	/**
	 * Constructor
	 * 
	 * Should only be accessed by {@link #getInstance}
	 */
	private SQLServerFormattingSupport()
	{
		// empty
	}

	/**
	 * getInstance
	 * 
	 * @return SQLServerFormattingSupport
	 */
	public static SQLServerFormattingSupport getInstance()
	{
		// Returns the same eagerly created instance on each call. The class has no instance
		// fields, so the one object can be shared freely.
		return SINGLETON;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#supportsSpecialColumns()
	 */
	public boolean supportsSpecialColumns()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForAutoColumns()
	 */
	public boolean isCandidateForAutoColumns()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForBlankPaddedString()
	 */
	public boolean isCandidateForBlankPaddedString()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForLob()
	 */
	public boolean isCandidateForLob()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForChaining()
	 */
	public boolean isCandidateForChaining()
	{
		return false;
	}

}
