package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.services.pathcode.AppsReleaseInfo;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.SimpleObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.Session;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The server-style connections that JDB and JDBSystem make through JDBConnectorImpl.
 */
class JDBConnectTest {

    @Test
    void serverConnectLoadsConnectorAndFailsCleanlyWithoutSecurityServer() throws Exception {
        // The connector loads by name, so bootstrapping succeeds.
        JDB.checkBootstrapException();
        JDBSystem.checkBootstrapException();

        // No security server answers here: the sign-on refuses with a JDBException.
        JDBException e = assertThrows(JDBException.class, () -> JDB.connect("JDE", "JDE", "JPY920"));
        assertNotSame(JDBErrorCode.BOOTSTRAP_ERROR, e.getErrorCode());
    }

    @Test
    void sessionConnectionReadsSystemTablesThroughBootstrapSpecs() throws Exception {
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        try (Connection c = DriverManager.getConnection("jdbc:db2:UDCSYS"); Statement s = c.createStatement()) {
            // The physical connection factory looks for the text search table in F9860 first.
            s.execute("CREATE TABLE APP.F9860 (SIOBNM VARCHAR(10))");
            s.execute("CREATE TABLE APP.F00941 (EMENHV VARCHAR(10), EMPATHCD VARCHAR(10))");
            s.execute("CREATE TABLE APP.F00942 (EMPATHCD VARCHAR(10), EMRLS VARCHAR(10), EMXMLP VARCHAR(1))");
            s.execute("INSERT INTO APP.F00941 VALUES ('JPY920', 'PY920')");
            s.execute("INSERT INTO APP.F00942 VALUES ('PY920', 'E920', 'Y')");
        }
        // The signed-on session, as the security server would hand it to JDBSystem's callers.
        Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Session.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getUser": return "udc";
                case "getEnvironment": return "JPY920";
                case "getRole": return JDB.ALL_ROLES;
                case "getDatabaseSignon": return new DatabaseSignon("udc", "udc");
                default: return null;
                }
            });
        JDBDatabaseAccess control = JDBSystem.getLogicalConnection(session, new SimpleObjectLookupService(
            new BaseDatabaseDataSource("System - UDB", DatabaseType.UDB, "UDCSYS", "APP")));
        try {
            assertEquals("PY920", PathcodeLookupService.getPathcode(session, control));
            assertTrue(AppsReleaseInfo.getSingleton().compareAppsRelease(control, "JPY920", AppsReleaseInfo.E90) > 0);
        } finally {
            control.close();
        }
    }
}
