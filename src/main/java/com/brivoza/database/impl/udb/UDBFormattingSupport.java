/*
 * Supplies one shared, stateless set of fixed answers for UDB to the formatter support interface:
 * LOB handling and special columns are reported as supported, while auto columns, blank-padded
 * strings and chaining are not.
 */
package com.brivoza.database.impl.udb;

import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;

public class UDBFormattingSupport implements JDBFormattingDatabaseSupport
{
  private static final UDBFormattingSupport SINGLETON =
    new UDBFormattingSupport();

  /**
   * The private constructor leaves SINGLETON as the only instance, so callers must go through
   * getInstance.
   */
  private UDBFormattingSupport() {}

  public static UDBFormattingSupport getInstance()
  {
    return SINGLETON;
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
   * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForChaining()
   */
  public boolean isCandidateForChaining()
  {
    return false;
  }

  /**
   * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#isCandidateForLob()
   */
  public boolean isCandidateForLob()
  {
    // Each answer is a constant, so changing one changes behaviour for every caller of the shared
    // instance at once.
    return true;
  }

  /**
   * @see com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport#supportsSpecialColumns()
   */
  public boolean supportsSpecialColumns()
  {
    return true;
  }

}
