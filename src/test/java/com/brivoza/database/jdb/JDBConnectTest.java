package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBTableSpec;
import com.brivoza.database.services.base.NativeDDInfo;
import com.brivoza.database.services.pathcode.AppsReleaseInfo;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.Service;
import com.brivoza.services.ServiceException;
import com.brivoza.services.ServiceFactory;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.SimpleObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server-style connections that JDB and JDBSystem make through JDBConnectorImpl, on the system
 * tables of udb-system.sql in the UDB stand-in's database UDCSYS. JDB.connect signs on with the
 * database security server that jdbconnect/jas.ini (test resources) sets up.
 */
class JDBConnectTest {

    private static final String DATABASE = "UDCSYS";
    private static final JDBTable ADDRESS = new JDBTable("F0101T");
    private static final JDBField AN8 = new JDBField("ABAN8");
    private static final JDBField ALPH = new JDBField("ABALPH");

    /**
     * The object lookup service that the host names for JDB.connect: every object in UDCSYS.
     */
    public static class Lookup implements ServiceFactory {
        public Service findService(Properties properties) throws ServiceException {
            try {
                return new SimpleObjectLookupService(new BaseDatabaseDataSource("System - UDB", DatabaseType.UDB, DATABASE, "APP"));
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }
    }

    @BeforeAll
    static void createSystemTables() throws Exception {
        System.setProperty("default_path", new File(JDBConnectTest.class.getResource("/jdbconnect/jas.ini").toURI()).getParent());
        System.setProperty(ObjectLookupService.class.getName(), Lookup.class.getName());
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        String script = new String(JDBConnectTest.class.getResourceAsStream("/udb-system.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement s = c.createStatement()) {
            for (String sql : script.split(";")) {
                s.execute(sql);
            }
            s.execute("CREATE TABLE APP.F0101T (ABAN8 INTEGER, ABALPH VARCHAR(40))");
            // The user's security record: password "secret" in the blob, the database user it connects as.
            try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F98OWSEC (SCUSER, SCSECUSR, SCSECF1, SCSECFRQ,"
                    + " SCATTEMPTS, SCRETRY, SCEUSER, SCSRVBLOBA) VALUES ('ANNA', 'udc', ' ', 0, 3, 0, '01', ?)")) {
                p.setBytes(1, "secret".getBytes(StandardCharsets.UTF_8));
                p.execute();
            }
            // The table's spec, serialized into F989999 as spec generation stores it.
            ByteArrayOutputStream spec = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(spec)) {
                out.writeObject(new JDBCompositeTableDDInfo(new JDBTableSpec("F0101T", "Address Book", new JDBField[] { AN8, ALPH }),
                    new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABALPH", 40, 2) }));
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F989999 VALUES ('F0101T', 'COMPOSITE_TABLE', 'DEFAULT', '', ?)")) {
                p.setBytes(1, spec.toByteArray());
                p.execute();
            }
        }
    }

    @Test
    void signedOnConnectionInsertsSelectsUpdatesAndDeletes() throws Exception {
        JDBDatabaseAccess access = JDB.connect("ANNA", "secret", "JPY920");
        try {
            assertEquals(1, access.insert(ADDRESS, new JDBFieldAssignment(new JDBField[] { AN8, ALPH },
                                                                          new Object[] { Integer.valueOf(1), "Able" })));
            JDBFieldComparison first = new JDBFieldComparison(AN8, JDBComparisonOp.EQ, 1);
            assertEquals(1, access.update(ADDRESS, first, new JDBFieldAssignment(ALPH, "Baker")));
            assertEquals("Baker", access.selectSingleRow(ADDRESS, new JDBField[] { ALPH }, first, null).getString(ALPH));
            assertEquals(1, access.delete(ADDRESS, first));
            assertEquals(0, access.count(ADDRESS));
        } finally {
            access.close();
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        JDBException e = assertThrows(JDBException.class, () -> JDB.connect("ANNA", "wrong", "JPY920"));
        assertEquals(JDBErrorCode.SECURITY_ERROR, e.getErrorCode());
    }

    @Test
    void sessionConnectionReadsSystemTablesThroughBootstrapSpecs() throws Exception {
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
        JDBDatabaseAccess control = JDBSystem.getLogicalConnection(session, (ObjectLookupService) new Lookup().findService(null));
        try {
            assertEquals("PY920", PathcodeLookupService.getPathcode(session, control));
            assertTrue(AppsReleaseInfo.getSingleton().compareAppsRelease(control, "JPY920", AppsReleaseInfo.E90) > 0);
        } finally {
            control.close();
        }
    }
}
