package com.brivoza.database.impl.oracle;

import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;

/**
 * Hook to database capabilities associated with formatting
 */
public class OracleFormattingSupport implements JDBFormattingDatabaseSupport {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private final static OracleFormattingSupport SINGLETON = new OracleFormattingSupport();
	
	private OracleFormattingSupport() {}

	public static OracleFormattingSupport getInstance() {
		return SINGLETON;
	}
	
	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#supportsSpecialColumns()
	 */
	public boolean supportsSpecialColumns() {
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForBlankPaddedString()
	 */
	public boolean isCandidateForBlankPaddedString() {
		return true;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForChaining()
	 */
	public boolean isCandidateForChaining() {
		return false;
	}

	/**
	 * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForAutoColumns()
	 */
	public boolean isCandidateForAutoColumns() {
		return false;
	}
	
	/**
	 * This method tests if the database under consideration is a candidate for enabling Lobs support
	 * or not
	 * 
	 * @return a <CODE>boolean</CODE> value
	 */
	public boolean isCandidateForLob() {
		return true;
	}

}
