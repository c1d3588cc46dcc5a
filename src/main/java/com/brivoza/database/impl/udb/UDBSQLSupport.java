package com.brivoza.database.impl.udb;

import com.brivoza.database.impl.sql.SQLDatabaseSupport;

/**
 * UDBSQLSupport provides access to support class
 */
public class UDBSQLSupport implements SQLDatabaseSupport
{
  /**
   * A stateless singleton that holds the UDB answers to SQL generation questions.
   */
  private static final UDBSQLSupport SINGLETON = new UDBSQLSupport();

  private UDBSQLSupport() {}

  public static UDBSQLSupport getInstance()
  {
    return SINGLETON;
  }

  /**
  * Indicates if this is a unique index violation.
  */
  public boolean isDuplicateKeyVendorCode(int vendorCode)
  {
    // Only vendor code -803 counts as a duplicate key. Any other code is not treated as one.
    return vendorCode == -803;
  }

  /**
  * Indicates if this is a foreign key violation.
  */
  public boolean isForeignKeyVendorCode(int vendorCode)
  {
    // Either -530 or -532 is classed as a foreign key violation.
    return (vendorCode == -530 || vendorCode == -532);
  }

  /**
   * Does this database have problems with binding to fixed char columns?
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
    return true;
  }

  /**
   * Does this database support journalling?
   */
  public boolean isCandidateForJournalling()
  {
    return false;
  }

  /**
   * Does this database support temp lobs?
   */
  public boolean isCandidateForTemporaryLob()
  {
    return false;
  }

  /**
   * Can we put join criteria in the where clause (instead of on)?
   */
  public boolean isJoinCriteriaLegalInWhereClause()
  {
    return false;
  }

  /**
   * Is the correlation-name for logical table mandatory for select*-for-update?
   */
  public boolean isLogicalTableNameNeededForWildCardSelectForUpdate()
  {
    return false;
  }

  /**
   * Is "no record updated or deleted" error obtained?
   */
  public boolean isNoRecordUpdatedOrDeletedErrorObtained()
  {
    return true;
  }

  /**
  * Do we need to register the rowid column?
  */
  public boolean isRowidNeeded()
  {
    return false;
  }

  /**
   * Do we need to generate rtrim sql for comparisons?
   */
  public boolean isRTRIMNeeded()
  {
    // Returning true means generated comparisons wrap values in RTRIM.
    return true;
  }

  /**
   * @see com.brivoza.database.impl.sql.SQLDatabaseSupport#isScrollableResultSetSupported()
   */
  public boolean isScrollableResultSetSupported()
  {
    return false;
  }

  /**
   * Do we need to generate the "for update" clause?
   */
  public boolean isSQLForUpdateClauseNeeded()
  {
    // UDB needs an explicit "for update" clause, because updatable result sets are reported as
    // unsupported below.
    return true;
  }

  /**
   * Does the database support updatable result sets.
   */
  public boolean isUpdateableResultSetSupported()
  {
    return false;
  }
}
