/*
 * Wraps an insert so that JDBRetryAccess.insert can run it under Retryer.retry with the configured
 * interval and maximum, then return the row count from the delegate's insert.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableInsert extends JDBRetryableWriteOperation implements Retryable {
    
    private JDBInsertParameters mParameters;
    /**
     * Holds -1 until an insert attempt returns.
     */
    private long mRowCount = -1;

    JDBRetryableInsert(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBInsertParameters parameters,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mParameters = parameters;
    }

    /**
     * Sets the count only when the delegate's insert returns normally; a thrown exception leaves
     * the -1 in place.
     */
    public void lowLevelAttempt() throws JDBException {
       mRowCount = getDelegate().insert(mParameters);
    }
    
    /**
     * Runs the saved-exception check first, then returns the count.
     */
    long getRowCount() throws JDBException {
        checkSavedException();
        return mRowCount;
    }

}
