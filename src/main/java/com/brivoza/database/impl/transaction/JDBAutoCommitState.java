/*
 * Initial state of every logical transaction, in which no explicit transaction is open and the
 * transaction log is never consulted. Operations and failed operations pass without effect. Begin,
 * commit, rollback, rollback-only requests and timeouts throw TRANSACTION_STATE_NOT_VALID.
 * Disabling auto commit moves to inactive, where begin can start a transaction; closing moves to
 * closed.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBAutoCommitState
    implements JDBTransactionState
{
    /**
     * Single shared instance; the identity comparisons in JDBLogicalTransaction depend on there
     * being only this one.
     */
    static final JDBAutoCommitState INSTANCE = new JDBAutoCommitState();

    private JDBAutoCommitState()
    { }

    public void begin( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void setRollbackOnly( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void commit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void rollback( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void markBeforeOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // No action
    }

    public void markClosed( JDBLogicalTransaction transaction )
    {
        transaction.changeState( JDBClosedState.INSTANCE );
    }

    /**
     * Unlike the active state, a failed operation here leaves the state unchanged and marks
     * nothing rollback only.
     */
    public void markFailedOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // No action
    }

    /**
     * A timer firing in this state passes TRANSACTION_STATE_NOT_VALID back to the timeout caller.
     */
    public void markTransactionTimeout( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    /**
     * Enabling auto commit when it is already on is accepted and does nothing.
     */
    public void enableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // No action
    }

    public void disableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBInactiveState.INSTANCE );
    }

    public String toString()
    {
        return( "auto commit" );
    }
}
