/*
 * Supplies SQL Server's answers to the SQL layer through one shared, stateless instance. Two
 * methods classify vendor error codes as duplicate key or foreign key conflicts. The other methods
 * are fixed feature flags, and of these only scrollable and updatable result sets answer true.
 */
package com.brivoza.database.impl.sqlserver;

import com.brivoza.database.impl.sql.SQLDatabaseSupport;

/**
 * SQLServerSQLSupport
 */
public class SQLServerSQLSupport implements SQLDatabaseSupport
{

	/**
	 * SINGLETON instance
	 */
	private static final SQLServerSQLSupport SINGLETON = new SQLServerSQLSupport();

	/**
	 * Constructor
	 * 
	 * Should only be accessed by {@link #getInstance}
	 */
	private SQLServerSQLSupport()
	{
		// empty
	}

	/**
	 * getInstance
	 * 
	 * @return SQLServerSQLSupport
	 */
	public static SQLServerSQLSupport getInstance()
	{
		// Returns the same eagerly created object on each call.
		return SINGLETON;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isDuplicateKeyVendorCode(int)
	 */
	public boolean isDuplicateKeyVendorCode(int code)
	{
		// Two distinct vendor codes both count as a duplicate key. For example, 2601 gives true,
		// while 547 gives false here because it belongs to isForeignKeyVendorCode.
		return code == 2627 || code == 2601;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isForeignKeyVendorCode(int)
	 */
	public boolean isForeignKeyVendorCode(int code)
	{
		// Only this single code counts. Its code set does not overlap the duplicate key codes, so
		// the two checks never both accept the same code.
		return code == 547;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isCandidateForJournalling()
	 */
	public boolean isCandidateForJournalling()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isCandidateForFixedCharBinding()
	 */
	public boolean isCandidateForFixedCharBinding()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isCandidateForClobStringBinding()
	 */
	public boolean isCandidateForClobStringBinding()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isCandidateForTemporaryLob()
	 */
	public boolean isCandidateForTemporaryLob()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isJoinCriteriaLegalInWhereClause()
	 */
	public boolean isJoinCriteriaLegalInWhereClause()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isSQLForUpdateClauseNeeded()
	 */
	public boolean isSQLForUpdateClauseNeeded()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isLogicalTableNameNeededForWildCardSelectForUpdate()
	 */
	public boolean isLogicalTableNameNeededForWildCardSelectForUpdate()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isNoRecordUpdatedOrDeletedErrorObtained()
	 */
	public boolean isNoRecordUpdatedOrDeletedErrorObtained()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isRowidNeeded()
	 */
	public boolean isRowidNeeded()
	{
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isScrollableResultSetSupported()
	 */
	public boolean isScrollableResultSetSupported()
	{
		// This and isUpdateableResultSetSupported are the only feature flags in this class that
		// answer true.
		return true;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isUpdateableResultSetSupported()
	 */
	public boolean isUpdateableResultSetSupported()
	{
		return true;
	}

	/**
	 * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isRTRIMNeeded()
	 */
	public boolean isRTRIMNeeded()
	{
		return false;
	}

}
