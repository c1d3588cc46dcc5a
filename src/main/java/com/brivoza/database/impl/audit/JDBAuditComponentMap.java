/*
 * Caches, per data source and table, two yes/no answers: whether a table's audit components exist
 * (a table named with "_ADT" appended plus a view bearing the table's own name), and whether a
 * plain table of that name exists. Both package-level checks build a key with createDataMetaKey
 * and look it up in their own static map. On a miss they ask isDBObjectExist, which queries JDBC
 * DatabaseMetaData in a schema chosen by database type, then store the Boolean. Lookup and store
 * are separate synchronized blocks, so two threads missing together may both query metadata; each
 * stores the answer its query returned.
 */
package com.brivoza.database.impl.audit;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * To implement soft cache to record whether a table has its audit components
 * exist. The audit component consists of a physical table with a "_ADT"
 * suffix to the table name and a view named like the table.
 */
class JDBAuditComponentMap {

    /**
     * Compared case-insensitively with the TABLE_TYPE column of each getTables row, so a table and
     * a view of the same name are told apart.
     */
    private static final String TABLE_TYPE = "TABLE";
    private static final String VIEW_TYPE = "VIEW";
    /* Map from table name to audit component status */
    private static HashMap sAuditComponentMap = new HashMap();
    /* Map from table name to physical table status. */
    private static HashMap sPhysicalTableMap = new HashMap();
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBAuditComponentMap.class);
    /* Static methods only, not instantiated */
    private JDBAuditComponentMap() {}

    /**
     * Returns true only when both components are found, so for a table F0101 the check needs a
     * TABLE named F0101_ADT and a VIEW named F0101 in the same schema.
     */
    static boolean isAuditComponentExist(
        DatabaseDataSource dataSource,
        Connection connection,
        String tableName)
        throws JDBException {
        // The key holds the database name and prefix, so the same table name under another data
        // source or prefix is looked up and cached separately.
        String dataMetaKey = createDataMetaKey(dataSource, tableName);
        Object value;
        // Only the map read is locked; the metadata queries below run outside the lock, so a slow
        // JDBC call does not block other lookups.
        synchronized (sAuditComponentMap) {
            value = sAuditComponentMap.get(dataMetaKey);
        }
        boolean existed = false;
        // The maps are static HashMaps shared by every caller, locked on each access; a negative
        // answer is cached too, so a component created later is not seen until the class is reloaded.
        if (value == null) {
            StringBuffer physicalBuffer = new StringBuffer();
            physicalBuffer.append(tableName);
            physicalBuffer.append("_ADT");
            String physicalName = physicalBuffer.toString();

            // The view keeps the unsuffixed name, which is why both lookups run with the same
            // schema but different names and types.
            String viewName = tableName;
            // Is there a physical table 
            boolean isPhysicalExist =
                isDBObjectExist(
                    dataSource,
                    connection,
                    physicalName,
                    TABLE_TYPE);
            // Is there a view
            boolean isViewExist =
                isDBObjectExist(dataSource, connection, viewName, VIEW_TYPE);
            
            // Either component alone counts as absent and is cached as false.
            if (isPhysicalExist && isViewExist) {
                existed = true;
            }
            synchronized (sAuditComponentMap) {
                sAuditComponentMap.put(dataMetaKey, new Boolean(existed));
            }

            // The isDebug guard skips building the message text when debug logging is off.
            if (sE1Logger.isDebug()) {
                StringBuffer buffer = new StringBuffer(150);
                if (existed) {
                    buffer.append(" Audit Component exists for table ");
                    buffer.append(tableName);
                    buffer.append(" in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information is first cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);

                } else {
                    buffer.append(" Audit Component does not exist for table ");
                    buffer.append(tableName);
                    buffer.append(" in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information is first cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
            }
        } else {
            // Values in this map are only ever put as Boolean, so the cast holds for any non-null
            // entry.
            if (((Boolean) value).booleanValue()) {
                existed = true;
                if (sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(150);
                    buffer.append(" Audit Component exists for table ");
                    buffer.append(tableName);
                    buffer.append(" in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information has been cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }

            } else {
                if (sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(150);
                    buffer.append(" Audit Component does NOT exist for table ");
                    buffer.append(tableName);
                    buffer.append(" in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information has been cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
            }
        }
        return existed;
    }

    /**
     * Follows the same pattern as isAuditComponentExist but checks only for a TABLE named exactly
     * tableName, without the suffix. It uses its own map, so its keys never collide with
     * audit-component keys of the same format.
     */
    static boolean isTableExist(
        DatabaseDataSource dataSource,
        Connection connection,
        String tableName)
        throws JDBException {
        String dataMetaKey = createDataMetaKey(dataSource, tableName);
        Object value;
        synchronized (sPhysicalTableMap) {
            value = sPhysicalTableMap.get(dataMetaKey);
        }
        boolean existed = false;
        // A miss runs one metadata query; a hit returns the cached answer without touching the
        // connection.
        if (value == null) {
            existed =
                isDBObjectExist(
                    dataSource,
                    connection,
                    tableName,
                    TABLE_TYPE);
            synchronized (sPhysicalTableMap) {
                sPhysicalTableMap.put(dataMetaKey, new Boolean(existed));
            }

            if (sE1Logger.isDebug()) {
                StringBuffer buffer = new StringBuffer(100);
                if (existed) {
                    buffer.append(tableName);
                    buffer.append(" exists in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information is first cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
                else {
                    buffer.append(tableName);
                    buffer.append(" does not exist in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information is first cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
            }
        } else {
            if (((Boolean) value).booleanValue()) {
                existed = true;
                if (sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(100);
                    buffer.append(tableName);
                    buffer.append(" exists in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information has been cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
            }
            else {
                if (sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(100);
                    buffer.append(tableName);
                    buffer.append(" does not exist in database ");
                    buffer.append(dataSource.getDatabase());
                    buffer.append(". This information has been cached.");
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
                }
            }
        }
        return existed;
    }
    
    /**
     * Calls getTables with no catalog, the chosen schema, tableName as the name pattern and no
     * type filter, so rows of every type come back. JDBC treats "_" in a pattern as a
     * single-character wildcard, so a name like F0101_ADT can also match other names. The loop
     * therefore requires an exact case-insensitive match on both TABLE_NAME and TABLE_TYPE before
     * reporting true.
     */
    private static boolean isDBObjectExist(
        DatabaseDataSource dataSource,
        Connection connection,
        String tableName,
        String requestedTableType)
        throws JDBException {
        boolean existed = false;
        ResultSet rs = null;
        try {
            DatabaseMetaData dbMetaData = connection.getMetaData();
            // AS400 uses the physical database as schema, others the owner
            String schema = null;
            DatabaseType type = dataSource.getDatabaseType();
            if (type.isAS400()) {
                schema = dataSource.getPhysicalDatabase();
            }
            else {
                schema = dataSource.getOwner();
            }
            // Oracle reports unquoted identifiers in upper case and metadata pattern matching
            // compares case-sensitively, so the owner is upper-cased to match.
            if (type.isOracle())
            {
                schema = schema.toUpperCase();
            }
            rs =
                dbMetaData.getTables(
                	 null, /* catalogs */
                    schema,
                    tableName, /* tableNamePattern */
                    null);
            /* Column names of metaData follow JDBC specification */
            String tableNameInMetaData = null;
            String tableTypeInMetaData = null;
            // Every row is scanned; once a match sets existed it is never reset to false.
            while (rs.next()) {
                tableNameInMetaData = rs.getString("TABLE_NAME");
                tableTypeInMetaData = rs.getString("TABLE_TYPE");
                if (tableNameInMetaData.equalsIgnoreCase(tableName)
                    && tableTypeInMetaData.equalsIgnoreCase(requestedTableType)) {
                    existed = true;
                }
            }
        } catch (SQLException ex) {
            // Metadata failures reach callers only as JDBException, which both public checks
            // declare.
            throw new JDBException(ex);
        } finally {
            // Closing here runs on success and on failure. A close error thrown from this finally
            // block replaces any exception already leaving the try block.
            try {
                if (rs != null) {                
                    rs.close();
                }
            } catch (SQLException ex) {
                throw new JDBException(ex);
            }
        }
        return existed;
    }
    
    /**
     * Joins database, "@", prefix and table name with no separator between prefix and table; for
     * database DB1, prefix PRE and table F0101 the key is "DB1@PREF0101".
     */
    private static String createDataMetaKey(
        DatabaseDataSource dataSource,
        String tableName)
    {
        StringBuffer composedTableName = new StringBuffer(dataSource.getDatabase());
        composedTableName.append("@");
        composedTableName.append(dataSource.getDatabasePrefix());
        composedTableName.append(tableName);
        return composedTableName.toString();
        
    }
}
