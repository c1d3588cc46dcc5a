package com.brivoza.database.impl.physical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;

/**
 * Obtains a physical connection for <code>Retryer</code>. Only a full connection pool is worth
 * another attempt; any other failure ends the retries and is thrown by
 * <code>getSQLPhysicalConnection</code>.
 */
class JDBRetryableConnection implements Retryable
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBRetryableConnection.class);

    private JDBCondensedAccessHandle mHandle;
    private DatabaseDataSource mDataSource;
    private DatabaseSignon mDatabaseSignon;
    private ObjectLookupService mObjectLookupService;

    /**
     * Only one of these two fields is meaningful after an attempt. Both stay null until attempt
     * runs, so getSQLPhysicalConnection then returns null.
     */
    private JDBPhysicalAccess mPhysicalConnection = null;
    private JDBException mSavedException = null;

    JDBRetryableConnection(JDBCondensedAccessHandle handle, DatabaseDataSource dataSource,
                           DatabaseSignon databaseSignon, ObjectLookupService objectLookupService)
    {
        mHandle = handle;
        mDataSource = dataSource;
        mDatabaseSignon = databaseSignon;
        mObjectLookupService = objectLookupService;
    }

    /**
     * @return false if the pool was full and another attempt should be made, true otherwise.
     */
    public boolean attempt()
    {
        try {
            mPhysicalConnection = JDBConnectionManager.getInstance().getPhysicalConnection(
                mHandle, mDataSource, mDatabaseSignon, mObjectLookupService);
            // This drops a full-pool failure saved by an earlier attempt, so a later success is
            // not hidden by it.
            mSavedException = null;
            return true;
        }
        catch (JDBMaxPoolSizeException e) {
            if (sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_JDBJ, "No free connection in the pool for " + mDataSource
                                + ", the request will be tried again.", null, null, null);
            }
            // Kept so that a last failed attempt is still reported.
            mSavedException = e;
            return false;
        }
        catch (JDBException e) {
            // Returning true stops the retries; the failure is thrown later by
            // getSQLPhysicalConnection.
            mSavedException = e;
            return true;
        }
    }

    /**
     * Returns the connection obtained by the last attempt, or throws its failure.
     */
    JDBPhysicalAccess getSQLPhysicalConnection() throws JDBException
    {
        // When every attempt found the pool full, the last JDBMaxPoolSizeException is thrown here.
        if (mSavedException != null) {
            throw mSavedException;
        }
        return mPhysicalConnection;
    }
}
