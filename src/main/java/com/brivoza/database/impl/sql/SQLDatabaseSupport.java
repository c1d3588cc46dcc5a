package com.brivoza.database.impl.sql;

/**
 * Lets the query building and binding code know information that is
 * database specific. 
 *
 */
public interface SQLDatabaseSupport
{
  /**
  * Indicates if the vendor error code from executing a statement
  * indicates that a duplicate key has occurred.
  * 
  * @param code the vendor error code.
  * 
  * @return true indicates that the code specifies duplicate key,
  *          false otherwise. 
  */
   boolean isDuplicateKeyVendorCode(int code);

   /**
    * Returns true when the vendor error code means a foreign key violation.
    */
   boolean isForeignKeyVendorCode(int code);

   boolean isCandidateForFixedCharBinding();

   boolean isCandidateForClobStringBinding();
   
   /**
    * Tells whether a write can fail because a table was just journalled; that failure is retried
    * by write operations.
    */
   boolean isCandidateForJournalling();
   
   boolean isCandidateForTemporaryLob();

   boolean isJoinCriteriaLegalInWhereClause();

   boolean isLogicalTableNameNeededForWildCardSelectForUpdate();

   /**
    * Tells whether the database reports an error when an update or delete touches no row.
    */
   boolean isNoRecordUpdatedOrDeletedErrorObtained();

  boolean isRowidNeeded();

  boolean isRTRIMNeeded();

  boolean isScrollableResultSetSupported();

  boolean isSQLForUpdateClauseNeeded();

  boolean isUpdateableResultSetSupported();	

}
