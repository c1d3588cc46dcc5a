package com.brivoza.database.impl.sql;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTransaction;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The SQLPhysicalTransaction class is an implentation of the JDBTransaction interface for physical
 * SQL connections. This class has methods that performa a commit and rollback of transactions.
 *
 * 
 */
class SQLPhysicalTransaction
    implements JDBTransaction
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLPhysicalTransaction.class);
    private Connection mConnection;

    SQLPhysicalTransaction(Connection connection)
        throws JDBException
    {
        mConnection = connection;
    }  /*end SQLPhysicalTransaction(Connection connection) */

    /***********************************************************************************************
     * Begin a transaction. Does nothing.
     * @throws JDBException 
     */
    @Override
    public void begin()
        throws JDBException
    {
    }  /*end begin() */

    /***********************************************************************************************
     * Commit all the changes for this transaction since begin() was called.
     * @throws JDBException 
     */
    @Override
    public void commit()
        throws JDBException
    {
        try {
            // Commit on a null or closed connection is silently skipped and does not throw.
            if (mConnection != null && !mConnection.isClosed()) {
                mConnection.commit();
            }
        } catch (SQLException e) {
            throw new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
        }
    }  /*end commit() */

    /***********************************************************************************************
     * Rollback all the changes within the transaction.
     * @throws JDBException 
     */
    @Override
    public void rollback()
        throws JDBException
    {
        try {
            if (mConnection != null && !mConnection.isClosed()) {
            // As with commit, nothing is rolled back and no error is raised if the connection is
            // null or already closed.
            mConnection.rollback();
            }
        } catch (SQLException e) {
            throw new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
        }
    }  /*end rollback() */

    /***********************************************************************************************
     * Sets the rollback only flag. Does nothing.
     * @throws JDBException 
     */
    @Override
    public void setRollbackOnly()
        throws JDBException
    {
        // Don't do anything
    }  /*end setRollbackOnly() */

}  /*end SQLPhysicalTransaction */
