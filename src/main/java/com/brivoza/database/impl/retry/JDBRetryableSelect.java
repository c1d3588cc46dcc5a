/*
 * Runs a select as a retryable read. JDBRetryAccess.select uses it only when the
 * RESULT_SET_UPDATABLE property is false; updatable result sets go straight to the parent's select
 * with no retries.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableSelect extends JDBRetryableReadOperation implements Retryable {

    private JDBSelectParameters mParameters;

    /**
     * Stays null until a select attempt returns a result set.
     */
    private JDBResultSet mResultSet = null;

    JDBRetryableSelect(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBSelectParameters parameters,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mParameters = parameters;
    }

    /**
     * After a lost connection, attempt() replaces the delegate, so this call opens the result set
     * on the new connection.
     */
    protected void lowLevelAttempt() throws JDBException {
            mResultSet = getDelegate().select(mParameters);
    }
        
    /**
     * Throws any exception saved by attempt(), instead of returning the result set.
     */
    JDBResultSet getResultSet() throws JDBException {
        checkSavedException();
        return mResultSet;
    }
}
