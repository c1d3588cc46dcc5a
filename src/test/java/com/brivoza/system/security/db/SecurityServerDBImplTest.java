/*
 * Seeds one shared database from the udb-system.sql script, adds security rows for user JDE and
 * role ROLE1 and a system password row, then installs a single SecurityServerDBImpl from a
 * bootstrap context pointing at that database. Every test calls that one server through login or
 * changePassword and reads its effects back over fresh connections. Because all tests share the
 * database and server, rows added by one test stay visible to later ones, so checks such as the
 * retry count are made relative to the value read first.
 */
package com.brivoza.system.security.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.system.security.SecurityServerResponse;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-on over the security table: SecurityServerDBImpl finds the security data source in the
 * data source master of the system data source, checks the user's record in F98OWSEC, reads the
 * system password from F98OWPU and the user's roles from F95921 (tables of udb-system.sql). The data
 * sources are UDB ones, which the UDB stand-in serves with embedded Derby.
 */
class SecurityServerDBImplTest
{
    /**
     * Used both in the JDBC URL and as the bootstrap database, so the server reads the same tables
     * the test seeds.
     */
    private static final String DATABASE = "UDCSYS";

    /**
     * Opens the UDB stand-in's database through its jdbc:db2: URL.
     */
    private static Connection open() throws Exception
    {
        // Loading the driver class registers it with DriverManager, which then resolves the
        // jdbc:db2: URL on the next line.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        return DriverManager.getConnection("jdbc:db2:" + DATABASE);
    }

    /**
     * Created once in install and shared by all tests.
     */
    private static SecurityServerDBImpl sServer;

    @BeforeAll
    static void install() throws Exception
    {
        String script = new String(SecurityServerDBImplTest.class.getResourceAsStream("/udb-system.sql").readAllBytes(),
                                   StandardCharsets.UTF_8);
        try (Connection c = open(); Statement s = c.createStatement()) {
            // Statement.execute takes one statement at a time, so the script is split on ";" and
            // each piece is run in turn.
            for (String sql : script.split(";"))
                s.execute(sql);
            // Gives JDE the role ROLE1, which is why a valid JDE sign-on returns a second security
            // entry for ROLE1.
            s.execute("INSERT INTO APP.F95921 VALUES ('JDE', 'ROLE1', '2000-01-01', '2099-12-31', ' ')");
            insertSecurity(c, "JDE", "01", "secret");
            // The role's record has no password: a null is written as SQL NULL.
            insertSecurity(c, "ROLE1", "01", null);
            // The security rows written by insertSecurity name SYSDB and SYS, so this row's
            // "dbpwd" is the system password the sign-on reads back as getSecurityPassword.
            try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F98OWPU VALUES ('SYSDB', 'SYS', ?)")) {
                p.setBytes(1, "dbpwd".getBytes(StandardCharsets.UTF_8));
                p.execute();
            }
        }
        // Owner APP is the schema the script's tables live in; DataSource names the entry the
        // server looks up in the data source master.
        Hashtable context = new Hashtable();
        context.put("BootstrapDataSource.name", "System");
        context.put("BootstrapDataSource.databaseType", "W");
        context.put("BootstrapDataSource.database", DATABASE);
        context.put("BootstrapDataSource.owner", "APP");
        context.put("DataSource", "System - UDB");
        context.put("User", "udc");
        context.put("Password", "udc");
        context.put("DefaultEnvironment", "DV");
        // Must run after the seeding above, so the server finds the rows when it first reads them.
        sServer = SecurityServerDBImpl.install(context);
    }

    /**
     * Writes a security row with blank text columns, security user SYSDB, SCSECF1 SYS, attempts 3
     * and retry count 0; the password goes into SCSRVBLOBA as UTF-8 bytes.
     */
    private static void insertSecurity(Connection c, String user, String euser, String password) throws Exception
    {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F98OWSEC (SCUSER, SCOWPWD, SCSECFRQ, SCSECUSR,"
                + " SCSECPWD, SCSECTPE, SCUGRP, SCSECF1, SCSECF2, SCSECF3, SCSECV1, SCSECV2, SCSECV3, SCSECV4, SCSRVBLOBA,"
                + " SCATTEMPTS, SCEUSER, SCRETRY) VALUES (?, ' ', 0, 'SYSDB', ' ', ' ', ' ', 'SYS', ' ', ' ', ' ', ' ', ' ',"
                + " ' ', ?, 3, ?, 0)")) {
            p.setString(1, user);
            p.setBytes(2, password == null ? null : password.getBytes(StandardCharsets.UTF_8));
            p.setString(3, euser);
            p.execute();
        }
    }

    private static int retries(String user) throws Exception
    {
        try (Connection c = open();
             ResultSet rs = c.createStatement().executeQuery("SELECT SCRETRY FROM APP.F98OWSEC WHERE SCUSER = '" + user + "'")) {
            // Assumes the user's row exists; next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void signOnReadsTheUsersAndRolesSecurityRecords() throws Exception
    {
        SecurityServerResponse response = sServer.login((byte) 0, "JDE", "secret");
        assertTrue(response.isLoginValid());
        Vector entries = response.getSecurityEntries();
        // The user's own record comes first, followed by the ROLE1 record.
        assertEquals(2, entries.size());
        DBSecurityData user = (DBSecurityData) entries.elementAt(0);
        // Compared trimmed, so padding of the stored value does not affect the check.
        assertEquals("SYSDB", user.getSecurityUser().trim());
        assertEquals("dbpwd", user.getSecurityPassword());
        assertEquals("ROLE1", ((DBSecurityData) entries.elementAt(1)).scuser.trim());
    }

    @Test
    void wrongPasswordIsRefusedAndCounted() throws Exception
    {
        // Read first so the check holds however many failed sign-ons earlier tests left on JDE.
        int before = retries("JDE");
        SecurityServerResponse response = sServer.login((byte) 0, "JDE", "wrong");
        assertFalse(response.isLoginValid());
        // Status 2 is what a wrong password yields here.
        assertEquals(2, response.getStatus());
        assertEquals(before + 1, retries("JDE"));
    }

    @Test
    void aRefusedSignOnReturnsNoRoleSecurityRecords() throws Exception
    {
        try (Connection c = open(); Statement s = c.createStatement()) {
            // BOB gets the same role as JDE, so a valid sign-on would have returned a role record;
            // the empty vector shows a refused one returns none.
            s.execute("INSERT INTO APP.F95921 VALUES ('BOB', 'ROLE1', '2000-01-01', '2099-12-31', ' ')");
            insertSecurity(c, "BOB", "01", "secret");
        }
        assertTrue(sServer.login((byte) 0, "BOB", "wrong").getSecurityEntries().isEmpty());
    }

    @Test
    void passwordChangeRefusesAnEarlierPassword() throws Exception
    {
        insertSecurityOnce();
        // Status 6 when the new password equals the old one; then "first" to "second" succeeds,
        // and going back to "first" is refused with the same status as an earlier password.
        assertEquals(6, sServer.changePassword(null, (byte) 0, "PWUSER", "first", "first").getStatus());
        assertTrue(sServer.changePassword(null, (byte) 0, "PWUSER", "first", "second").isLoginValid());
        assertTrue(sServer.login((byte) 0, "PWUSER", "second").isLoginValid());
        assertEquals(6, sServer.changePassword(null, (byte) 0, "PWUSER", "second", "first").getStatus());
    }

    private static void insertSecurityOnce() throws Exception
    {
        try (Connection c = open()) {
            insertSecurity(c, "PWUSER", "01", "first");
        }
    }
}
