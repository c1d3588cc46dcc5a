package com.galtavo.application.udccompare.embeddeddb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Records cache build errors in the cache_errors Derby table.
 */
public class DerbyDatabaseCacheErrorHelper {

    /**
     * Must equal the err_message VARCHAR(2000) in the cache_errors CREATE statement; changing one
     * means changing the other.
     */
    private static final int MESSAGE_LENGTH = 2000;

    /**
     * Inserts one error of a cache run, stamped now. The system code, product code and key may be
     * null for an error of the whole run; the message is cut to the column's 2000 characters.
     */
    public static void insertError(Connection conn, long cacheId, String systemCode, String productCode, String key,
            String stage, String message) throws SQLException {
        // err_id is an identity column, so it is left out and Derby assigns it.
        String sql = "INSERT INTO cache_errors (cache_id, err_system, err_prodcode, err_key, err_stage, err_message, err_timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // Example: a 2500-character message keeps its first 2000 characters. A null message is
        // stored as SQL NULL.
        if (message != null && message.length() > MESSAGE_LENGTH) {
            message = message.substring(0, MESSAGE_LENGTH);
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cacheId);
            ps.setString(2, systemCode);
            ps.setString(3, productCode);
            ps.setString(4, key);
            ps.setString(5, stage);
            ps.setString(6, message);
            // The stamp is local time with no zone, like the other timestamps in these tables.
            ps.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
            ps.execute();
        }
    }
}
