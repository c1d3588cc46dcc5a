/*
 * Wraps a database write in a retry contract: attempt() runs the subclass's lowLevelAttempt and
 * returns false when the write should be tried again, and true when it is done or has failed for
 * good. Two failures ask for a retry: a journal exception, and a lost connection after which the
 * pool is cleaned and a new delegate is obtained. Any other JDBException, or a failure while
 * reconnecting, is stored and attempt() returns true. Subclasses call checkSavedException before
 * handing out results, so the stored failure reaches the caller.
 */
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
import com.brivoza.database.impl.sql.SQLJournalException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

/**
 * This is class is the base class for retryable write ops. A write that fails
 * because the table has just been journalled, or because the connection was
 * lost and could be re-established, is reported as to be retried.
 */
abstract class JDBRetryableWriteOperation implements Retryable
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBRetryableWriteOperation.class);
    private JDBCondensedAccessHandle mHandle;
    private JDBPhysicalAccess mDelegate;
    /**
     * Holds the failure that ended the attempts; it is private and never reset here, so once set,
     * every later checkSavedException call rethrows it.
     */
    private JDBException mSavedException = null;
    private DatabaseDataSource mDataSource;
    private DatabaseSignon mDatabaseSignon;
    
    JDBRetryableWriteOperation(JDBCondensedAccessHandle accessHandle, JDBPhysicalAccess pa, DatabaseDataSource dataSource,
                               DatabaseSignon signon)
    {
        mHandle = accessHandle;
        mDelegate = pa;
        mDataSource = dataSource;
        mDatabaseSignon = signon;
    }
    /**
     * Attempts the write operation.
     * 
     * @return false if the operation should be retried, true otherwise
     *         (any other failure is saved for checkSavedException()).
     */
    public boolean attempt()
    {
        try
        {
            lowLevelAttempt();
            return true;
        }
        catch (SQLJournalException e)
        {
            if (sE1Logger.isDebug())
            {
                StringBuffer wBuffer = new StringBuffer(286);
                wBuffer.append("SQLJournalException occured in the JDBRetryableWriteOperation.attempt():");
                wBuffer.append("Write operation will be retried as table is now journalled");
                sE1Logger.debug(LogUtils.SYS_JDBJ, wBuffer.toString(), null, null, e);
            }
            // No state changes before this false, so the next attempt reruns the same write on the
            // same delegate.
            return false;
        }
        catch (JDBLostConnectionException e)
        {
        	StringBuffer wBuffer = new StringBuffer(286);
        	wBuffer.append("JDBRetryableWriteOperation.attempt(): Retryable auto commit write ");
            wBuffer.append("operation failed because of a lost connection.");
            sE1Logger.severe(LogUtils.SYS_JDBJ, wBuffer.toString(), null, null, e);
        	
        	JDBConnectionManager connectionManager = JDBConnectionManager.getInstance();
        	// Cleanup and reconnect run in this order; if either throws, the catch below ends the
        	// retries.
        	try
        	{
            	connectionManager.cleanConnectionPool(mDataSource, mDatabaseSignon.getUser(),
            			mDatabaseSignon.getPassword());
            	// wBuffer still holds the lost-connection text, so each of the next severe
            	// messages repeats the earlier ones with the new sentence appended.
            	wBuffer.append("JDBRetryableWriteOperation.attempt(): Cleaned Connection Pool.");
            	sE1Logger.severe(LogUtils.SYS_JDBJ, wBuffer.toString(), null, null, null);
            	
            	// Replacing mDelegate is what makes the retry use the new connection, since
            	// subclasses reach the database only through getDelegate().
            	mDelegate = connectionManager.getConnection(mHandle, mDataSource, mDatabaseSignon);
            	wBuffer.append("JDBRetryableWriteOperation.attempt(): Re Established Lost Connection.");
            	sE1Logger.severe(LogUtils.SYS_JDBJ, wBuffer.toString(), null, null, null);
            	return false;
        	}
        	catch (JDBException newE)
        	{
        		// The reconnect failure, not the original lost-connection exception, is what
        		// checkSavedException will later throw.
        		mSavedException = newE;
        		return true;
        	}
        }
        catch (JDBException e)
        {
            mSavedException = e;
            return true;
        }
    }
    
    protected abstract void lowLevelAttempt() throws JDBException;
    
    protected JDBPhysicalAccess getDelegate()
    {
        return mDelegate;
    }
    
    protected void checkSavedException() throws JDBException
    {
        if (null != mSavedException)
        {
            throw mSavedException;
        }
    }
}
