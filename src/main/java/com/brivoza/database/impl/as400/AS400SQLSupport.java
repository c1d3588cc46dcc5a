package com.brivoza.database.impl.as400;

import com.brivoza.database.impl.sql.SQLDatabaseSupport;

/**
 * Provides database specific SQL details for the iSeries (AS/400) database.
 * Contains default singleton static instance.
 */
public final class AS400SQLSupport implements SQLDatabaseSupport
{
	
	/**
	 * Single instance of the iSeries database support class.
	 */
	private static final AS400SQLSupport SINGLETON = new AS400SQLSupport();

	
	/**
	 * Private constructor; use {@link #getInstance()}.
	 */
	private AS400SQLSupport()
	{
		// Holds no state; the same instance is shared through getInstance.
		super();
	}
	
	
	/**
	 * Obtains the shared static database support object.
	 * 
	 * @return the shared static database support object.
	 */
	public static AS400SQLSupport getInstance()
	{
		return SINGLETON;
	}

	
	/**
	 * Whether the vendor error code indicates a duplicate key.
	 * 
	 * @param vendorCode vendor error code previously obtained from SQLException.getErrorCode method.
	 * 
	 * @return <b>true</b> if that vendor error code indicates a duplicate key.
	 */
	@Override
	public boolean isDuplicateKeyVendorCode(final int vendorCode)
	{
		// Only this exact vendor code counts as a duplicate key. Any other code falls through as a
		// general SQL error.
		return vendorCode == -803;
	}
	
	
	/**
	 * Whether the vendor error code indicates a foreign key violation.
	 * 
	 * @param vendorCode vendor error code previously obtained from SQLException.getErrorCode method.
	 * 
	 * @return <b>true</b> if that vendor error code indicates a foreign key violation.
	 */
	@Override
	public boolean isForeignKeyVendorCode(final int vendorCode)
	{
		// Either of these two vendor codes is treated as a foreign key violation.
		return vendorCode == -530 || vendorCode == -532;
	}
	

	/**
	 * Whether fixed length chars should be bound explicitly.
	 * 
	 * @return <code>false</code>.
	 */
	@Override
	public boolean isCandidateForFixedCharBinding()
	{
		return false;
	}
	
	
	/**
	 * Whether CLOBs should be bound with string data.
	 * 
	 * @return <code>false</code>.
	 */
	@Override
	public boolean isCandidateForClobStringBinding()
	{
		return false;
	}
	
 
 	/**
     * Whether the database is a candidate for journalling.
     * 
     * @return <code>true</code>.
     */
	@Override
	public boolean isCandidateForJournalling()
	{
    	return true;
	}

 	/**
     * Whether temporary files are candidates for large object (LOB) services.
     * 
     * @return <code>false</code>.
     */
	@Override
	public boolean isCandidateForTemporaryLob()
	{
    	return false;
	}
 	
   /**
     * Indicates whether join criteria are legal in the WHERE clause.
     * 
     * @return <code>false</code>.
     */
	@Override
	public boolean isJoinCriteriaLegalInWhereClause()
	{
    	// With false here, join conditions must go in the join syntax, not in WHERE.
    	return false;
	}
	
    /**
     * Whether a wildcard SELECT FOR UPDATE needs the logical table name.
     * 
     * @return <code>false</code>.
     */
	@Override
	public boolean isLogicalTableNameNeededForWildCardSelectForUpdate()
	{
		return false;
	}
	
    /**
     * Whether an error is obtained when a record being updated or deleted does not exist.
     * 
     * @return <code>false</code>.
     */
	@Override
	public boolean isNoRecordUpdatedOrDeletedErrorObtained()
	{
		return false;
	}
	
 	/**
     * Whether ROWIDs are needed.
     * 
     * @return <code>false</code>.
     */
 	@Override
 	public boolean isRowidNeeded()
 	{
 		return false;
 	}

 	/**
     * Get whether right trims are needed on all string data.
     * 
     * @return <code>true</code>.
     */
	@Override
	public boolean isRTRIMNeeded ()
	{
    	// Returns true, so string data is right-trimmed.
    	return true;
	}
	
 	/**
     * Whether scrollable <code>ResultSet</code> types are supported.
     * 
     * @return <code>true</code>.
     */
 	@Override
 	public boolean isScrollableResultSetSupported()
 	{
 		return true;
 	}
 	
 	/**
     * Whether database requires use of <code>FOR UPDATE</code> SQL on
     * select statements whose rows are to be updated or deleted.
     * 
     * @return <code>true</code>.
     */
 	@Override
 	public boolean isSQLForUpdateClauseNeeded()
 	{
 		// Returns true, so selects whose rows will be updated or deleted must carry FOR UPDATE.
 		return true;
 	}
 	
 	/**
     * Whether updateable <code>ResultSet</code> types are supported.
     * 
     * @return <code>true</code>.
     */
 	@Override
 	public boolean isUpdateableResultSetSupported()
 	{
 		return true;
 	}
}
