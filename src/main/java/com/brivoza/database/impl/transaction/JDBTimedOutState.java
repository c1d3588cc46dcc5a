/*
 * State entered after a timeout, which reports TRANSACTION_TIMED_OUT to any attempt to continue or
 * end the timed-out transaction. Both shown transitions into this state roll the participants back
 * first, so no call here touches the log. The transaction can be reused: begin starts a new active
 * transaction, the auto commit calls move to auto commit or inactive, and closing moves to closed.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBTimedOutState
    implements JDBTransactionState
{
    /**
     * Single shared instance, compared by identity like the other states.
     */
    static final JDBTimedOutState INSTANCE = new JDBTimedOutState();

    private JDBTimedOutState()
    { }

    public void begin( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBActiveState.INSTANCE );
    }

    public void setRollbackOnly( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public void commit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // A commit after a timeout throws, so the caller is told that its work was rolled back
        // rather than committed.
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public void rollback( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public void enableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBAutoCommitState.INSTANCE );
    }

    public void disableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    public void markBeforeOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public void markClosed( JDBLogicalTransaction transaction )
    {
        transaction.changeState( JDBClosedState.INSTANCE );
    }

    public void markFailedOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public void markTransactionTimeout( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_TIMED_OUT ) );
    }

    public String toString()
    {
        return( "timed out" );
    }
}
