/*
 * Records the lifecycle of report runs in the report_history table that DerbyDatabaseHelper
 * creates. The caller supplies an open Connection and owns it; these methods close only their own
 * statements and result sets. insertReportStart creates a row with status 0 and returns its
 * generated id. Callers pass that id to the update and delete methods to change or remove that
 * row. selectAll reads every row back into ReportHistory objects.
 */
package com.galtavo.application.udccompare.embeddeddb;

import com.galtavo.application.udccompare.objects.ReportHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages report history records in the report_history Derby table.
 * All methods accept an already-open Connection.
 */
public class DerbyDatabaseReportHistoryHelper {

    /**
     * Inserts a new report history record with status 0.
     * Returns the generated rh_id, or -1 if no key was returned.
     */
    public static long insertReportStart(Connection conn, String taskType, String outputFolder, String fileName, String connections) throws SQLException {
        // rh_duration is not part of this insert, so it stays NULL until updateStatusAndDuration
        // sets it.
        String sql = "INSERT INTO report_history (rh_tasktype, rh_started, rh_outputfolder, rh_filename, rh_connections, rh_status) VALUES (?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is needed to read back rh_id, which Derby generates as an identity
        // column.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, taskType);
            // The start time is the local clock at insert time. selectAll sorts on this value.
            ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            ps.setString(3, outputFolder);
            ps.setString(4, fileName);
            ps.setString(5, connections);
            ps.setInt(6, 0);
            ps.execute();
            // The first generated-key column holds the new rh_id.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        }
        // Reached only when the driver returns no key row. The caller must check for -1 before
        // using the id.
        return -1;
    }

    /**
     * Updates the connections field of an existing report history record.
     */
    public static void updateConnections(Connection conn, long id, String connections) throws SQLException {
        // An id that matches no row changes nothing and raises no error. The other update methods
        // and deleteReport behave the same way.
        String sql = "UPDATE report_history SET rh_connections=? WHERE rh_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, connections);
            ps.setLong(2, id);
            ps.execute();
        }
    }

    /**
     * Updates the status field of an existing report history record.
     */
    public static void updateStatus(Connection conn, long id, int status) throws SQLException {
        String sql = "UPDATE report_history SET rh_status=? WHERE rh_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, status);
            ps.setLong(2, id);
            ps.execute();
        }
    }

    /**
     * Updates both status and duration at once.
     */
    public static void updateStatusAndDuration(Connection conn, long id, int status, long durationSeconds) throws SQLException {
        // Sets both columns in one statement, so a row never shows the new status with a missing
        // duration.
        String sql = "UPDATE report_history SET rh_status=?, rh_duration=? WHERE rh_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, status);
            ps.setLong(2, durationSeconds);
            ps.setLong(3, id);
            ps.execute();
        }
    }

    /**
     * Deletes a report history record by id.
     */
    public static void deleteReport(Connection conn, long id) throws SQLException {
        String sql = "DELETE FROM report_history WHERE rh_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ps.execute();
        }
    }

    /**
     * Returns all report history records, most recent first.
     */
    public static List<ReportHistory> selectAll(Connection conn) throws SQLException {
        List<ReportHistory> results = new ArrayList<>();
        // The newest runs come first, because rows are sorted by the start time recorded at
        // insert.
        String sql = "SELECT * FROM report_history ORDER BY rh_started DESC";
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                ReportHistory rh = new ReportHistory();
                rh.setId(rs.getLong("rh_id"));
                rh.setTaskType(rs.getString("rh_tasktype"));
                Timestamp started = rs.getTimestamp("rh_started");
                if (started != null) rh.setStarted(started.toLocalDateTime());
                rh.setOutputFolder(rs.getString("rh_outputfolder"));
                rh.setFileName(rs.getString("rh_filename"));
                rh.setConnections(rs.getString("rh_connections"));
                rh.setStatus(rs.getInt("rh_status"));
                // getLong returns 0 for NULL, so a run whose duration was never set reports 0
                // seconds.
                rh.setDurationSeconds(rs.getLong("rh_duration"));
                results.add(rh);
            }
        }
        return results;
    }
}
