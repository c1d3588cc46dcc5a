/*
 * State after a failed operation or an explicit rollback-only request, in which the transaction
 * can only end by rolling back. New operations throw TRANSACTION_SET_TO_ROLLBACK_ONLY. Commit,
 * rollback and close all roll the participants back through the transaction log, then move to
 * inactive or closed. A timeout rolls back and moves to timed out. Beginning, reporting another
 * failure or changing auto commit throws TRANSACTION_STATE_NOT_VALID.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBRollbackOnlyState
    implements JDBTransactionState
{
    /**
     * Single shared instance; transactionIsActive treats it as active alongside the active state.
     */
    static final JDBRollbackOnlyState INSTANCE = new JDBRollbackOnlyState();

    private JDBRollbackOnlyState()
    { }

    public void begin( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    /**
     * Repeated requests are accepted without marking the participants again.
     */
    public void setRollbackOnly( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // No action
    }

    /**
     * Commit rolls back instead and raises no error, so the caller's commit returns normally
     * although nothing was committed; the state becomes inactive, as it does after a real commit.
     */
    public void commit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    public void rollback( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    /**
     * Uses a distinct error code, so callers can tell a doomed transaction apart from a wrongly
     * ordered call.
     */
    public void markBeforeOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_SET_TO_ROLLBACK_ONLY ) );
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
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void markTransactionTimeout( JDBLogicalTransaction transaction )
        throws JDBException
    {
        ( (JDBTransactionLog) transaction.getTransactionLog() ).rollbackParticipants();

        transaction.changeState( JDBTimedOutState.INSTANCE );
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

    public String toString()
    {
        return( "rollback only" );
    }
}
