package com.brivoza.database.impl.transform;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.sql.Types;
import java.util.HashMap;

/**
 * Caches the field meta data of tables.
 * Key :  database + "@" + database prefix + table name
 * Value : JDBFieldMetaData
 */
class JDBDatabaseMetaDataMap {

    /**
     * The map is static and shared by all callers, and access to it is synchronized on the map. Entries
     * are never removed, so a change to a table's structure is not seen until the JVM restarts.
     */
    private static HashMap sDatabaseMetaDataMap = new HashMap();

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBDatabaseMetaDataMap.class);

    private JDBDatabaseMetaDataMap() {
        // No instances
    }

    /**
     * Get the database meta data for this table in this database
     * This uses an internal select with a condition that matches no rows,
     * so that only the metadata is fetched.
     * @param ds
     * @param baseTableName
     * @param jdbPhysicalConnection
     * @return a field meta data object for this table in the given data source
     */
    static JDBFieldMetaData getMetaData(DatabaseDataSource ds, String baseTableName, JDBPhysicalAccess jdbPhysicalConnection)
        throws JDBException {
        // Retrieve the right metaData object for this database
        StringBuffer cacheKeyBuffer = new StringBuffer(40);
        // Including the database and prefix keeps tables with the same name in different data
        // sources from sharing one entry. There is no separator between the prefix and the table
        // name.
        cacheKeyBuffer.append(ds.getDatabase());
        cacheKeyBuffer.append("@");
        cacheKeyBuffer.append(ds.getDatabasePrefix());
        cacheKeyBuffer.append(baseTableName);
        String cacheKey = cacheKeyBuffer.toString();

        JDBFieldMetaData metaData;
        synchronized (sDatabaseMetaDataMap) {
            metaData = (JDBFieldMetaData) sDatabaseMetaDataMap.get(cacheKey);
        }
        if (metaData == null) {
            JDBSelectParameters 
            selectParms = new JDBSelectParameters(new JDBTable(baseTableName));
            // The condition 1 = '0' is never true, so the select returns no rows but still carries
            // the column metadata.
            selectParms.setSelection(new JDBFieldComparison(new JDBField("1"), JDBComparisonOp.EQ, new SQLObject("0", Types.VARCHAR)));
            JDBResultSet resultSet = null;
            try {
                resultSet = jdbPhysicalConnection.select(selectParms);
                metaData = resultSet.getFieldMetaData();
                // An entry is cached only once the select succeeds. If the select fails, nothing
                // is stored and the next call tries again.
                synchronized (sDatabaseMetaDataMap) {
                    sDatabaseMetaDataMap.put(cacheKey, metaData);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        } else if (sE1Logger.isDebug()){
            StringBuffer val = new StringBuffer(120);
            val.append(" Database meta data for table ");
            val.append(baseTableName);
            val.append(" in database ");
            val.append(ds.getDatabase());
            val.append(" found in cache.");
            sE1Logger.debug(LogUtils.SYS_JDBJ, val.toString(), null, null, null);
        }
        return metaData;
    }
}
