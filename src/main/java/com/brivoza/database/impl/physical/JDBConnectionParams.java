package com.brivoza.database.impl.physical;

import com.brivoza.database.base.JDBException;

import java.util.Properties;

/**
 * This class abstracts a set of parameters needed to connect to a
 * datasource.
 *
 */
public interface JDBConnectionParams
{
  /** returns the connect string parameter to be passed into
   * DriverManager.getConnection().
   * @exception JDBException is thrown if environment is not properly
   *            setup for the rarer deployments, such as Oracle TNS file
   *            loading, AS/400 package definition file, or SQL server
   *            file system path.
   */
  public String getConnectString() throws JDBException;


  /** returns the key identifying the connection pool for the given
   * database account.
   * @exception JDBException is thrown if the key cannot be built. */
  public String[] getConnectionPoolKey (String dbUser, String dbPassword) throws JDBException;

  /** returns the Properties parameter to be passed into
   * DriverManager.getConnection() */
  public Properties getConnectionProperties(String dbUser, String dbPassword);
}
