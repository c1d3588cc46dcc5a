package com.brivoza.database.impl.oracle;

import com.brivoza.database.impl.sql.SQLDatabaseSupport;

/**
 * Oracle specific SQL capabilities
 */

public class OracleSQLSupport implements SQLDatabaseSupport {
	/** Singleton Instance */
	private static final OracleSQLSupport SINGLETON = new OracleSQLSupport();

    /** Privatized Constructor for Singleton */
	private OracleSQLSupport() {
	}

	/** Instance Accessor method */
	public static OracleSQLSupport getInstance() {
		// Stateless, so one shared instance serves every caller.
		return SINGLETON;
	}
	
	/**
     * Assess whether or not the specified integer qualifies as a SQL
     * vendor code that indicates a duplicate key error has
     * occurred.
     */
	public boolean isDuplicateKeyVendorCode(int vendorCode) {
		// Vendor codes are the numeric Oracle error codes reported through JDBC; duplicate key is
		// code 1.
		return (vendorCode == 1);
	}

	/**
     * Assess whether or not the specified integer qualifies as a SQL
     * vendor code that indicates a foreign key constraint error.
     */
	public boolean isForeignKeyVendorCode(int vendorCode) {
		// Both codes count as foreign key constraint failures.
		return (vendorCode == 2292 || vendorCode == 2291);
	}
	
	/**
	 * Assess whether we should default to java.sql.Types.CHAR 
	 * or java.sql.Types.VARCHAR for binding fixed-length strings.
	 */
	public boolean isCandidateForFixedCharBinding() {
		return true;
	}
	
	/**
	 * Assess whether to bind java.lang.String as CLOB using JDBC clobs
	 */
	public boolean isCandidateForClobStringBinding() {
		return false;
	}
	
	/**
	 * Assess whether connection to this database supports journalling
	 */
	public boolean isCandidateForJournalling() {
		return false;
	}

	/**
	 * Assess whether using JDBC temporary LOB API is a suitable alternative
	 * to the use of the java.sql.Clob and java.sql.Blob API
	 * 
	 * @return a boolean value
	 */
	public boolean isCandidateForTemporaryLob() {
		return true;
	}
    
    /**
     * Assess if the join criteria is legal to appear in the
     * WHERE clause
     *
     * @return  true if the join criteria is legal to appear
     *          in the WHERE clause otherwise false 
     */
    public boolean isJoinCriteriaLegalInWhereClause() {
        return true;
    }

    /**
     * database vendor expects the table name qualifier to be double-qualified
     * when "wild card" character is used in the SQL select statement FOR UPDATE...
     */
    public boolean isLogicalTableNameNeededForWildCardSelectForUpdate() {
		return true;
    }

	/**
	 * Check whether RowId is needed for Updatable ResultSet and columns binding.
	 * 
	 * @return a <code>boolean</code> value
	 */
	public boolean isRowidNeeded() {
		// Oracle updatable result sets and column binding are built using the row id.
		return true;		
	}

	/**
     * Check whether RTRIM must be used for @USER/@ROLE
     */
    public boolean isRTRIMNeeded() {
		return true;
	}

	/**
	 * Assess whether no row(s) updated or deleted error might be
     * obtained when you update or delete records
	 */
	public boolean isNoRecordUpdatedOrDeletedErrorObtained() {
		return false;
	}
	
	/**
	 * Reports whether scrollable result set is supported or not
	 * 
	 * @return <CODE>true</CODE> if scrollable result set is supported 
	 * 		   otherwise <CODE>false</CODE>
	 */
	public boolean isScrollableResultSetSupported() {
		return true;
	}
	
	/**
	 * Reports whether updateable result set is supported or not
	 * 
	 * @return <CODE>true</CODE> if updateable result set is supported 
	 * 		   otherwise <CODE>false</CODE>
	 */
	public boolean isUpdateableResultSetSupported() {
		return true;
	}

	public boolean isSQLForUpdateClauseNeeded() {
		return true;
	}
}
