package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import stubs.enterpriseserver.EnterpriseServerStandIn;
import stubs.license.LicenseServerStandIn;

/**
 * Shared test hosts of UDC Compare.
 * <ul>
 * <li>MariaDB holding F0004/F0005: system properties udc.db.url, udc.db.user, udc.db.password (defaults
 * jdbc:mysql://127.0.0.1:3306/udctest, udc, udc). {@link #seedUdcTables()} owns the rows of the system
 * codes T1, T2 and T3 only, so other tests' rows in the same tables stay.</li>
 * <li>Embedded Derby: {@link #freshDerby()} gives the calling test class an empty settings database (the
 * program's tables) under a scratch derby.system.home; call it in @BeforeAll before anything opens Derby.</li>
 * <li>Stand-ins on free ports: {@link #licenceServer()}, {@link #enterpriseServer(int)}.</li>
 * </ul>
 */
public final class UdcTestHosts {

    /**
     * The properties are read once, when the class loads.
     */
    public static final String DB_URL = System.getProperty("udc.db.url", "jdbc:mysql://127.0.0.1:3306/udctest");
    public static final String DB_USER = System.getProperty("udc.db.user", "udc");
    public static final String DB_PASSWORD = System.getProperty("udc.db.password", "udc");

    /** The seeded F0004 rows: SY|RT|DL01|CDL|LN2|CNUM. */
    public static final List<String> TYPES = List.of(
            "T1|01|Test Type One|3|N|N", "T1|02|Test Type Two|2|N|Y", "T2|01|Second Code|10|Y|N", "T3|01|Third Code|1|N|N");
    /** The seeded F0005 rows, trimmed as the program reads them: SY|RT|KY|DL01|DL02|SPHD. */
    public static final List<String> VALUES = List.of(
            "T1|01|ABC|Alpha|Alpha Line 2|", "T1|01|DEF|Delta||X", "T1|02|10|Ten||", "T2|01|1|One||Y", "T3|01|Z|Zed||");

    private UdcTestHosts() {
    }

    public static Connection mariaDb() throws SQLException {
        return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
    }

    /**
     * Creates F0004 and F0005 when missing and replaces the rows of T1, T2 and T3 with TYPES and VALUES
     * (keys stored right-aligned in 10 characters, as the ERP keeps them).
     */
    public static void seedUdcTables() throws SQLException {
        try (Connection c = mariaDb(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS F0004 (DTSY VARCHAR(4), DTRT VARCHAR(2), DTDL01 VARCHAR(30),"
                    + " DTCDL INT, DTLN2 VARCHAR(1), DTCNUM VARCHAR(1))");
            s.execute("CREATE TABLE IF NOT EXISTS F0005 (DRSY VARCHAR(4), DRRT VARCHAR(2), DRKY VARCHAR(10),"
                    + " DRDL01 VARCHAR(30), DRDL02 VARCHAR(30), DRSPHD VARCHAR(10))");
            // Only T1, T2 and T3 are deleted, so reseeding can be repeated while rows of other
            // system codes stay.
            s.execute("DELETE FROM F0004 WHERE DTSY IN ('T1','T2','T3')");
            s.execute("DELETE FROM F0005 WHERE DRSY IN ('T1','T2','T3')");
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO F0004 (DTSY,DTRT,DTDL01,DTCDL,DTLN2,DTCNUM) VALUES (?,?,?,?,?,?)")) {
                for (String row : TYPES) {
                    String[] v = row.split("\\|", -1);
                    ps.setString(1, v[0]);
                    ps.setString(2, v[1]);
                    ps.setString(3, v[2]);
                    // DTCDL is an INT column, so the text is parsed.
                    ps.setInt(4, Integer.parseInt(v[3]));
                    ps.setString(5, v[4]);
                    ps.setString(6, v[5]);
                    ps.execute();
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO F0005 (DRSY,DRRT,DRKY,DRDL01,DRDL02,DRSPHD) VALUES (?,?,?,?,?,?)")) {
                for (String row : VALUES) {
                    String[] v = row.split("\\|", -1);
                    for (int i = 0; i < v.length; i++) {
                        // Index 2 is DRKY. "ABC" is stored as seven spaces followed by ABC, while
                        // VALUES holds the trimmed key the program is expected to read.
                        ps.setString(i + 1, i == 2 ? String.format("%10s", v[i]) : v[i]);
                    }
                    ps.execute();
                }
            }
        }
    }

    /** The rows of TYPES or VALUES whose system code is one of the given codes. */
    public static List<String> rowsOf(List<String> rows, String... systemCodes) {
        List<String> result = new ArrayList<>();
        for (String row : rows) {
            // The system code is the text before the first "|", so every row must contain one.
            if (List.of(systemCodes).contains(row.substring(0, row.indexOf('|')))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * A direct-database connection (type 1) to the test MariaDB through JdbcConnectionManager's MySQL
     * type (4); catalog and schema are the database of udc.db.url. Not stored.
     */
    public static UdcConnectionSettings directDbConnection(String name) {
        URI uri = URI.create(DB_URL.substring("jdbc:".length()));
        String database = uri.getPath().substring(1);
        UdcConnectionSettings c = new UdcConnectionSettings();
        c.setName(name);
        c.setEnvironment("TEST");
        c.setConnectionType(1);
        c.setDbType(4);
        c.setServer(uri.getHost());
        // getPort is -1 when the URL names no port, and then 3306 is used.
        c.setPort(uri.getPort() > 0 ? uri.getPort() : 3306);
        c.setCatalog(database);
        c.setSchema(database);
        c.setJdeUser(DB_USER);
        c.setJdePassword(DB_PASSWORD);
        return c;
    }

    /** An E1 XML connection (type 0) to an enterprise server on localhost:port. Not stored. */
    public static UdcConnectionSettings xmlConnection(String name, int port) {
        UdcConnectionSettings c = new UdcConnectionSettings();
        c.setName(name);
        c.setEnvironment("JPS920");
        c.setConnectionType(0);
        c.setServer("localhost");
        c.setPort(port);
        c.setJdeUser("JDE");
        c.setJdePassword("secret");
        return c;
    }

    /**
     * An empty settings database with the program's tables (made by the program's own init step) under a
     * scratch derby.system.home, which is set once per JVM unless already given.
     */
    public static void freshDerby() throws Exception {
        if (System.getProperty("derby.system.home") == null) {
            // The home is set only once, so later classes reuse the same directory. A home given
            // on the command line is kept.
            System.setProperty("derby.system.home", Files.createTempDirectory("udc-derby").toString());
        }
        // The database is reset before init, so init creates the program's tables empty.
        EmbeddedDbHelper.resetDatabase("settings");
        new UdcCompareApplication().initializeApplicationDatabases();
    }

    /** A connection to the settings database; the caller closes it. */
    public static Connection derby() {
        return DerbyDatabaseHelper.openEmbeddedDatabase();
    }

    /** Each row of the query as its columns joined with "|" (null as ""). */
    public static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    // A SQL NULL becomes "", so a null last column leaves the row ending in "|".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i) == null ? "" : rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The licence stand-in (always refuses) on a free port; stop it when done. */
    public static LicenseServerStandIn licenceServer() throws IOException {
        return new LicenseServerStandIn(0, LicenseServerStandIn.DEFAULT_BASE_PATH);
    }

    /** The enterprise-server stand-in, started on the port (e.g. freePort()), reading the test MariaDB; stop it when done. */
    public static EnterpriseServerStandIn enterpriseServer(int port) throws IOException {
        return enterpriseServer(port, DB_PASSWORD);
    }

    /** The same, logging on to the MariaDB with this password (a wrong one makes it answer with error reports). */
    public static EnterpriseServerStandIn enterpriseServer(int port, String dbPassword) throws IOException {
        EnterpriseServerStandIn server = new EnterpriseServerStandIn(port, DB_URL, DB_USER, dbPassword);
        server.start();
        return server;
    }

    public static int freePort() throws IOException {
        // Port 0 binds an ephemeral port. The socket is closed at once so the caller can bind the
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
