package com.galtavo.application.udccompare.embeddeddb;

import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the cache records against the cached tables at start-up: a completed run whose udc or
 * udctype table is gone is marked as missing data (status 4), the same rule a compare or export
 * applies before it reads a run.
 */
public final class CacheIntegrity {

    private static final Logger LOGGER = Logger.getLogger(CacheIntegrity.class.getName());

    private CacheIntegrity() {
        // Utility class.
    }

    /**
     * Failures are logged, never thrown, so a check problem cannot block the start.
     */
    public static void reconcile(Connection conn) {
        try {
            // Only runs with status 1 are checked, so runs still in progress or already marked
            // otherwise are left as they are.
            for (CachedDataSet run : DerbyDatabaseCachedDataHelper.selectAllCompleted(conn)) {
                // Either table being gone is enough, because a run can only be read with both its
                // udc and udctype tables.
                if (!DerbyDatabaseUdcDataHelper.tableExists(conn, run.udcTableName())
                        || !DerbyDatabaseUdcDataHelper.tableExists(conn, run.udcTypesTableName())) {
                    LOGGER.warning("Cache run " + run.getId() + " (" + run.getConnectionName()
                            + ") has lost its data tables; marked as missing");
                    // Only the status changes. The record stays, so the run still shows in the
                    // history.
                    DerbyDatabaseCachedDataHelper.updateStatus(conn, run.getId(), CachedDataSet.MISSING);
                }
            }
        } catch (Exception ex) {
            // One failure ends the whole loop, so the runs after it stay unchecked until the next
            // start.
            LOGGER.log(Level.WARNING, "Could not reconcile the cache records: " + ex.getMessage(), ex);
        }
    }
}
