/*
 * Pins the JDBC URL and driver class that JdbcConnectionManager yields for each database type,
 * through the url helper, which sets all five inputs and then reads getUrl.
 */
package com.alvibex.utility.database.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The URLs and drivers of the direct-database connections, as UdcDataProcessorJdbc sets them up. */
class JdbcConnectionManagerTest {

    @Test
    void urlAndDriverPerDatabaseType() {
        assertEquals("jdbc:as400://as1/;naming=system", url(JdbcConnectionManager.AS400, "as1", 0, "JDE", "naming=system"));
        // The catalog never shows in an AS400 URL, and a leading semicolon in the properties is
        // not doubled.
        assertEquals("jdbc:as400://as1/;naming=system", url(JdbcConnectionManager.AS400, "as1", 0, "", ";naming=system"));

        // For MS-SQL an empty catalog leaves only the server; port 0 or an instance name after a
        // backslash drops the port.
        assertEquals("jdbc:sqlserver://sql1", url(JdbcConnectionManager.MSSQL, "sql1", 1433, "", "encrypt=false"));
        assertEquals("jdbc:sqlserver://sql1:1433;databaseName=JDE;encrypt=false",
                url(JdbcConnectionManager.MSSQL, "sql1", 1433, "JDE", "encrypt=false"));
        assertEquals("jdbc:sqlserver://sql1\\E1;databaseName=JDE", url(JdbcConnectionManager.MSSQL, "sql1\\E1", 1433, "JDE", null));
        assertEquals("jdbc:sqlserver://sql1;databaseName=JDE", url(JdbcConnectionManager.MSSQL, "sql1", 0, "JDE", ""));

        // A blank Oracle catalog keeps only the host; ORCL becomes a SID after a colon, while
        // /JDE.SVC is a service name kept as is, with opt after another slash.
        assertEquals("jdbc:oracle:thin:@ora1", url(JdbcConnectionManager.ORACLE, "ora1", 1521, " ", null));
        assertEquals("jdbc:oracle:thin:@ora1:1521:ORCL", url(JdbcConnectionManager.ORACLE, "ora1", 1521, "ORCL", null));
        assertEquals("jdbc:oracle:thin:@ora1:1522/JDE.SVC/opt", url(JdbcConnectionManager.ORACLE, "ora1", 1522, "/JDE.SVC", "opt"));

        // Port 0 falls back to 3306; a given property starting with ? takes the place of that mark
        // and goes first, and useSSL=false is then left out.
        assertEquals("jdbc:mysql://my1:3306/udctest?serverTimezone=UTC&zeroDateTimeBehavior=CONVERT_TO_NULL&useSSL=false",
                url(JdbcConnectionManager.MY_SQL, "my1", 0, "udctest", null));
        assertEquals("jdbc:mysql://my1:3307/udctest?useSSL=true&serverTimezone=UTC&zeroDateTimeBehavior=CONVERT_TO_NULL",
                url(JdbcConnectionManager.MY_SQL, "my1", 3307, "udctest", "?useSSL=true"));

        // Indexed by type number, so types 0 and 1 both expect the AS400 driver.
        String[] drivers = {"com.ibm.as400.access.AS400JDBCDriver", "com.ibm.as400.access.AS400JDBCDriver",
                "com.microsoft.sqlserver.jdbc.SQLServerDriver", "oracle.jdbc.driver.OracleDriver", "com.mysql.cj.jdbc.Driver"};
        for (int type = 0; type <= JdbcConnectionManager.MY_SQL; type++) {
            JdbcConnectionManager jdbc = new JdbcConnectionManager();
            jdbc.setType(type);
            assertEquals(drivers[type], jdbc.getDriverClass());
        }
    }

    private static String url(int type, String server, int port, String catalog, String properties) {
        JdbcConnectionManager jdbc = new JdbcConnectionManager();
        jdbc.setServer(server);
        jdbc.setPort(port);
        jdbc.setCatalog(catalog);
        jdbc.setProperties(properties);
        jdbc.setType(type);
        return jdbc.getUrl();
    }
}
