package com.galtavo.application.udccompare.embeddeddb;

import com.galtavo.application.udccompare.objects.CachedDataSet;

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
 * Manages the cache run records in the cachedatasets Derby table.
 * All methods accept an already-open Connection.
 */
public class DerbyDatabaseCachedDataHelper {

    /**
     * Inserts a new cache record with status 0, started now.
     * Returns the generated cache_id, or -1 if no key was returned.
     */
    public static long insertCacheStart(Connection conn, String connectionName, String systemCodeScope, String description) throws SQLException {
        // cache_duration is left out, so it stays NULL until updateStatusAndDuration runs.
        String sql = "INSERT INTO cachedatasets (cache_connection, cache_started, cache_systemcode, cache_description, cache_status) VALUES (?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is needed because cache_id is GENERATED ALWAYS AS IDENTITY and
        // cannot be passed in.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, connectionName);
            ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            // A null scope means all system codes.
            ps.setString(3, systemCodeScope);
            ps.setString(4, description);
            ps.setInt(5, CachedDataSet.IN_PROGRESS);
            ps.execute();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    // The first generated column is cache_id, the id every later update and delete
                    // for this run uses.
                    return keys.getLong(1);
                }
            }
        }
        // Callers must treat -1 as "no id". No record with that id exists, so updates against it
        // change nothing.
        return -1;
    }

    /**
     * Updates the status field of an existing cache record.
     */
    public static void updateStatus(Connection conn, long id, int status) throws SQLException {
        // An unknown id updates zero rows and raises no error.
        String sql = "UPDATE cachedatasets SET cache_status=? WHERE cache_id=?";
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
        String sql = "UPDATE cachedatasets SET cache_status=?, cache_duration=? WHERE cache_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, status);
            ps.setLong(2, durationSeconds);
            ps.setLong(3, id);
            ps.execute();
        }
    }

    /**
     * Deletes a cache record by id; its udc/udctype tables are dropped by the caller.
     */
    public static void deleteCacheRecord(Connection conn, long id) throws SQLException {
        // Only the cachedatasets row goes; cache_errors rows with this cache_id are not touched
        // here.
        String sql = "DELETE FROM cachedatasets WHERE cache_id=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ps.execute();
        }
    }

    /**
     * Returns the cache records of one connection, most recent first.
     */
    public static List<CachedDataSet> selectCacheHistory(Connection conn, String connectionName) throws SQLException {
        // Matching on the connection name is exact. A name with no runs gives an empty list.
        String sql = "SELECT * FROM cachedatasets WHERE cache_connection=? ORDER BY cache_started DESC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, connectionName);
            try (ResultSet rs = ps.executeQuery()) {
                return mapCacheRecords(rs);
            }
        }
    }

    /**
     * Returns the completed cache records (status 1) of every connection, most recent first.
     */
    public static List<CachedDataSet> selectAllCompleted(Connection conn) throws SQLException {
        String sql = "SELECT * FROM cachedatasets WHERE cache_status=? ORDER BY cache_started DESC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // selectConnectionsWithCompletedCache in DerbyDatabaseHelper writes this status as the
            // literal 1, so the two must stay equal.
            ps.setInt(1, CachedDataSet.COMPLETE);
            try (ResultSet rs = ps.executeQuery()) {
                return mapCacheRecords(rs);
            }
        }
    }

    /**
     * Reads the result set to its end. Closing it stays with the caller.
     */
    private static List<CachedDataSet> mapCacheRecords(ResultSet rs) throws SQLException {
        List<CachedDataSet> results = new ArrayList<>();
        while (rs.next()) {
            CachedDataSet ds = new CachedDataSet();
            ds.setId(rs.getLong("cache_id"));
            ds.setConnectionName(rs.getString("cache_connection"));
            Timestamp started = rs.getTimestamp("cache_started");
            // A NULL cache_started leaves started unset instead of failing.
            if (started != null) ds.setStarted(started.toLocalDateTime());
            ds.setSystemCodeScope(rs.getString("cache_systemcode"));
            ds.setDescription(rs.getString("cache_description"));
            ds.setStatus(rs.getInt("cache_status"));
            // getLong returns 0 for a NULL cache_duration, so unfinished runs show a duration of 0.
            ds.setDurationSeconds(rs.getLong("cache_duration"));
            results.add(ds);
        }
        return results;
    }
}
