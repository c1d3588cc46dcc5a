/*
 * Stores saved database connections, the last comparison run, application settings, cached-dataset
 * records, error records and report history in an embedded Derby database. openEmbeddedDatabase
 * connects with create=true, so the first call creates the database. intializeEmbeddedDatabase
 * must run before any read or write: it creates each missing table and adds columns that older
 * databases lack. Each data method opens its own connection and closes it through
 * try-with-resources, so no connection is held between calls. The lastused and settings tables
 * keep a single row with id 1. Their write methods first check whether that row exists, then
 * choose UPDATE or INSERT.
 */
package com.galtavo.application.udccompare.embeddeddb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the embedded Derby database to store connections.
 */
public class DerbyDatabaseHelper {

        // Derby JDBC connection string
        private static final String PROTOCOL = "jdbc:derby:";
        /**
         * A bare name with no path, so Derby resolves it against derby.system.home, or against the
         * working directory when that property is unset. The table also named settings is a
         * separate object inside this database.
         */
        private static final String DB_NAME = "settings";

        // Connections table
        private static final String TABLE_CONN = "connections";

        // Columns
        // conn_* = Connections
        // set_* = Settings

        // Last Used Connections table
        private static final String TABLE_LASTUSED = "lastused";
        // Columns
        // last_* = Last Used

        // Settings Table
        private static final String TABLE_SETTINGS = "settings";
        // Cache Datasets
        private static final String TABLE_CACHEDATASETS = "cachedatasets";

        // Build/Error Log Table
        private static final String TABLE_CACHE_ERRORS = "cache_errors";

        // Report History Table
        private static final String TABLE_REPORT_HISTORY = "report_history";

        // Open the database
        public static Connection openEmbeddedDatabase() {

                // When the open fails, an unchecked exception is thrown that carries the original
                // SQLException as its cause, so callers never receive null.
                Connection conn = null;

                try {
                        // The URL is "jdbc:derby:settings;create=true". The create attribute makes
                        // Derby create the database on the first connect and simply open it on
                        // later ones.
                        conn = DriverManager.getConnection(PROTOCOL + DB_NAME + ";" + "create=true");
                } catch (SQLException sqle) {
                        // Throwing here means every caller either gets a live Connection or an
                        // exception. The null initializer is never returned.
                        throw new IllegalStateException(sqle.getMessage(), sqle);
                }

                return conn;

        }

        // Close the database
        public static void closeEmbeddedDatabase(Connection conn) {
                try {
                        // Expects a non-null connection; a null makes this throw a
                        // NullPointerException, which the SQLException catch does not handle.
                        conn.close();
                } catch (SQLException sqle) {
                        // A failed close is only printed and not rethrown, so callers such as the
                        // finally block in intializeEmbeddedDatabase still finish normally.
                        System.out.println(sqle.getMessage());
                }
        }

        // Run at application setup - Ensure tables exist
        public static void intializeEmbeddedDatabase() {

                // One connection and one Statement serve every DDL step below. Both are released
                // in the finally block even if a step fails.
                Connection conn = openEmbeddedDatabase();

                /*
                 * The process here is to query the table and if an error occurs,
                 * create the table. Given Derby does not have an "Create Table
                 * IF NON-EXISTENT" This is part of the createTableIfMissing method below.
                 */
                try (Statement s = conn.createStatement();) {

                        // CONNECTIONS TABLE
                        createTableIfMissing(s, TABLE_CONN,
                                        "CREATE TABLE " + TABLE_CONN
                                                        + " (conn_name VARCHAR(100) NOT NULL, conn_env VARCHAR(20), conn_server VARCHAR(100), conn_userid VARCHAR(100), conn_password VARCHAR(256), conn_port INT, conn_catalog VARCHAR(250), conn_schema VARCHAR(50), conn_connectiontype INT, conn_dbtype INT, conn_props VARCHAR(150), conn_lastload TIMESTAMP, PRIMARY KEY (conn_name))");

                        // LASTUSED TABLE
                        createTableIfMissing(s, TABLE_LASTUSED,
                                        "CREATE TABLE " + TABLE_LASTUSED
                                                        + " (last_id INT NOT NULL, last_left VARCHAR(100), last_leftmode INT, last_right VARCHAR(100), last_rightmode INT, last_systemscope VARCHAR(1000), last_diffonly INT, last_lastfile VARCHAR(1000), last_lastrun TIMESTAMP, PRIMARY KEY (last_id))");

                        // SETTINGS TABLE
                        createTableIfMissing(s, TABLE_SETTINGS,
                                        "CREATE TABLE " + TABLE_SETTINGS
                                                        + " (set_id INT NOT NULL, set_lastfile VARCHAR(1000), set_lastexportfolder VARCHAR(1000), set_lastcomparefolder VARCHAR(1000), PRIMARY KEY (set_id))");
                        // Migration: add set_lastexportfolder and set_lastcomparefolder to existing
                        // installations
                        for (String col : new String[] { "set_lastexportfolder", "set_lastcomparefolder" }) {
                                // On a database created just above, these columns already exist,
                                // so each ALTER fails and the error is swallowed. On an older
                                // settings table the ALTER adds the column. Any other SQLException
                                // is swallowed the same way.
                                try {
                                        s.execute("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + col
                                                        + " VARCHAR(1000)");
                                } catch (SQLException e) {
                                        // Column already exists - migration already applied
                                }
                        }

                        // CACHEDATASETS TABLE
                        createTableIfMissing(s, TABLE_CACHEDATASETS,
                                        "CREATE TABLE " + TABLE_CACHEDATASETS
                                                        + " (cache_id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, cache_connection VARCHAR(100), cache_started TIMESTAMP, cache_systemcode VARCHAR(1000), cache_description VARCHAR(255), cache_status INT, cache_duration BIGINT, PRIMARY KEY (cache_id))");
                        // Migration: add cache_description to existing installations
                        try {
                                // The same add-or-ignore step as above, here for
                                // cache_description. It is a no-op on a freshly created
                                // cachedatasets table.
                                s.execute("ALTER TABLE " + TABLE_CACHEDATASETS
                                                + " ADD COLUMN cache_description VARCHAR(255)");
                        } catch (SQLException e) {
                                // Column already exists
                        }

                        // CACHEERRORS TABLE
                        createTableIfMissing(s, TABLE_CACHE_ERRORS,
                                        "CREATE TABLE " + TABLE_CACHE_ERRORS
                                                        + " (err_id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, cache_id BIGINT, err_system VARCHAR(10), err_prodcode VARCHAR(10), err_key VARCHAR(10), err_stage VARCHAR(20), err_message VARCHAR(2000), err_timestamp TIMESTAMP, PRIMARY KEY (err_id))");

                        // REPORT_HISTORY TABLE
                        createTableIfMissing(s, TABLE_REPORT_HISTORY,
                                        "CREATE TABLE " + TABLE_REPORT_HISTORY
                                                        + " (rh_id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, rh_tasktype VARCHAR(100), rh_started TIMESTAMP, rh_outputfolder VARCHAR(1000), rh_status INT, rh_duration BIGINT, rh_filename VARCHAR(255), rh_connections VARCHAR(1000), PRIMARY KEY (rh_id))");
                        // Each entry carries its own SQL type because the columns differ, for
                        // example "rh_filename VARCHAR(255)". The ALTER is built by plain
                        // concatenation of the table name and this entry.
                        for (String col : new String[] { "rh_duration BIGINT", "rh_filename VARCHAR(255)",
                                        "rh_connections VARCHAR(1000)" }) {
                                try {
                                        s.execute("ALTER TABLE " + TABLE_REPORT_HISTORY + " ADD COLUMN " + col);
                                } catch (SQLException e) {
                                        // Column already exists
                                }
                        }

                } catch (SQLException se) {
                        // Every step above catches its own errors, so only a failure to create or
                        // close the Statement reaches this handler. The error is printed and not
                        // rethrown.
                        System.out.println(se.getMessage());
                } finally {
                        // The connection is closed whether the setup succeeded or not. Closing
                        // does not throw a checked exception, because closeEmbeddedDatabase
                        // catches it.
                        closeEmbeddedDatabase(conn);
                }

        }

        /**
         * Any error from the probe query, not only a missing table, leads to a CREATE attempt. A
         * failed CREATE is printed and not thrown, so setup continues with the next table.
         */
        private static void createTableIfMissing(Statement s, String tableName, String createDdl) {
                try {
                        // FETCH FIRST 1 ROWS ONLY keeps the probe cheap however many rows the
                        // table holds. Only whether the query throws matters; the result is never
                        // read.
                        s.executeQuery("SELECT 1 FROM " + tableName + " FETCH FIRST 1 ROWS ONLY");
                        // Table exists - nothing to do
                } catch (SQLException se) {
                        // Table missing (or inaccessible) - attempt to create it
                        try {
                                s.execute(createDdl);
                        } catch (SQLException createEx) {
                                System.out.println(createEx.getMessage());
                        }
                }
        }

        // Inserts a new connection into the database
        public static void insertConnection(UdcConnectionSettings connection) throws SQLException {

                // conn_name is the primary key, so inserting a name that already exists raises an
                // SQLException to the caller. It does not overwrite the existing row.
                String sqlInsert = "INSERT INTO " + TABLE_CONN
                                + " (conn_name, conn_env, conn_server, conn_userid, conn_password, conn_port, conn_catalog, conn_schema, conn_connectiontype, conn_dbtype, conn_props, conn_lastload) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                // Try-with-resources closes the statement first and the connection second, even
                // when execute throws.
                try (Connection conn = openEmbeddedDatabase();
                                PreparedStatement ps = conn.prepareStatement(sqlInsert);) {

                        // The placeholders are filled in table-column order, with the name in
                        // position 1 and the timestamp in position 12.
                        bindConnection(ps, connection);

                        ps.execute();

                }

        }

        // Updates a connection with the same name as the record passed in
        public static void updateConnection(UdcConnectionSettings connection) throws SQLException {

                // conn_name appears only in the WHERE clause, so this method cannot rename a
                // connection. If no row has that name, zero rows change and no error is raised.
                String sqlUpdate = "UPDATE " + TABLE_CONN
                                + " SET conn_env=?, conn_server=?, conn_userid=?, conn_password=?, conn_port=?, conn_catalog=?, conn_schema=?, conn_connectiontype=?, conn_dbtype=?, conn_props=?, conn_lastload=? WHERE conn_name=?";

                try (Connection conn = openEmbeddedDatabase();
                                PreparedStatement ps = conn.prepareStatement(sqlUpdate);) {

                        ps.setString(1, connection.getEnvironment());
                        ps.setString(2, connection.getServer());
                        ps.setString(3, connection.getJdeUser());
                        ps.setString(4, connection.getJdePassword());
                        ps.setInt(5, connection.getPort());
                        ps.setString(6, connection.getCatalog());
                        ps.setString(7, connection.getSchema());
                        ps.setInt(8, connection.getConnectionType());
                        ps.setInt(9, connection.getDbType());
                        ps.setString(10, connection.getProperties());
                        // A null last-build time is written as SQL NULL because Timestamp.valueOf
                        // cannot take null. mapConnection reads such a NULL back as an unset
                        // field.
                        if (connection.getLastCacheBuild() != null) {
                                ps.setTimestamp(11, Timestamp.valueOf(connection.getLastCacheBuild()));
                        } else {
                                ps.setNull(11, java.sql.Types.TIMESTAMP);
                        }
                        // The name is bound last, as parameter 12, because it fills the WHERE
                        // clause. This is the reverse of bindConnection, where the name is
                        // parameter 1.
                        ps.setString(12, connection.getName());

                        ps.execute();

                }

        }

        // Binds the attributes of the "connection" object to the PreparedStatement
        private static void bindConnection(PreparedStatement ps, UdcConnectionSettings connection) throws SQLException {
                // The positions here must match the column list in insertConnection.
                // updateConnection uses a different order and does not call this method.
                ps.setString(1, connection.getName());
                ps.setString(2, connection.getEnvironment());
                ps.setString(3, connection.getServer());
                ps.setString(4, connection.getJdeUser());
                ps.setString(5, connection.getJdePassword());
                ps.setInt(6, connection.getPort());
                ps.setString(7, connection.getCatalog());
                ps.setString(8, connection.getSchema());
                ps.setInt(9, connection.getConnectionType());
                ps.setInt(10, connection.getDbType());
                ps.setString(11, connection.getProperties());
                if (connection.getLastCacheBuild() != null) {
                        ps.setTimestamp(12, Timestamp.valueOf(connection.getLastCacheBuild()));
                } else {
                        ps.setNull(12, java.sql.Types.TIMESTAMP);
                }
        }

        // Returns a specific connection using the connection name
        public static UdcConnectionSettings selectConnection(String connectionName) throws SQLException {

                // conn_name is the primary key, so the query returns at most one row.
                String sql = "SELECT * FROM " + TABLE_CONN + " WHERE conn_name=?";

                try (Connection conn = openEmbeddedDatabase();
                                PreparedStatement ps = conn.prepareStatement(sql);) {

                        ps.setString(1, connectionName);

                        try (ResultSet rs = ps.executeQuery();) {

                                // A name with no match returns null rather than throwing, so
                                // callers must check for null.
                                if (rs.next()) {
                                        return mapConnection(rs);
                                }

                                else
                                        return null;

                        }

                }

        }

        // Returns all connections within the embedded database
        public static List<UdcConnectionSettings> selectAllConnections() throws SQLException {

                List<UdcConnectionSettings> results = new ArrayList<UdcConnectionSettings>();
                // Sorting by name gives callers a stable alphabetical list. An empty table gives
                // an empty list, never null.
                String sql = "SELECT * FROM " + TABLE_CONN + " ORDER BY conn_name";

                try (Connection conn = openEmbeddedDatabase();
                                Statement s = conn.createStatement();
                                ResultSet rs = s.executeQuery(sql)) {

                        while (rs.next()) {
                                results.add(mapConnection(rs));
                        }

                }

                return results;

        }

        // Deletes a connection from the embedded database
        public static void deleteConnection(String connectionName) throws SQLException {

                // Deleting a name that does not exist changes no row and raises no error. Only the
                // connections table is touched; rows elsewhere that share the name stay in place.
                String sql = "DELETE FROM " + TABLE_CONN + " WHERE conn_name=?";

                try (Connection conn = openEmbeddedDatabase();
                                PreparedStatement ps = conn.prepareStatement(sql);) {
                        ps.setString(1, connectionName);
                        ps.execute();
                }

        }

        // Returns connections that have at least one completed cached dataset
        public static List<UdcConnectionSettings> selectConnectionsWithCompletedCache() throws SQLException {
                List<UdcConnectionSettings> results = new ArrayList<>();
                // A connection is listed only if at least one cachedatasets row has a
                // cache_connection equal to its name and a cache_status of 1. A connection that
                // appears in many such rows is still listed once, because EXISTS only tests for a
                // match.
                String sql = "SELECT c.* FROM " + TABLE_CONN + " c WHERE EXISTS "
                                + "(SELECT 1 FROM " + TABLE_CACHEDATASETS + " cd "
                                + "WHERE cd.cache_connection = c.conn_name "
                                + "AND cd.cache_status = 1) "
                                + "ORDER BY c.conn_name";

                try (Connection conn = openEmbeddedDatabase();
                                Statement s = conn.createStatement();
                                ResultSet rs = s.executeQuery(sql)) {

                        while (rs.next()) {
                                results.add(mapConnection(rs));
                        }
                }

                return results;
        }

        // Maps a JDBC resultset to a UdcConnectionSettings object
        private static UdcConnectionSettings mapConnection(ResultSet rs) throws SQLException {

                // The column names read here must match the CREATE TABLE for the connections
                // table.
                UdcConnectionSettings c = new UdcConnectionSettings();

                c.setName(rs.getString("conn_name"));
                c.setEnvironment(rs.getString("conn_env"));
                c.setServer(rs.getString("conn_server"));
                c.setJdeUser(rs.getString("conn_userid"));
                c.setJdePassword(rs.getString("conn_password"));
                // JDBC getInt returns 0 for SQL NULL, so a row with no port maps to port 0. The
                // same holds for the two type columns below.
                c.setPort(rs.getInt("conn_port"));
                c.setCatalog(rs.getString("conn_catalog"));
                c.setSchema(rs.getString("conn_schema"));
                c.setConnectionType(rs.getInt("conn_connectiontype"));
                c.setDbType(rs.getInt("conn_dbtype"));
                c.setProperties(rs.getString("conn_props"));

                // When conn_lastload is NULL, the field keeps whatever default
                // UdcConnectionSettings gives it.
                Timestamp lastLoad = rs.getTimestamp("conn_lastload");
                if (lastLoad != null) {
                        c.setLastCacheBuild(lastLoad.toLocalDateTime());

                }

                return c;

        }

        // Returns the LastUsed state, for example when the application was last used
        // Should only be one currently
        public static LastRun getLastRun() throws SQLException {

                // The last-run state lives only in the row with last_id 1, the row that
                // updateLastRun writes.
                String sql = "SELECT * FROM " + TABLE_LASTUSED + " WHERE last_id=1";

                try (Connection conn = openEmbeddedDatabase()) {
                        try (Statement s = conn.createStatement();) {

                                try (ResultSet rs = s.executeQuery(sql);) {
                                        if (rs.next()) {
                                                LastRun lastRun = new LastRun();
                                                lastRun.setLeftConnection(rs.getString("last_left"));
                                                lastRun.setLeftMode(rs.getInt("last_leftmode"));
                                                lastRun.setRightConnection(rs.getString("last_right"));
                                                lastRun.setRightMode(rs.getInt("last_rightmode"));
                                                lastRun.setSystemCodeScope(rs.getString("last_systemscope"));
                                                // The flag is stored as an integer. Any nonzero
                                                // value reads as true, and 0 or NULL (which getInt
                                                // returns as 0) reads as false.
                                                lastRun.setDiffOnly(rs.getInt("last_diffonly") != 0);
                                                lastRun.setLastFile(rs.getString("last_lastfile"));

                                                Timestamp ts = rs.getTimestamp("last_lastrun");
                                                if (ts != null)
                                                        lastRun.setLastRun(ts.toLocalDateTime());
                                                return lastRun;
                                        }
                                }
                        }
                }

                // If nothing found, return null
                return null;

        }

        // Persist LastRun object to embedded database
        public static void updateLastRun(LastRun lastRun) throws SQLException {

                // The existence check and the write share one connection, which is closed after
                // both finish.
                try (Connection conn = openEmbeddedDatabase()) {
                        // Check if a LastUsed record was previously saved
                        boolean exists;
                        try (Statement s = conn.createStatement();
                                        ResultSet rs = s.executeQuery("SELECT 1 FROM " + TABLE_LASTUSED
                                                        + " WHERE last_id=1")) {
                                // exists is true only if the row with id 1 is present. It picks
                                // the statement below.
                                exists = rs.next();
                        }

                        // In the INSERT, the id 1 is a literal placed at the end of the column
                        // list. That keeps parameters 1 to 8 in the same positions for both the
                        // UPDATE and the INSERT, so one set of bind calls serves either.
                        String sql = exists
                                        ? "UPDATE " + TABLE_LASTUSED
                                                        + " SET last_left=?, last_leftmode=?, last_right=?, last_rightmode=?, last_systemscope=?, last_diffonly=?, last_lastfile=?, last_lastrun=? WHERE last_id=1"
                                        : "INSERT INTO " + TABLE_LASTUSED
                                                        + " (last_left, last_leftmode, last_right, last_rightmode, last_systemscope, last_diffonly, last_lastfile, last_lastrun, last_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)";

                        try (PreparedStatement ps = conn.prepareStatement(sql);) {
                                ps.setString(1, lastRun.getLeftConnection());
                                ps.setInt(2, lastRun.getLeftMode());
                                ps.setString(3, lastRun.getRightConnection());
                                ps.setInt(4, lastRun.getRightMode());
                                ps.setString(5, lastRun.getSystemCodeScope());
                                // The boolean is stored as 1 or 0, which getLastRun turns back
                                // using != 0.
                                ps.setInt(6, lastRun.isDiffOnly() ? 1 : 0);
                                ps.setString(7, lastRun.getLastFile());
                                // When no run time is given, the current local time is stored, so
                                // last_lastrun written here is never NULL.
                                ps.setTimestamp(8, Timestamp.valueOf(
                                                lastRun.getLastRun() != null ? lastRun.getLastRun() : LocalDateTime.now()));

                                ps.execute();
                        }
                }

        }

        // Returns the saved application settings, or an empty object if none exist
        public static ApplicationSettings selectSettings() throws SQLException {

                // Reads the single settings row, id 1, written by updateSettings.
                String sql = "SELECT * FROM " + TABLE_SETTINGS + " WHERE set_id=1";

                try (Connection conn = openEmbeddedDatabase();
                                Statement s = conn.createStatement();
                                ResultSet rs = s.executeQuery(sql)) {

                        if (rs.next()) {
                                ApplicationSettings settings = new ApplicationSettings();
                                settings.setLastFile(rs.getString("set_lastfile"));
                                settings.setLastExportFolder(rs.getString("set_lastexportfolder"));
                                // On a database where the column-adding step did not add these
                                // columns, reading them by name throws an SQLException.
                                settings.setLastCompareFolder(rs.getString("set_lastcomparefolder"));
                                return settings;
                        }

                }

                // With no saved row, a fresh ApplicationSettings is returned instead of null, so
                // callers can read its fields directly.
                return new ApplicationSettings();
        }

        // Persist application settings
        public static void updateSettings(ApplicationSettings settings) throws SQLException {

                // Follows the same check-then-write pattern as updateLastRun, on one connection.
                try (Connection conn = openEmbeddedDatabase()) {

                        // Check if a settings record was previously saved
                        boolean exists;
                        try (Statement s = conn.createStatement();
                                        ResultSet rs = s.executeQuery("SELECT 1 FROM " + TABLE_SETTINGS
                                                        + " WHERE set_id=1")) {
                                exists = rs.next();
                        }

                        // As in updateLastRun, the INSERT puts the id 1 as a literal at the end,
                        // so the three parameters line up in both statements.
                        String sql = exists
                                        ? "UPDATE " + TABLE_SETTINGS
                                                        + " SET set_lastfile=?, set_lastexportfolder=?, set_lastcomparefolder=? WHERE set_id=1"
                                        : "INSERT INTO " + TABLE_SETTINGS
                                                        + " (set_lastfile, set_lastexportfolder, set_lastcomparefolder, set_id) VALUES (?, ?, ?, 1)";

                        try (PreparedStatement ps = conn.prepareStatement(sql);) {
                                ps.setString(1, settings.getLastFile());
                                ps.setString(2, settings.getLastExportFolder());
                                ps.setString(3, settings.getLastCompareFolder());
                                ps.execute();
                        }
                }
        }

}
