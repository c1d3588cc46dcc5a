/*
 * Runs one update through the current physical access delegate as a retryable write and keeps the
 * affected row count. getRowCount first rethrows any failure that attempt() saved, so callers read
 * a count only after a successful attempt.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableUpdate extends JDBRetryableWriteOperation implements Retryable
{
    private JDBUpdateParameters mParameters;

    /**
     * Stays -1 until an update returns, which is what getRowCount reports if no attempt has run.
     */
    private long mRowCount = -1l;

    JDBRetryableUpdate(JDBCondensedAccessHandle accessHandle, JDBPhysicalAccess delegate,
            JDBUpdateParameters parameters, DatabaseDataSource dataSource, DatabaseSignon signon)
    {
        super(accessHandle, delegate, dataSource, signon);
        mParameters = parameters;
    }

    public void lowLevelAttempt() throws JDBException
    {
        mRowCount = getDelegate().update(mParameters);
    }

    long getRowCount() throws JDBException
    {
        checkSavedException();
        return mRowCount;
    }
}
