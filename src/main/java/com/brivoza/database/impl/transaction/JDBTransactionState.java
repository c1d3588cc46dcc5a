package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBException;

/**
 * 
 ******************************************************************************
 * The transaction State interface
 *
 * This interface defines the methods through which transaction state
 * transitions affect the behaviour of methods in the logical
 * transaction implementation.
 *
 * @see JDBLogicalTransaction
 */
interface JDBTransactionState {


    /**
     * The transition at the beginning of a transaction
     */
    public void begin(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition at the commitment of a transaction
     */
    public void commit(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition at the cancellation of a transaction
     */
    public void rollback(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition before an operation is executed in a
     * transaction
     */
    public void markBeforeOperation(JDBLogicalTransaction context)
	throws JDBException;


    /**
     * The transition at the closing of a transaction
     */
    public void markClosed(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition after an operation fails in a transaction
     */
    public void markFailedOperation(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition when a transaction times out
     */
    public void markTransactionTimeout(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition when a transaction is marked as
     * rollback-only
     */
    public void setRollbackOnly(JDBLogicalTransaction context)
	throws JDBException;


    /**
     * The transition when a transaction engages automatic commit
     */
    public void enableAutoCommit(JDBLogicalTransaction context)
	throws JDBException;

    /**
     * The transition when a transaction is restored to
     * transaction mode
     */
    public void disableAutoCommit(JDBLogicalTransaction context)
	throws JDBException;
}
