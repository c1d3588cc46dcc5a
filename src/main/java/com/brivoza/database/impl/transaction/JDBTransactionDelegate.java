/*
 * Passes begin, commit, rollback and setRollbackOnly straight to the wrapped transaction and adds
 * no behaviour of its own.
 */
package com.brivoza.database.impl.transaction;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTransaction;

public class JDBTransactionDelegate
    implements JDBTransaction
{
    private JDBTransaction   mDelegate;

    /**
     * The wrapped transaction is not checked; a null one fails with NullPointerException on the
     * first call.
     */
    public JDBTransactionDelegate( JDBTransaction toWrap )
    {
        mDelegate = toWrap;
    }

    public void begin()
        throws JDBException
    {
        mDelegate.begin();
    }

    public void commit()
        throws JDBException
    {
        mDelegate.commit();
    }

    public void rollback()
        throws JDBException
    {
        mDelegate.rollback();
    }

    public void setRollbackOnly()
        throws JDBException
    {
        mDelegate.setRollbackOnly();
    }
}
