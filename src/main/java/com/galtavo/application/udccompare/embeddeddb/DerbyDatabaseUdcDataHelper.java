package com.galtavo.application.udccompare.embeddeddb;

import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.objects.UdcTypeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Provides UDC table management helpers for the embedded Derby database.
 */
public class DerbyDatabaseUdcDataHelper {

    /**
     * Creates a UDC table using the provided SQL statement executor.
     *
     * @param statement SQL statement executor
     * @param tableName target table name
     * @throws SQLException when table creation fails
     */
    public static void createUdcTable(Statement statement, String tableName) throws SQLException {
        // The composite primary key makes a second insert of the same system code, product code
        // and key fail with an SQLException; the table name is concatenated, so it must already be
        // a valid SQL identifier.
        String sql = "CREATE TABLE " + tableName + " ("
                + "udc_sy VARCHAR(10), "
                + "udc_rt VARCHAR(10), "
                + "udc_ky VARCHAR(10), "
                + "udc_dl01 VARCHAR(30), "
                + "udc_dl02 VARCHAR(30), "
                + "udc_sphd VARCHAR(10), "
                + "PRIMARY KEY (udc_sy, udc_rt, udc_ky)"
                + ")";

        // Fails if the table already exists; callers that rebuild a table run dropUdcTable first.
        statement.execute(sql);
    }

    /**
     * Drops a UDC table using the provided SQL statement executor.
     *
     * @param statement SQL statement executor
     * @param tableName target table name
     */
    public static void dropUdcTable(Statement statement, String tableName) {
        // Any SQLException is swallowed, not only a missing table, so a failed drop stays silent
        // and shows up later when the create fails.
        try {
            statement.execute("DROP TABLE " + tableName);
        } catch (SQLException ignored) {
            // Table did not exist.
        }
    }

    /**
     * Inserts a UDC row into a temporary UDC table.
     *
     * @param conn active SQL connection
     * @param tableName target table name
     * @param item UDC data item
     * @throws SQLException when the insert fails
     */
    public static void insertUdcRow(Connection conn, String tableName, UdcDataItem item) throws SQLException {
        // A new PreparedStatement is prepared and closed for every row, so bulk loads pay the
        // prepare cost once per item.
        String sql = "INSERT INTO " + tableName
                + " (udc_sy, udc_rt, udc_ky, udc_dl01, udc_dl02, udc_sphd) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Null getters bind SQL NULL; the key columns are part of the primary key, so a null
            // there makes the insert fail.
            ps.setString(1, item.getSystemCode());
            ps.setString(2, item.getProductCode());
            ps.setString(3, item.getKey());
            ps.setString(4, item.getDescription1());
            ps.setString(5, item.getDescription2());
            ps.setString(6, item.getSpecialHandling());
            ps.execute();
        }
    }

    /**
     * Checks whether a table exists and is readable.
     *
     * @param conn active SQL connection
     * @param tableName table name
     * @return true when the table exists, otherwise false
     */
    public static boolean tableExists(Connection conn, String tableName) {
        // Any SQLException, including a permission or syntax error, is reported as "table does not
        // exist".
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT 1 FROM " + tableName + " FETCH FIRST 1 ROWS ONLY")) {
            // Opening the result set is enough; an empty but readable table still returns true.
            return true;
        } catch (SQLException se) {
            return false;
        }
    }

    /**
     * Queries all UDC entries from a temporary table.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @return result set containing UDC data
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcData(Connection conn, String tableName) throws SQLException {
        return selectUdcData(conn, tableName, null);
    }

    /**
     * Queries UDC entries from a temporary table optionally restricted to System Codes
     * whose data is relevant for the comparison scope.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @param systemCodeScope system codes to include, or null/empty for all
     * @return result set containing UDC data
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcData(Connection conn, String tableName, List<String> systemCodeScope)
            throws SQLException {
        // The row order follows the primary key, so callers can walk two such result sets in step.
        return selectScoped(conn, "SELECT udc_sy, udc_rt, udc_ky, udc_dl01, udc_dl02, udc_sphd FROM " + tableName,
                "udc_sy", " ORDER BY udc_sy, udc_rt, udc_ky", systemCodeScope);
    }

    /**
     * Counts UDC rows in a temporary UDC table.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @return row count in the table
     * @throws SQLException when count query fails
     */
    public static long countUdcData(Connection conn, String tableName) throws SQLException {
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
            // COUNT(*) always yields one row; the 0 fallback only covers a driver returning none.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Queries UDC entries from both temporary tables and outputs side-by-side values.
     *
     * @param conn active SQL connection
     * @param leftTable left table name
     * @param rightTable right table name
     * @param systemCodeScope system codes to include, or null/empty for all
     * @return comparison result set
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcDataForComparison(Connection conn, String leftTable, String rightTable,
                                                      List<String> systemCodeScope) throws SQLException {
        // A full outer join is built from a LEFT JOIN plus the rows found only on the right side;
        // the scope filter is applied to each of the two halves.
        // Rows present in only one side still surface with null counterparts.
        String scopeLeft = (systemCodeScope == null || systemCodeScope.isEmpty())
                ? "" : " WHERE t0.udc_sy IN (" + placeholders(systemCodeScope.size()) + ")";
        // This fragment starts with AND because the right-only half already has a WHERE clause for
        // the anti-join.
        String scopeRight = (systemCodeScope == null || systemCodeScope.isEmpty())
                ? "" : " AND t1.udc_sy IN (" + placeholders(systemCodeScope.size()) + ")";
        // Columns 1-3 are the key from whichever side has it; in the first half they come from t0
        // and in the second from t1, so the ORDER BY by position sorts both halves together.
        // Columns 4-6 are the left values and 7-9 the right values; either trio is null when that
        // side lacks the key.
        String sql = "SELECT t0.udc_sy, t0.udc_rt, t0.udc_ky, "
                + "t0.udc_dl01, t0.udc_dl02, t0.udc_sphd, "
                + "t1.udc_dl01, t1.udc_dl02, t1.udc_sphd "
                + "FROM " + leftTable + " t0 "
                + "LEFT JOIN " + rightTable + " t1 "
                + "ON t0.udc_sy = t1.udc_sy AND t0.udc_rt = t1.udc_rt AND t0.udc_ky = t1.udc_ky"
                + scopeLeft
                + " UNION ALL "
                + "SELECT t1.udc_sy, t1.udc_rt, t1.udc_ky, "
                + "t0.udc_dl01, t0.udc_dl02, t0.udc_sphd, "
                + "t1.udc_dl01, t1.udc_dl02, t1.udc_sphd "
                + "FROM " + rightTable + " t1 "
                + "LEFT JOIN " + leftTable + " t0 "
                + "ON t0.udc_sy = t1.udc_sy AND t0.udc_rt = t1.udc_rt AND t0.udc_ky = t1.udc_ky "
                + "WHERE t0.udc_sy IS NULL" + scopeRight
                + " ORDER BY 1, 2, 3";
        // The statement is not closed here; closing the returned ResultSet does not close it, so
        // the caller owns it through rs.getStatement().
        PreparedStatement ps = conn.prepareStatement(sql);
        // Placeholder positions run left to right through the SQL text, so the left scope takes
        // 1..n and the right scope n+1..2n; with a scope of 3 codes, positions 1-3 and 4-6.
        int col = 1;
        // Bind the scope twice: once for the left-side WHERE, once for the right-only WHERE.
        if (systemCodeScope != null && !systemCodeScope.isEmpty()) {
            for (String sc : systemCodeScope) ps.setString(col++, sc);
            for (String sc : systemCodeScope) ps.setString(col++, sc);
        }
        return ps.executeQuery();
    }

    /**
     * Creates a UDC Types table using the provided SQL statement executor.
     *
     * @param statement SQL statement executor
     * @param tableName target table name
     * @throws SQLException when table creation fails
     */
    public static void createUdcTypesTable(Statement statement, String tableName) throws SQLException {
        // The key is system code plus product code, so each pair can appear only once per table.
        String sql = "CREATE TABLE " + tableName + " ("
                + "type_sy VARCHAR(10), "
                + "type_rt VARCHAR(10), "
                + "type_dl01 VARCHAR(30), "
                + "type_cdl VARCHAR(10), "
                + "type_ln2 VARCHAR(10), "
                + "type_cnum VARCHAR(10), "
                + "PRIMARY KEY (type_sy, type_rt)"
                + ")";

        statement.execute(sql);
    }

    /**
     * Drops a UDC Types table using the provided SQL statement executor.
     *
     * @param statement SQL statement executor
     * @param tableName target table name
     */
    public static void dropUdcTypesTable(Statement statement, String tableName) {
        // Any failure is ignored, as in dropUdcTable.
        try {
            statement.execute("DROP TABLE " + tableName);
        } catch (SQLException ignored) {
            // Table did not exist.
        }
    }

    /**
     * Inserts a UDC Types row into a temporary UDC Types table.
     *
     * @param conn active SQL connection
     * @param tableName target table name
     * @param item UDC Types item
     * @throws SQLException when the insert fails
     */
    public static void insertUdcTypeRow(Connection conn, String tableName, UdcTypeItem item) throws SQLException {
        String sql = "INSERT INTO " + tableName
                + " (type_sy, type_rt, type_dl01, type_cdl, type_ln2, type_cnum) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, item.getSystemCode());
            ps.setString(2, item.getProductCode());
            ps.setString(3, item.getDescription1());
            ps.setString(4, item.getCodeLength());
            ps.setString(5, item.getSecondLine());
            ps.setString(6, item.getNumeric());
            ps.execute();
        }
    }

    /**
     * Queries all UDC Types entries from a temporary table.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @return result set containing UDC Types data
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcTypesData(Connection conn, String tableName) throws SQLException {
        return selectUdcTypesData(conn, tableName, null);
    }

    /**
     * Queries UDC Types entries from a temporary table optionally restricted to System Codes
     * whose data is relevant for the comparison scope.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @param systemCodeScope system codes to include, or null/empty for all
     * @return result set containing UDC Types data
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcTypesData(Connection conn, String tableName, List<String> systemCodeScope)
            throws SQLException {
        // Sorted by the composite key (type_sy, type_rt).
        return selectScoped(conn, "SELECT type_sy, type_rt, type_dl01, type_cdl, type_ln2, type_cnum FROM " + tableName,
                "type_sy", " ORDER BY type_sy, type_rt", systemCodeScope);
    }

    /** Appends an optional system-code scope filter and executes the resulting statement. */
    private static ResultSet selectScoped(Connection conn, String select, String systemColumn, String orderBy,
                                          List<String> systemCodeScope) throws SQLException {
        // Null and an empty list both mean no filter; an empty IN () list would be invalid SQL.
        boolean scoped = systemCodeScope != null && !systemCodeScope.isEmpty();
        // For a scope of 2 codes this adds " WHERE <col> IN (?, ?)" before the ORDER BY clause.
        PreparedStatement ps = conn.prepareStatement(select
                + (scoped ? " WHERE " + systemColumn + " IN (" + placeholders(systemCodeScope.size()) + ")" : "")
                + orderBy);
        if (scoped) {
            int col = 1;
            for (String sc : systemCodeScope) ps.setString(col++, sc);
        }
        // The PreparedStatement stays open with the returned ResultSet; the caller must close it.
        return ps.executeQuery();
    }

    /**
     * Counts UDC Types rows in a temporary UDC Types table.
     *
     * @param conn active SQL connection
     * @param tableName source table name
     * @return row count in the table
     * @throws SQLException when count query fails
     */
    public static long countUdcTypesData(Connection conn, String tableName) throws SQLException {
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Queries UDC Types entries from both temporary tables and outputs side-by-side values.
     *
     * @param conn active SQL connection
     * @param leftTable left table name
     * @param rightTable right table name
     * @param systemCodeScope system codes to include, or null/empty for all
     * @return comparison result set
     * @throws SQLException when the query fails
     */
    public static ResultSet selectUdcTypesForComparison(Connection conn, String leftTable, String rightTable,
                                                        List<String> systemCodeScope) throws SQLException {
        // Same approach as selectUdcDataForComparison: LEFT JOIN plus right-only rows, with the
        // scope filter applied to each half so one-sided rows still get null counterparts.
        String scopeLeft = (systemCodeScope == null || systemCodeScope.isEmpty())
                ? "" : " WHERE t0.type_sy IN (" + placeholders(systemCodeScope.size()) + ")";
        String scopeRight = (systemCodeScope == null || systemCodeScope.isEmpty())
                ? "" : " AND t1.type_sy IN (" + placeholders(systemCodeScope.size()) + ")";
        // Same column layout as the UDC comparison but with a two-part key: columns 1-2 are the
        // key, 3-6 the left values and 7-10 the right values.
        String sql = "SELECT t0.type_sy, t0.type_rt, "
                + "t0.type_dl01, t0.type_cdl, t0.type_ln2, t0.type_cnum, "
                + "t1.type_dl01, t1.type_cdl, t1.type_ln2, t1.type_cnum "
                + "FROM " + leftTable + " t0 "
                + "LEFT JOIN " + rightTable + " t1 "
                + "ON t0.type_sy = t1.type_sy AND t0.type_rt = t1.type_rt"
                + scopeLeft
                + " UNION ALL "
                + "SELECT t1.type_sy, t1.type_rt, "
                + "t0.type_dl01, t0.type_cdl, t0.type_ln2, t0.type_cnum, "
                + "t1.type_dl01, t1.type_cdl, t1.type_ln2, t1.type_cnum "
                + "FROM " + rightTable + " t1 "
                + "LEFT JOIN " + leftTable + " t0 "
                + "ON t0.type_sy = t1.type_sy AND t0.type_rt = t1.type_rt "
                + "WHERE t0.type_sy IS NULL" + scopeRight
                + " ORDER BY 1, 2";
        // Left open for the caller, as in selectUdcDataForComparison.
        PreparedStatement ps = conn.prepareStatement(sql);
        int col = 1;
        if (systemCodeScope != null && !systemCodeScope.isEmpty()) {
            for (String sc : systemCodeScope) ps.setString(col++, sc);
            for (String sc : systemCodeScope) ps.setString(col++, sc);
        }
        return ps.executeQuery();
    }

    /**
     * For count 3 the result is "?, ?, ?"; 0 gives an empty string, which callers avoid by
     * checking for an empty scope first.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(", ");
            sb.append("?");
        }
        return sb.toString();
    }

}
