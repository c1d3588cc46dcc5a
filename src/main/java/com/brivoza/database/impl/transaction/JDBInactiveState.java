/*
 * State between transactions once auto commit is off: a transaction must be started with begin
 * before operations are allowed. Begin moves to active, enabling auto commit moves back to auto
 * commit, and closing moves to closed. Disabling auto commit again does nothing. Commit, rollback,
 * rollback-only requests, operation marks and timeouts throw TRANSACTION_STATE_NOT_VALID.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBInactiveState
    implements JDBTransactionState
{
    /**
     * Single shared instance, compared by identity like the other states.
     */
    static final JDBInactiveState INSTANCE = new JDBInactiveState();

    private JDBInactiveState()
    { }

    /**
     * Begin only switches the state; the transaction log is not called.
     */
    public void begin( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBActiveState.INSTANCE );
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

    /**
     * Because of this throw, an operation that calls markBeforeOperation after a commit or
     * rollback, but before the next begin, fails.
     */
    public void markBeforeOperation( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void markClosed( JDBLogicalTransaction transaction )
        throws JDBException
    {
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
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void enableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        transaction.changeState( JDBAutoCommitState.INSTANCE );
    }

    public void disableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        // No action
    }

    public String toString()
    {
        return( "inactive" );
    }
}
