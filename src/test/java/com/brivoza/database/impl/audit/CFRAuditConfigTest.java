/*
 * Creates the two configuration tables and one audit table over plain JDBC, then asks
 * CFRAuditConfig for the status of three tables. The environment it uses has a path code, and a
 * last check uses one that has none. A configured table whose audit table exists gives 2. A
 * configured table whose audit table is absent gives 3. A table without a configuration row, or an
 * environment without a path code, gives 1.
 */
package com.brivoza.database.impl.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.jdb.JDBStandalone;
import com.brivoza.database.services.bootstrap.JDBBootstrapSpecMap;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The 21 CFR 11 audit status of a table, as JDBAuditStatusAccess asks for it before each insert,
 * update and delete: read from the audit table configuration (F9500001, code 5) of the session's
 * environment and path code (F00941) and checked against the audit table in the data source.
 */
class CFRAuditConfigTest
{
    /**
     * The JDBC URL and the data source share this name, so the tables made over the raw connection
     * are the ones the service reads.
     */
    private static final String DATABASE = "UDCCFR";

    /**
     * Opens the UDB stand-in's database through its jdbc:db2: URL.
     */
    private static Connection open() throws Exception
    {
        // Loading the driver class registers it, so that DriverManager can resolve the jdbc:db2:
        // URL.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        return DriverManager.getConnection("jdbc:db2:" + DATABASE);
    }

    /**
     * A session that answers only environment, role *ALL and user JDE; its other accessors return
     * null or do nothing, and the lookups in this test still succeed.
     */
    private static Session session(final String environment)
    {
        return new Session()
        {
            public String getEnvironment() { return environment; }
            public String getRole() { return "*ALL"; }
            public String getUser() { return "JDE"; }
            public String getPassword() { return null; }
            public SecurityToken getToken() { return null; }
            public boolean isSignedOn() { return true; }
            public void signoff() { }
            public DatabaseSignon getDatabaseSignon(DatabaseDataSource database) { return null; }
            public UserEnv getUserEnv() { return null; }
            public RemoteTranContext getAutoRemoteTranContext() { return null; }
        };
    }

    @Test
    void auditStatusFollowsConfigurationAndAuditTable() throws Exception
    {
        Connection c = open();
        try (Statement s = c.createStatement()) {
            // Maps environment JDV920 to path code DV920; there is no row for JPY920, the
            // environment of the last check.
            s.execute("CREATE TABLE APP.F00941 (EMENHV VARCHAR(10), EMPATHCD VARCHAR(10))");
            s.execute("INSERT INTO APP.F00941 VALUES ('JDV920', 'DV920')");
            s.execute("CREATE TABLE APP.F9500001 (CFRCFGCD VARCHAR(2), CFRENV VARCHAR(10), OBNM VARCHAR(10),"
                      + " CFRPATH VARCHAR(10), CFRTOGGLE SMALLINT, CFRTXTMSG VARCHAR(80), CFRNUMSIG SMALLINT,"
                      + " CFRDFTUSR SMALLINT, CFRPREUSR SMALLINT, CFRRSN1 DECIMAL(1,0), CFRRSN2 DECIMAL(1,0),"
                      + " CFREXCSIG DECIMAL(1,0), CFRROLE1 VARCHAR(10), CFRROLE2 VARCHAR(10), CFRRTUSR VARCHAR(10),"
                      + " DATS VARCHAR(30), ATBLE VARCHAR(10), CFRAUDIT DECIMAL(1,0))");
            // Two code 5 rows for the same environment and path, both with CFRAUDIT 1; they differ
            // only in the audit table named in ATBLE. Columns left out of the INSERT stay null.
            s.execute("INSERT INTO APP.F9500001 (CFRCFGCD, CFRENV, OBNM, CFRPATH, DATS, ATBLE, CFRAUDIT)"
                      + " VALUES ('5', 'JDV920', 'F55A', 'DV920', 'Business Data', 'F55AUD', 1)");
            s.execute("INSERT INTO APP.F9500001 (CFRCFGCD, CFRENV, OBNM, CFRPATH, DATS, ATBLE, CFRAUDIT)"
                      + " VALUES ('5', 'JDV920', 'F55B', 'DV920', 'Business Data', 'F55MISS', 1)");
            // Only F55AUD is created, so the audit table F55MISS named for F55B does not exist.
            s.execute("CREATE TABLE APP.F55AUD (CFRGUID VARCHAR(36))");
        }
        // The data source name equals the DATS value of both rows, and its owner is the APP schema
        // the tables were created in.
        DatabaseDataSource dataSource = new BaseDatabaseDataSource("Business Data", DatabaseType.UDB, DATABASE, "APP");
        JDBDatabaseAccess service = JDBStandalone.connect("udc", "udc", dataSource, JDBBootstrapSpecMap.getInstance());
        try {
            // Only the service, the session, the data source and the open connection are given;
            // the other arguments are null.
            CFRAuditConfig config = new CFRAuditConfig(null, service, session("JDV920"), null, dataSource, c, null);
            assertEquals(2, config.getAuditStatus(new JDBTable("F55A")));
            assertEquals(3, config.getAuditStatus(new JDBTable("F55B")));
            // F55C has no configuration row at all.
            assertEquals(1, config.getAuditStatus(new JDBTable("F55C")));
            // an environment without a path code is not audited
            assertEquals(1, new CFRAuditConfig(null, service, session("JPY920"), null, dataSource, c, null)
                .getAuditStatus(new JDBTable("F55A")));
        }
        finally {
            service.close();
            c.close();
        }
    }
}
