package com.brivoza.database.impl.retry;

import com.brivoza.base.util.RetryException;
import com.brivoza.base.util.Retryer;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.system.security.DatabaseSignon;

/**
 * Provides retry capability at the condensed access level.
 * Retry capability is configured through connection properties.
 */
public class JDBRetryAccess extends JDBPhysicalAccessDelegate implements
        JDBPhysicalAccess {

    /**
     * Interval and maximum are read again on every call, so changes to the connection properties
     * apply to the next operation.
     */
    private JDBConnectionProperty mInterval;

    private JDBConnectionProperty mMaximum;

    /* used for connection properties and passed on to retryable operations */
    private JDBCondensedAccessHandle mHandle;

    /* used to determine behavior for selects */
    private JDBConnectionProperty mResultSetUpdatable;

    /* signon deliverable needed for retry if connection is closed */
    private DatabaseSignon mDatabaseSignon;

    /**
     * Creates a new retry access instance from the given handle and wrapping
     * the given condensed access instance.
     * 
     * @param handle
     *            JDBCondensedAccessHandle used for connection properties.
     * @param delegate
     *            JDBPhysicalAccess to wrap around.
     * @throws JDBException
     *             if a condensed layer error occurs.
     */
    public JDBRetryAccess(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, DatabaseSignon databaseSignon) 
        throws JDBException {

        super(handle, delegate);
        mHandle = handle;
        mDatabaseSignon = databaseSignon;

        // These properties are captured once per instance from the handle passed to the
        // constructor.
        mInterval = mHandle
                .getConnectionProperty(JDBPropertyName.RETRY_INTERVAL);
        mMaximum = mHandle.getConnectionProperty(JDBPropertyName.RETRY_MAXIMUM);
        mResultSetUpdatable = mHandle
                .getConnectionProperty(JDBPropertyName.RESULT_SET_UPDATABLE);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#count(com.brivoza.database.impl.condensed.JDBSelectParameters)
     */
    public long count(JDBSelectParameters parameters) throws JDBException {
        JDBRetryableCount operation = new JDBRetryableCount(mHandle,
                (JDBPhysicalAccess) getDelegate(), parameters, getDataSource(),
                mDatabaseSignon);

        try {
            // Retryer repeats attempt() until it returns true or the maximum is reached. JDB
            // errors inside attempt are saved rather than thrown, so they surface from
            // getRowCount.
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            // RetryException covers a failed retry cycle, typically running out of attempts; the
            // operation's own JDB error is rethrown separately.
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getRowCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#delete(com.brivoza.database.impl.condensed.JDBDeleteParameters)
     */
    public long delete(JDBDeleteParameters parameters) throws JDBException {
        JDBRetryableDelete operation = new JDBRetryableDelete(mHandle,
                (JDBPhysicalAccess) getDelegate(), parameters, getDataSource(),
                mDatabaseSignon);

        try {
            // Deletes are retried only after a lost connection, and only if the write-operation
            // base treats that case the same way the read base does.
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getRowCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#insert(com.brivoza.database.impl.condensed.JDBInsertParameters)
     */
    public long insert(JDBInsertParameters parameters) throws JDBException {
        JDBRetryableInsert operation = new JDBRetryableInsert(mHandle,
                (JDBPhysicalAccess) getDelegate(), parameters, getDataSource(),
                mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getRowCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#select(com.brivoza.database.impl.condensed.JDBSelectParameters)
     */
    public JDBResultSet select(JDBSelectParameters parameters)
            throws JDBException {
        // Updatable result sets bypass retry because a reconnect would leave the cursor tied to a
        // dead connection.
        if (mResultSetUpdatable.getBoolean()) {
            /*
             * updatable result sets are not retried; delegate to parent's
             * select in that case.
             */
            return super.select(parameters);
        }
        JDBRetryableSelect operation = new JDBRetryableSelect(mHandle,
                (JDBPhysicalAccess) getDelegate(), parameters, getDataSource(),
                mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        // getResultSet rethrows any saved failure first, so a null result set is returned only if
        // the delegate itself returned null.
        return operation.getResultSet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#update(com.brivoza.database.impl.condensed.JDBUpdateParameters)
     */
    public long update(JDBUpdateParameters parameters) throws JDBException {
        JDBRetryableUpdate operation = new JDBRetryableUpdate(mHandle,
                (JDBPhysicalAccess) getDelegate(), parameters, getDataSource(),
                mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getRowCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivoza.database.impl.condensed.JDBPhysicalAccess#setOperationLog(com.brivoza.database.impl.condensed.JDBOperationLog)
     */
    public void setOperationLog(JDBOperationLog operationLog)
            throws JDBException {
        // Setting the operation log goes through the read-operation retry path, so a lost
        // connection is reconnected and then retried.
        JDBRetryableSetOperationLog operation = new JDBRetryableSetOperationLog(
                mHandle, (JDBPhysicalAccess) getDelegate(), operationLog,
                getDataSource(), mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
    }

    /**
     * Checks if the specified table exists.
     * 
     * @param databaseObject
     *            table object to check.
     * @throws JDBException
     *             if an error occurs during checking.
     * @return true if table exists, false otherwise.
     */
    public boolean doesTableExist(JDBDatabaseObject databaseObject)
            throws JDBException {
        JDBRetryableDoesTableExist operation = new JDBRetryableDoesTableExist(
                mHandle, (JDBPhysicalAccess) getDelegate(), databaseObject,
                getDataSource(), mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getTableExistResult();
    }

    /**
     * Gets the index information for the specified table.
     * 
     * @param databaseObject
     *            JDBDatabaseObject table for which to get index info.
     * @return a <code>JDBIndexMap</code> containing index information.
     * @throws JDBException
     *             if an error occurred during retrieval.
     */
    public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject)
            throws JDBException {

        JDBRetryableGetIndexInfo operation = new JDBRetryableGetIndexInfo(
                mHandle, (JDBPhysicalAccess) getDelegate(), databaseObject,
                getDataSource(), mDatabaseSignon);

        try {
            Retryer.retry(operation, mInterval.getInt(), mMaximum.getInt());
        } catch (RetryException e) {
            throw new JDBException(JDBErrorCode.RETRYABLE_OPERATION_FAILED, e);
        }
        return operation.getIndexInfoResult();
    }

}
