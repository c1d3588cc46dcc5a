/*
 * Coordinates one logical database transaction across several physical accesses by passing every
 * lifecycle call to the current state object, which decides whether the call is legal and which
 * transition follows. The state starts as auto commit; states move the transaction by calling
 * changeState and drive the transaction log to commit, roll back or mark participants.
 * Participants are kept per data source, and the first non-local participant starts a periodic
 * timeout task on a shared daemon timer. Lifecycle methods synchronize on the instance, so the
 * timer thread's timeout call is serialized with the owner's calls.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Counter;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JDBLogicalTransaction
    implements JDBTransaction
{
    private static E1Logger     sE1Logger           = JdeLog.getE1Logger( JDBLogicalTransaction.class );
    private static Counter      sNextTransactionID  = new Counter();

    /**
     * Timer used to run transaction timeout tasks.
     */
    private static final Timer TRANSACTION_TIMER = new Timer( true );

    /**
     * Maps each DatabaseDataSource to its physical access; guarded by its own monitor rather than
     * the instance lock.
     */
    private Map                 mParticipants       = new HashMap();
    private JDBTransactionLog   mTransactionLog;
    /**
     * Volatile so that transactionIsActive and toString, which are not synchronized, see the state
     * last written by changeState.
     */
    private volatile JDBTransactionState mTransactionState   = JDBAutoCommitState.INSTANCE;

    /**
     * The transaction timeout property found for the created transaction.
     */
    private JDBConnectionProperty   mTransactionTimeout;

    /**
     * The specific transaction timeout for this transaction.  If set to 0, the
     * transaction does not time out.
     */
    private int                     mTimeoutValue;

    /**
     * The value of <code>System.currentTimeMillis()</code> the last time that
     * the transaction was marked as accessed.
     */
    private volatile long           mLastAccess;

    /**
     * The timer task that checks this transaction for a timeout.
     */
    private TimerTask               mTransactionTimerTask = null;

    private long                mTransactionID;

    public JDBLogicalTransaction( JDBConnectionProperty transactionTimeout )
        throws JDBException
    {
        mTransactionTimeout  = transactionTimeout;
        mTransactionID       = sNextTransactionID.increment();
        // The ID is assigned first because the log is built with it; the timeout is read once from
        // the property here.
        mTransactionLog      = new JDBTransactionLog( mTransactionID, this );
        mTimeoutValue        = mTransactionTimeout.getInt();

        if ( sE1Logger.isDebug() )
        {
            StringBuffer buffer = new StringBuffer( 75 );

            buffer.append( "Transaction " );
            buffer.append( mTransactionID );
            buffer.append( " state initialized to " );
            buffer.append( mTransactionState );
            buffer.append( '.' );

            sE1Logger.debug( LogUtils.SYS_JDBJ, buffer.toString(), null, null, null );
        }
    }

    /**
     * A second call for the same data source replaces the earlier access. For example, with a
     * timeout of 30000 a local source starts nothing; the first remote source schedules the task;
     * later remote sources leave it alone until commit, rollback or enabling auto commit clears
     * it.
     */
    public void addParticipant( DatabaseDataSource dataSource, JDBPhysicalAccess access )
    {
        synchronized( mParticipants )
        {
            mParticipants.put( dataSource, access );

            // If no timer task is running yet and the participant is
            // not the local access, then start the timer task
            if ( !dataSource.isLocal() && mTransactionTimerTask == null && mTimeoutValue > 0 )
            {
                mTransactionTimerTask = new JDBTransactionTimeout( this, mTimeoutValue );
                // Timer takes the value as milliseconds for both the first delay and the period;
                // scheduling after stopTimer throws IllegalStateException.
                TRANSACTION_TIMER.schedule( mTransactionTimerTask, mTimeoutValue, mTimeoutValue );
            }
        }
    }

    public synchronized void begin()
        throws JDBException
    {
        mTransactionState.begin( this );
    }

    /**
     * Performs no validation, so the legality of a transition rests entirely with the calling
     * state object.
     */
    void changeState( JDBTransactionState state )
    {
        if ( sE1Logger.isDebug() )
        {
            StringBuffer buffer = new StringBuffer( 80 );

            buffer.append( "Transaction " );
            buffer.append( mTransactionID );
            buffer.append( " state changing from " );
            buffer.append( mTransactionState );
            buffer.append( " to " );
            buffer.append( state );
            buffer.append( '.' );

            sE1Logger.debug( LogUtils.SYS_JDBJ, buffer.toString(), null, null, null );
        }

        mTransactionState = state;
    }

    private void clearParticipants()
    {
        synchronized( mParticipants )
        {
            mParticipants.clear();
        }
    }

    /**
     * Timer cleanup and clearing run only if the state's commit returns, so a commit the state
     * rejects leaves the participants and the task in place.
     */
    public synchronized void commit()
        throws JDBException
    {
        mTransactionState.commit( this );

        // If there is a timer task, stop it
        if ( mTransactionTimerTask != null )
        {
            mTransactionTimerTask.cancel();
            mTransactionTimerTask = null;
        }

        clearParticipants();
    }

    public long getLastAccess()
    {
        return( mLastAccess );
    }

    public JDBPhysicalAccess getParticipant( DatabaseDataSource dataSource )
    {
        synchronized( mParticipants )
        {
            return( (JDBPhysicalAccess) mParticipants.get( dataSource ) );
        }
    }

    /**
     * Returns the JDBTransactionLog made in the constructor; the state classes rely on that when
     * they cast it.
     */
    public JDBOperationLog getTransactionLog()
    {
        return( mTransactionLog );
    }

    public synchronized void rollback()
        throws JDBException
    {
        mTransactionState.rollback( this );

        // If there is a timer task, stop it
        if ( mTransactionTimerTask != null )
        {
            mTransactionTimerTask.cancel();
            mTransactionTimerTask = null;
        }

        clearParticipants();
    }

    /**
     * Only enabling auto commit cancels the timer task, and only after the state accepts the
     * change; disabling it leaves any task running.
     */
    public synchronized void setAutoCommit( boolean autoCommit )
        throws JDBException
    {
        if ( autoCommit )
        {
            mTransactionState.enableAutoCommit( this );

            // If there is a timer task, stop it
            if ( mTransactionTimerTask != null )
            {
                mTransactionTimerTask.cancel();
                mTransactionTimerTask = null;
            }
        }
        else
            mTransactionState.disableAutoCommit( this );
    }

    /**
     * Read only by addParticipant, so a new value affects the next task created, not one already
     * scheduled; zero or less prevents a task from starting.
     */
    public void setTransactionTimeout(int timeout)
        throws JDBException
    {
        mTimeoutValue = timeout;
    }

    public synchronized void setRollbackOnly()
        throws JDBException
    {
        mTransactionState.setRollbackOnly( this );
    }

    public synchronized void markBeforeOperation()
        throws JDBException
    {
        // The state check comes first, so a rejected operation does not refresh the access time.
        mTransactionState.markBeforeOperation( this );

        // If this transaction has a timer task, mark the last access time
        if ( mTransactionTimerTask != null )
            mLastAccess = System.currentTimeMillis();
    }

    public synchronized void markClosed()
        throws JDBException
    {
        mTransactionState.markClosed( this );
    }

    public synchronized void markFailedOperation()
        throws JDBException
    {
        mTransactionState.markFailedOperation( this );
    }

    /**
     * Called from the timer task thread; synchronized against calls from the owning thread.
     */
    synchronized void markTransactionTimeout()
        throws JDBException
    {
        if ( sE1Logger.isDebug() )
        {
            StringBuffer buffer = new StringBuffer( 75 );

            buffer.append( "Transaction " );
            buffer.append( mTransactionID );
            buffer.append( " in '" );
            buffer.append( mTransactionState );
            buffer.append( "' state is about to be marked for timeout." );

            sE1Logger.debug( LogUtils.SYS_JDBJ, buffer.toString(), null, null, null );
        }

        // States other than active and rollback only throw here; timed out, for example, throws
        // TRANSACTION_TIMED_OUT.
        mTransactionState.markTransactionTimeout( this );
    }

    /**
     * Reads the volatile state without locking, so the answer may be stale by the time it is used.
     */
    public boolean transactionIsActive()
    {
        // We consider active and rollback-only to both be
        // allowed transaction states in this call
        return( ( mTransactionState == JDBActiveState.INSTANCE ) ||
            ( mTransactionState == JDBRollbackOnlyState.INSTANCE ) );
    }

    public String toString()
    {
        return( mTransactionState.toString() );
    }

    protected void finalize()
        throws Throwable
    {
        super.finalize();

        // Ensure that the timer task is cancelled
        if ( mTransactionTimerTask != null )
        {
            mTransactionTimerTask.cancel();
            mTransactionTimerTask = null;
        }
    }

    /**
     * Cancels the shared timer for every transaction, stopping all of their scheduled timeout
     * tasks.
     */
    public static void stopTimer()
    {
        if ( TRANSACTION_TIMER != null )
            TRANSACTION_TIMER.cancel();
    }
}
