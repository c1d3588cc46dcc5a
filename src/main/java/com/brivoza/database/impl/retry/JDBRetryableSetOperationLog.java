/*
 * Passes an operation log to the physical-access delegate as a retryable read. If the connection
 * is lost, attempt() cleans the pool, fetches a new delegate and returns false, so Retryer may
 * call it again.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableSetOperationLog extends JDBRetryableReadOperation implements Retryable {
    
    private JDBOperationLog mOperationLog;

    JDBRetryableSetOperationLog(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBOperationLog operationLog,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mOperationLog = operationLog;
    }

    /**
     * Keeps no result, and JDBRetryAccess.setOperationLog reads nothing back from this object once
     * Retryer.retry returns.
     */
    public void lowLevelAttempt() throws JDBException {
        getDelegate().setOperationLog(mOperationLog);
    }
}
