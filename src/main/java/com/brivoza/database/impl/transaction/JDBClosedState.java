/*
 * Terminal state reached by closing the logical transaction: no method leads out of it. Every
 * transaction, operation, timeout and auto commit call throws TRANSACTION_STATE_NOT_VALID.
 * markClosed is accepted silently, so closing more than once does no harm. The transaction log is
 * not touched here: the active and rollback-only states roll their participants back before moving
 * in, while the other states move in directly.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

class JDBClosedState
    implements JDBTransactionState
{
    /**
     * Single shared instance, compared by identity like the other states.
     */
    static final JDBClosedState INSTANCE = new JDBClosedState();

    private JDBClosedState()
    { }

    /**
     * Begin is refused, so a closed transaction cannot be reused and a new JDBLogicalTransaction
     * is needed for further work.
     */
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
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    /**
     * Left empty so that a repeated close does not throw, unlike every other call in this state.
     */
    public void markClosed( JDBLogicalTransaction transaction )
    {
        // No action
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
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public void disableAutoCommit( JDBLogicalTransaction transaction )
        throws JDBException
    {
        throw( new JDBException( JDBErrorCode.TRANSACTION_STATE_NOT_VALID ) );
    }

    public String toString()
    {
        return( "closed" );
    }
}
