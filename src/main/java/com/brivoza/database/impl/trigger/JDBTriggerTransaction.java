/*
 * Wraps a local transaction so that commit and rollback are mirrored on the remote transaction
 * context held by the trigger context, once setAutoCommit(false) has been called. A failed local
 * commit rolls back the remote side and rethrows the error wrapped. A successful local commit
 * commits the remote side. Rollback tries both sides and reports the local error first.
 */
package com.brivoza.database.impl.trigger;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.transaction.JDBTransactionDelegate;
import com.brivoza.system.kernel.CallObjectException;

class JDBTriggerTransaction extends JDBTransactionDelegate
                            implements JDBTransaction
{
    private JDBTriggerContext   mContext;
    /**
     * Starts true, so remote commit and rollback are skipped until setAutoCommit(false) is called.
     */
    private boolean             mAutoCommit = true;

    JDBTriggerTransaction(JDBTransaction delegate, JDBTriggerContext context)
        throws JDBException
    {
        super(delegate);
        mContext = context;
    }

    public void commit()
        throws JDBException
    {
        try
        {
            super.commit();
        }
        catch (JDBException e)
        {
            try
            {
                // This remote rollback runs whatever the value of mAutoCommit.
                mContext.getRemoteTranContext().rollback();
                throw new JDBException(e);
            }
            catch (CallObjectException ce)
            {
                throw new JDBException(ce);
            }
        }
        try
        {
            if (!mAutoCommit)
            {
                mContext.getRemoteTranContext().commit();
            }
        }
        catch (CallObjectException ce)
        {
            throw new JDBException(ce);
        }
    }

    public void rollback()
        throws JDBException
    {
        JDBException je = null;

        // The local rollback error is held so the remote rollback is still attempted. A held local
        // error is thrown after the remote rollback attempt.
        try
        {
            super.rollback();
        }
        catch (JDBException e)
        {
            je = e;
        }
        try
        {
            if (!mAutoCommit)
            {
                mContext.getRemoteTranContext().rollback();
            }
        }
        catch (CallObjectException ce)
        {
            // If both rollbacks fail, the local error is thrown and the remote one is dropped.
            if (je != null)
            {
                throw new JDBException(je);
            }
            else
            {
                throw new JDBException(ce);
            }
        }
        if (je != null)
        {
            throw new JDBException(je);
        }
    }

    void setAutoCommit(boolean autoCommit)
        throws JDBException
    {
        mAutoCommit = autoCommit;
        // The remote transaction context is reset on every call and is given the new mode.
        mContext.resetRemoteTranContext(mAutoCommit);
    }
}
