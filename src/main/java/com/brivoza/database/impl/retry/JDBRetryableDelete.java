/*
 * Wraps a delete for the retry loop. JDBRetryAccess.delete builds one, runs it under Retryer.retry
 * with the configured interval and maximum, and then returns the row count that the delegate's
 * delete produced.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableDelete extends JDBRetryableWriteOperation implements Retryable {

    private JDBDeleteParameters mParameters;
    /**
     * Holds -1 until the delegate's delete returns, because an attempt that throws leaves it
     * unchanged.
     */
    private long mRowCount = -1;

    JDBRetryableDelete(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBDeleteParameters parameters,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mParameters = parameters;
    }

    protected void lowLevelAttempt() throws JDBException {
        mRowCount = getDelegate().delete(mParameters);
    }
    
    /**
     * Runs the saved-exception check before the count is handed back.
     */
    long getRowCount() throws JDBException {
        checkSavedException();
        return mRowCount;
    }
}
