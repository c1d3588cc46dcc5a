/*
 * Active state of a logical transaction, in which operations may proceed and ending the
 * transaction goes through the transaction log to its participants. Commit and rollback return the
 * transaction to inactive. A failed operation or an explicit rollback-only request marks the
 * participants rollback only and moves the transaction to rollback only. Closing or a timeout
 * rolls the participants back and moves to closed or timed out. Calling begin again, or changing
 * auto commit, throws TRANSACTION_STATE_NOT_VALID.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBActiveState
    implements JDBTransactionState
{
    /**
     * Stateless singleton: JDBLogicalTransaction compares states by identity, and the private
     * constructor keeps this the only instance.
     */
    static final JDBActiveState INSTANCE = new JDBActiveState();

    private JDBActiveState()
    { }

    public void begin( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void setRollbackOnly( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).setParticipantsToRollbackOnly();
        transaction.changeState( JDBRollbackOnlyState.INSTANCE );
    }

    /**
     * The state changes only after commitParticipants returns, so if the log throws, the
     * transaction stays active.
     */
    public void commit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).commitParticipants();

        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    public void rollback( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    public void enableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void disableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    /**
     * Operations are allowed as they are; nothing is recorded for them in this state.
     */
    public void markBeforeOperation( JDBLogicalTransaction transaction )
    {
        // No action
    }

    public void markClosed( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBClosedState.INSTANCE );
    }

    public void markFailedOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).setParticipantsToRollbackOnly();

        transaction.changeState( JDBRollbackOnlyState.INSTANCE );
    }

    /**
     * Reached from the timer thread through JDBLogicalTransaction.markTransactionTimeout, which
     * holds the transaction lock during the call.
     */
    public void markTransactionTimeout( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBTimedOutState.INSTANCE );
    }

    public String toString()
    {
        return( "active" );
    }
}
