package com.brivoza.database.base;

/**
 * This exception represents that a database connection was unexpectedly lost.
 * After this exception has been caught, the connection is terminated and
 * requests made on the connection will fail.
 */
public class JDBLostConnectionException extends JDBException
{
  /**
   * Constructs a lost connection exception that wraps an underlying exception
   * resulting in the connection being lost.
   * 
   * @param e The underlying exception.
   */
  public JDBLostConnectionException(Throwable e)
  {
    // Every lost connection reports the same LOST_CONNECTION code; the wrapped cause carries the
    // detail.
    super(JDBErrorCode.LOST_CONNECTION, e);
  }
}
