/*
 * STAND-IN for the UDB (DB2) server and its type 2 JDBC driver (COM.ibm.db2.jdbc.app.DB2Driver),
 * which no public registry serves. The database layer loads the class that jdbj.ini's
 * [JDBj-JDBC DRIVERS] UDB= names and, for this name, builds the URL jdbc:db2:<database>. This
 * driver answers that URL with the embedded Derby in-memory database of that name (created on
 * first use, kept while the JVM runs), whose SQL is DB2's. User and password are not checked.
 */
package COM.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver
{
    private static final String PREFIX = "jdbc:db2:";

    static {
        // Registers itself when loaded, as a JDBC driver does for Class.forName.
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url)
            ? DriverManager.getConnection("jdbc:derby:memory:" + url.substring(PREFIX.length()) + ";create=true")
            : null;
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
