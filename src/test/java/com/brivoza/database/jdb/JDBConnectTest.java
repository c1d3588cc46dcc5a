/*
 * createSystemTables runs once per class and sets up everything the tests need. It points
 * default_path at the jdbconnect resources, names Lookup as the ObjectLookupService factory, loads
 * the DB2 app driver and runs udb-system.sql on UDCSYS. It then adds F0101T, one security row,
 * serialized specs in F989999, an audited table with its shadow, F9500001 settings and F95321
 * set-ID rows. The tests connect through JDB.connect, JDB.connectExtendedToken or
 * JDBSystem.getLogicalConnection with the SESSION proxy, and close the connection in finally.
 * JDBConnectProxyTest also calls createSystemTables and storeSpec is package-visible.
 */
package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.cfrconfig.CFRConfigEntry;
import com.brivoza.database.services.cfrconfig.CFRConfigLookupService;
import com.brivoza.database.services.pathcode.AppsReleaseInfo;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.setid.SetIDDetailValueLookupService;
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
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server-style connections that JDB and JDBSystem make through JDBConnectorImpl, on the system
 * tables of udb-system.sql in the UDB stand-in's database UDCSYS, with the audit of a table and the
 * 21 CFR 11 and set-ID lookups over them. JDB.connect signs on with the database security server
 * that jdbconnect/jas.ini (test resources) sets up.
 */
class JDBConnectTest {

    /**
     * The same name is used in the direct JDBC URL "jdbc:db2:UDCSYS" and as the data source's
     * database in Lookup, so the test's own statements and JDB's connections work on the same
     * tables.
     */
    private static final String DATABASE = "UDCSYS";
    private static final JDBTable ADDRESS = new JDBTable("F0101T");
    private static final JDBField AN8 = new JDBField("ABAN8");
    private static final JDBField ALPH = new JDBField("ABALPH");
    /** An audited table of the test: its audit table configuration (F9500001, code 5) names the shadow table F0101AUS. */
    private static final JDBTable AUDITED = new JDBTable("F0101AU");
    /**
     * The closing parenthesis is part of this text, so it is appended directly after a table's own
     * two columns. The six columns match the last six fields given to storeSpec for F0101AU.
     */
    private static final String AUDIT_COLUMNS = ", CFRGUID VARCHAR(36), CFRUSER VARCHAR(10), CFRPID VARCHAR(10),"
        + " CFRMKEY VARCHAR(30), ISDELETE VARCHAR(1), CFRSEQN INTEGER)";

    /** The signed-on session, as the security server would hand it to JDBSystem's callers. */
    private static final Session SESSION = (Session) Proxy.newProxyInstance(JDBConnectTest.class.getClassLoader(),
        new Class[] { Session.class }, (proxy, method, args) -> {
            // The proxy answers four methods by name and returns null for every other method. For
            // a method with a primitive return type, Proxy turns that null into a
            // NullPointerException.
            switch (method.getName()) {
            case "getUser": return "udc";
            case "getEnvironment": return "JPY920";
            case "getRole": return JDB.ALL_ROLES;
            // This is the same database user as the SCSECUSR of the security row inserted below.
            case "getDatabaseSignon": return new DatabaseSignon("udc", "udc");
            default: return null;
            }
        });

    /**
     * The object lookup service that the host names for JDB.connect: every object in UDCSYS.
     */
    public static class Lookup implements ServiceFactory {
        /**
         * The properties are ignored. Each call builds a new lookup over the single UDB data
         * source "System - UDB", the name that also appears as DATS in the F9500001 rows and in
         * the audit detail.
         */
        public Service findService(Properties properties) throws ServiceException {
            try {
                return new SimpleObjectLookupService(new BaseDatabaseDataSource("System - UDB", DatabaseType.UDB, DATABASE, "APP"));
            } catch (Exception e) {
                // Any failure while building the data source or service is wrapped, since
                // findService may only throw ServiceException.
                throw new ServiceException(e);
            }
        }
    }

    @BeforeAll
    static void createSystemTables() throws Exception {
        // default_path is the directory holding jdbconnect/jas.ini. The resource URL goes through
        // a URI so that escaped characters in the path are decoded.
        System.setProperty("default_path", new File(JDBConnectTest.class.getResource("/jdbconnect/jas.ini").toURI()).getParent());
        // The system property's key is the interface's class name and its value is the factory's
        // class name.
        System.setProperty(ObjectLookupService.class.getName(), Lookup.class.getName());
        // Loading the class registers the driver with DriverManager before the first
        // getConnection.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        String script = new String(JDBConnectTest.class.getResourceAsStream("/udb-system.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement s = c.createStatement()) {
            // Every ";" ends a statement, so the script must not have semicolons inside literals.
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
            // The two-argument overload stores the spec as a COMPOSITE_TABLE composite of the
            // table spec and the column info.
            storeSpec(c, "F0101T", new JDBField[] { AN8, ALPH }, new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABALPH", 40, 2) });
            // The audited table with its six audit columns, in the table and its spec, and its shadow table.
            s.execute("CREATE TABLE APP.F0101AU (ABAN8 INTEGER, ABALPH VARCHAR(40)" + AUDIT_COLUMNS);
            s.execute("CREATE TABLE APP.F0101AUS (ABAN8 INTEGER, ABALPH VARCHAR(40)" + AUDIT_COLUMNS);
            // The field array and the DDInfo array line up by position, eight entries each, in the
            // same order as the table's columns.
            storeSpec(c, "F0101AU", new JDBField[] { AN8, ALPH, new JDBField("CFRGUID"), new JDBField("CFRUSER"), new JDBField("CFRPID"),
                new JDBField("CFRMKEY"), new JDBField("ISDELETE"), new JDBField("CFRSEQN") },
                new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABALPH", 40, 2), new NativeDDInfo("CFRGUID", 36, 2),
                    new NativeDDInfo("CFRUSER", 10, 2), new NativeDDInfo("CFRPID", 10, 2), new NativeDDInfo("CFRMKEY", 30, 2),
                    new NativeDDInfo("ISDELETE", 1, 2), new NativeDDInfo("CFRSEQN", 8, 9) });
            // The 21 CFR 11 settings: toggle and text (code 1), audit of F0101AU (code 5), signatures (code 6).
            try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F9500001 (CFRCFGCD, CFRENV, OBNM, CFRPATH, CFRTOGGLE,"
                    + " CFRTXTMSG, CFRNUMSIG, CFRDFTUSR, CFRPREUSR, CFRRSN1, CFRRSN2, CFREXCSIG, DATS, ATBLE, CFRAUDIT)"
                    + " VALUES (?, 'JPY920', ?, 'PY920', ?, ?, ?, ?, ?, 0, 0, 0, 'System - UDB', ?, 1)")) {
                // Each row fills the eight placeholders in order: CFRCFGCD, OBNM, CFRTOGGLE,
                // CFRTXTMSG, CFRNUMSIG, CFRDFTUSR, CFRPREUSR and ATBLE. Row "5" names F0101AUS,
                // the shadow table the audit test expects. Rows "1" and "6" are read back in the
                // last test as "1 Sign it" and "2 true 1".
                for (Object[] row : new Object[][] { { "1", " ", 1, "Sign it", 0, 0, 0, " " },
                        { "5", "F0101AU", 0, " ", 0, 0, 0, "F0101AUS" }, { "6", "P0101", 0, "Twice", 2, 1, 1, " " } }) {
                    for (int i = 0; i < row.length; i++) {
                        // setObject passes each Integer or String through as-is for its column.
                        p.setObject(i + 1, row[i]);
                    }
                    p.execute();
                }
            }
            s.execute("CREATE TABLE APP.F95321 (TGSETID VARCHAR(10), TGGROUP VARCHAR(10), TGTYPE VARCHAR(2), TGKEY1 VARCHAR(30),"
                + " TGKEY2 VARCHAR(30), TGKEYVAL VARCHAR(30))");
            // The two rows share every key column and differ only in TGKEYVAL, so a lookup on S1,
            // G1, 01, K1, K2 expects "A" and "B".
            s.execute("INSERT INTO APP.F95321 VALUES ('S1', 'G1', '01', 'K1', 'K2', 'A'), ('S1', 'G1', '01', 'K1', 'K2', 'B')");
        }
    }

    /**
     * Stores the table's spec.
     */
    private static void storeSpec(Connection c, String table, JDBField[] fields, DDInfo[] info) throws Exception {
        // Every table stored through this overload gets the description "Address Book".
        storeSpec(c, table, "COMPOSITE_TABLE", new JDBCompositeTableDDInfo(new JDBTableSpec(table, "Address Book", fields), info));
    }

    /**
     * Stores a spec of the type, serialized into F989999 as spec generation stores it.
     */
    static void storeSpec(Connection c, String name, String type, Serializable spec) throws Exception {
        // The spec is written with Java serialization, so every object it holds must be
        // Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(spec);
        }
        // The values follow F989999's column order from udb-system.sql: name, type, two fixed
        // values and the serialized bytes.
        try (PreparedStatement p = c.prepareStatement("INSERT INTO APP.F989999 VALUES (?, ?, 'DEFAULT', '', ?)")) {
            p.setString(1, name);
            p.setString(2, type);
            p.setBytes(3, bytes.toByteArray());
            p.execute();
        }
    }

    @Test
    void signedOnConnectionInsertsSelectsUpdatesAndDeletes() throws Exception {
        JDBDatabaseAccess access = JDB.connect("ANNA", "secret", "JPY920");
        try {
            // Each step expects a row count: 1 inserted, 1 updated, the updated name read back, 1
            // deleted, and 0 rows left.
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
    void emptyLongNumberIsWrittenAsNull() throws Exception {
        JDBTable table = new JDBTable("F0101N");
        JDBField number = new JDBField("ABUPMJ");
        try (Connection c = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement s = c.createStatement()) {
            // The test creates its own table with a BIGINT column and a spec for it, so F0101T
            // stays as the other tests expect.
            s.execute("CREATE TABLE APP.F0101N (ABAN8 INTEGER, ABUPMJ BIGINT)");
            storeSpec(c, "F0101N", new JDBField[] { AN8, number }, new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABUPMJ", 8, 5) });
        }
        JDBDatabaseAccess access = JDB.connect("ANNA", "secret", "JPY920");
        try {
            // The number field is given null; the select must return null rather than zero.
            access.insert(table, new JDBFieldAssignment(new JDBField[] { AN8, number }, new Object[] { Integer.valueOf(1), null }));
            assertNull(access.selectSingleRow(table, new JDBField[] { number }, null, null).getValue(number));
        } finally {
            access.close();
        }
    }

    @Test
    void auditedInsertWritesItsHeaderAndDetailRows() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement s = c.createStatement()) {
            // ANNA's address book number and full name, which the header carries
            s.execute("INSERT INTO APP.F0092 VALUES ('ANNA', 1)");
            s.execute("INSERT INTO APP.F0111 VALUES (1, 0, 'Anna Able')");
            // The JDB connection is separate from the plain JDBC connection c, which stays open to
            // read back what the insert wrote.
            JDBDatabaseAccess access = JDB.connect("ANNA", "secret", "JPY920");
            try {
                access.insert(AUDITED, new JDBFieldAssignment(new JDBField[] { AN8, ALPH }, new Object[] { Integer.valueOf(1), "Able" }));
            } finally {
                access.close();
            }
            // Each join on CFRGUID links the audited row to its header in F9500003 and its detail
            // in F9500004. The expected values are the user from F0092, the full name from F0111,
            // the table, the shadow table from F9500001 code 5 and the data source name from
            // Lookup.
            ResultSet rs = s.executeQuery("SELECT h.CFRUSER, h.FULLNAME, d.OBNM, d.ATBLE, d.DATS FROM APP.F0101AU t"
                + " JOIN APP.F9500003 h ON h.CFRGUID = t.CFRGUID JOIN APP.F9500004 d ON d.CFRGUID = t.CFRGUID");
            assertTrue(rs.next());
            assertEquals("ANNA|Anna Able|F0101AU|F0101AUS|System - UDB", String.join("|", rs.getString(1), rs.getString(2),
                rs.getString(3), rs.getString(4), rs.getString(5)));
        }
    }

    @Test
    void extendedTokenSignonConnects() throws Exception {
        // the database security server issues no token
        JDBDatabaseAccess access = JDB.connectExtendedToken("ANNA", "secret", "JPY920", JDB.ALL_ROLES);
        try {
            assertEquals(0, access.count(ADDRESS));
        } finally {
            access.close();
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        JDBException e = assertThrows(JDBException.class, () -> JDB.connect("ANNA", "wrong", "JPY920"));
        // A wrong password fails the sign-on with SECURITY_ERROR rather than returning a
        // connection.
        assertEquals(JDBErrorCode.SECURITY_ERROR, e.getErrorCode());
    }

    @Test
    void sessionConnectionReadsSystemTablesThroughBootstrapSpecs() throws Exception {
        // Here the Lookup service is passed in explicitly, whereas the next test passes null.
        JDBDatabaseAccess control = JDBSystem.getLogicalConnection(SESSION, (ObjectLookupService) new Lookup().findService(null));
        try {
            assertEquals("PY920", PathcodeLookupService.getPathcode(SESSION, control));
            // A positive result means the release for JPY920 compares as later than E90.
            assertTrue(AppsReleaseInfo.getSingleton().compareAppsRelease(control, "JPY920", AppsReleaseInfo.E90) > 0);
        } finally {
            control.close();
        }
    }

    @Test
    void systemConnectionServicesGiveCfrSettingsAndSetIDValues() throws Exception {
        JDBDatabaseAccess control = JDBSystem.getLogicalConnection(SESSION, null);
        try {
            CFRConfigLookupService cfr = new CFRConfigLookupService(control, null, SESSION, null);
            // Code 1 with a blank object gives toggle 1 and text "Sign it". Code 6 for P0101 gives
            // the signature settings.
            CFRConfigEntry toggle = cfr.get("1", "JPY920", " ", "PY920")[0];
            assertEquals("1 Sign it", toggle.getToggle() + " " + toggle.getTextMessage());
            CFRConfigEntry signatures = cfr.get("6", "JPY920", "P0101", "PY920")[0];
            assertEquals("2 true 1", signatures.getNumberOfSignature() + " " + signatures.getPassThroughStatus() + " "
                + signatures.getPrepopulatedUserStatus());
            // the set-ID values with a cache: the second answer comes from the cache
            SetIDDetailValueLookupService values = new SetIDDetailValueLookupService(control, JDBBootstrapCaches.getBootstrapServiceCache());
            assertArrayEquals(new String[] { "A", "B" }, values.getTableGroupKeyValue("S1", "G1", "01", "K1", "K2"));
            try (Connection c = DriverManager.getConnection("jdbc:db2:" + DATABASE)) {
                // After this delete F95321 is empty, so a database read would find no values, and
                // the second lookup can only answer "A" and "B" from its cache. The table stays
                // empty for any later test.
                c.createStatement().execute("DELETE FROM APP.F95321");
            }
            assertArrayEquals(new String[] { "A", "B" }, values.getTableGroupKeyValue("S1", "G1", "01", "K1", "K2"));
        } finally {
            control.close();
        }
    }
}
