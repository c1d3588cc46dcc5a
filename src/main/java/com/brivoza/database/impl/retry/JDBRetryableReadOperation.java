package com.brivoza.database.impl.retry;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBLostConnectionException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

/**
 * Subclasses implement lowLevelAttempt. attempt() turns its outcome into a continue or stop
 * decision and keeps the first fatal error for the result getter.
 */
abstract class JDBRetryableReadOperation
    implements Retryable {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBRetryableReadOperation.class);
    
    /* used to obtain a new connection after a lost connection */
    private JDBCondensedAccessHandle mHandle;

    /* used for low-level attempts */
    private JDBPhysicalAccess mDelegate;
    
    /* saved exceptions */
    private JDBException mSavedException = null;

    /* signon deliverable needed for retry if connection is closed */
    private DatabaseDataSource mDataSource;
    private DatabaseSignon mDatabaseSignon;
      
    JDBRetryableReadOperation(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        mHandle = handle;
        mDelegate = delegate;
        mDataSource = dataSource;
        mDatabaseSignon = databaseSignon;
    }

    /* attempts to execute the operation at the low level
     * 
     * @return true if no further attempt should be made
     * 
     */
    public boolean attempt() {
        try {
            lowLevelAttempt();
            // True tells Retryer to stop; only a lost connection returns false, which requests
            // another attempt.
            return true;
        } catch ( JDBLostConnectionException ex ) {
            /*
             *  Handle case where connection is lost.
             *  1.) Clean the connection pool.
             *  2.) get a new connection from the manager and assign it to 
             *       JDBRetryableReadOperations's mDelegate
             */
            StringBuffer sb = new StringBuffer(286);
            sb.append("JDBRetryableReadOperation.attempt(): Retryable read operation failed because of a lost connection.");
            sE1Logger.severe(LogUtils.SYS_JDBJ, sb.toString(), null, null, ex);
            
            JDBConnectionManager theMgr = JDBConnectionManager.getInstance();
            
            try {
                
                // Stale pooled connections for this user are discarded before a new connection is
                // requested, so the retry does not pick up another dead one.
                theMgr.cleanConnectionPool(mDataSource, mDatabaseSignon.getUser(), mDatabaseSignon.getPassword());
                sb.append("JDBRetryableReadOperation.attempt(): Cleaned Connection Pool.");
                sE1Logger.severe(LogUtils.SYS_JDBJ, sb.toString(), null, null, null);
                
                // Replacing the delegate makes the next lowLevelAttempt run against the new
                // connection; the caller's delegate is left unchanged.
                mDelegate = theMgr.getConnection(mHandle, mDataSource, mDatabaseSignon);
                sb.append("JDBRetryableReadOperation.attempt(): Re Established Lost Connection.");
                sE1Logger.severe(LogUtils.SYS_JDBJ, sb.toString(), null, null, null);

                // False asks Retryer to try again on the new connection.
                return false;
            } catch(JDBException ex2) {
                /* JDBConnectionManager#getConnection and JDBConnectionManager#cleanConnectionPool throw this exception
                 * Getting an exception at this point is bad- we do not want to retry.
                 */
                mSavedException = ex2;
                // A failure while reconnecting ends retrying, and the error is rethrown by the
                // result getter.
                return true;
            }
            
        } catch (JDBException theException) {
            // Any other JDB error is final: it is saved and retrying stops.
            mSavedException = theException;
            return true;
        }
    }

    protected abstract void lowLevelAttempt() throws JDBException;
    
    protected JDBPhysicalAccess getDelegate() {
        return mDelegate;
    }
    
    /* checks for a saved exception - if one exists, throws it
     * 
     */
    protected void checkSavedException() throws JDBException {
        if (null != mSavedException) {
            throw mSavedException;
        }
    }
}
