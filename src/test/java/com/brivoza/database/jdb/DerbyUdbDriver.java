package com.brivoza.database.jdb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Test JDBC driver for the URL that JDBj builds for a UDB data source with the type 2 driver
 * setting, jdbc:db2:&lt;database&gt;: it opens the embedded Derby in-memory database of that
 * name, whose SQL is DB2's. No UDB driver or server exists on the test machines.
 */
final class DerbyUdbDriver implements Driver
{
    private static final String PREFIX = "jdbc:db2:";

    private static boolean sRegistered = false;

    static synchronized void register() throws SQLException
    {
        if (!sRegistered) {
            DriverManager.registerDriver(new DerbyUdbDriver());
            sRegistered = true;
        }
    }

    /**
     * Opens the Derby database behind a jdbc:db2: URL directly, for example to create tables.
     */
    static Connection open(String database) throws SQLException
    {
        return DriverManager.getConnection("jdbc:derby:memory:" + database + ";create=true");
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url) ? open(url.substring(PREFIX.length())) : null;
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
