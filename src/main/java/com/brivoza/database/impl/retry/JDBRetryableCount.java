/*
 * Runs a row count on the physical-access delegate as a retryable read. JDBRetryAccess.count
 * passes it to Retryer.retry, which calls attempt() and through it lowLevelAttempt, and then reads
 * the result from getRowCount.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableCount extends JDBRetryableReadOperation implements Retryable {

    private JDBSelectParameters mParameters;

    /**
     * Stays -1 until an attempt completes, because an attempt that throws never reaches the
     * assignment.
     */
    private long mRowCount = -1;

    JDBRetryableCount(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBSelectParameters parameters,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mParameters = parameters;
    }

    /**
     * Reads getDelegate() on each attempt, so after a lost connection the next try runs on the
     * replacement connection.
     */
    protected void lowLevelAttempt() throws JDBException {
        mRowCount = getDelegate().count(mParameters);
    }

    /**
     * Rethrows any exception that attempt() saved, so a failed count is never returned as a
     * number.
     */
    long getRowCount() throws JDBException {
        checkSavedException();
        return mRowCount;
    }
}
