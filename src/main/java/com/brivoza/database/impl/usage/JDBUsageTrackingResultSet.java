package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.resultset.JDBResultSetDelegate;

/**
 * This class is used to implement the JDBResultSet interface.
 * It ensures the appropriate usage tracking statistics are 
 * logged during the execution of the resultset's functions.
 */
class JDBUsageTrackingResultSet extends JDBResultSetDelegate
    implements JDBResultSet
{
    /* The fetched fields maintaining the status of the fetched fields */
    private JDBFetchedFields mFetchedFields;
    
    /*
     * The fetch size threshold defining the maximum number of rows for this
     * resultset to be fetched
     */
    private int mFetchSizeThreshold;
    
    /*
     * The usage tracking output class for logging usage tracking events
     * during the execution of the resultset
     */
    private JDBUsageTrackingOutput mOutput;

    /* A flag to indicate that the resultset was updated */
    private boolean mWasUpdated = false;
    
    /*
     * The open resultset threshold defining the maximum length of time 
     * that this resultset can remain open
     */
    private int mOpenResultsetThreshold;

    /* The usage tracking timer used to compute the open resultset duration */
    private JDBUsageTrackingTimer mTimer;

    /*
     * A flag to indicate that an event should be generated for each
     * field that was fetched but never read
     */
    private boolean mLogUnusedFetchedFields = false;
    
    /* A flag indicating whether this cursor is updatable */
    private boolean mUpdatable;
    
    /**
     * Constructor. Typically called by the associated usage tracking access,
     * a new instance of this class is created and returned to the application
     * when returning a result of a query.
     *
     * @param out the usage tracking output used to log the produced events
     *
     * @param fetchSizeThresh the threshold defining the maximum number of
     * rows that can be fetched in one fetch request without generating an 
     * event
     * 
     * @param orsThresh the open resultset threshold
     *
     * @param resultSet the delegate resultset to which all calls will be 
     * forwarded to
     * 
     * @param logUnusedFetchedFields a flag to indicate that a usage tracking
     * event should be generated for each field that was fetched but never
     * read
     *
     * @exception JDBException thrown if a database error occurs
     * 
     */
    JDBUsageTrackingResultSet(JDBUsageTrackingOutput out,
                              int fetchSizeThresh, int orsThresh,
                              JDBResultSet resultSet, 
                              boolean logUnusedFetchedFields) 
        throws JDBException
    {
        // The fetched-field tracker is built from the delegate's metadata, so the delegate must be
        // usable before the first fetch is wrapped.
        super(resultSet);
        mOutput = out;
        mFetchSizeThreshold = fetchSizeThresh;
        mFetchedFields = new JDBFetchedFields(resultSet.getFieldMetaData());
        // Updatability is read once here; close() relies on this cached value even after the
        // delegate is closed.
        mUpdatable = isUpdatable();
        mOpenResultsetThreshold = orsThresh;
        // A negative open resultset threshold disables the timer entirely, so no open-duration
        // event can be logged for this resultset.
        if(mOpenResultsetThreshold >= 0)
        {
            mTimer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.
                                               OPEN_RESULT_SET_THRESHOLD);
        }
        mLogUnusedFetchedFields = logUnusedFetchedFields;
    }

    public void close()
        throws JDBException
    {
        try
        {
            // Each field that was fetched but never read produces its own event, so a wide row
            // with few reads can log many events at close.
            if(mLogUnusedFetchedFields)
            {
                JDBField[] unusedFields = mFetchedFields.getUnfetchedFields();
                for(int i = 0; i < unusedFields.length; i++)
                    mOutput.log(JDBUsageTrackingResourceKey.
                                FETCHED_FIELD_NOT_USED,
                                unusedFields[i]);
            }
            // A read-only resultset never logs this; an updatable one logs it unless
            // deleteCurrent() or updateCurrent() was called at least once.
            if(mUpdatable && (!mWasUpdated))
            {
                mOutput.log(JDBUsageTrackingResourceKey.
                            UPDATABLE_RESULT_SET_NOT_UPDATED);
            }
        }
        finally
        {
            // The delegate is closed and the timer ended even if logging the unused-field or
            // not-updated events throws.
            super.close();
            // The timer is ended after the delegate closes, so the measured open time includes the
            // close itself.
            if(mTimer != null)
                mTimer.markEnd(mOutput, mOpenResultsetThreshold, "select");
        }
    }

    public void deleteCurrent()
        throws JDBException
    {
        // The flag is set before delegating, so a failed delete still counts as an update at
        // close.
        mWasUpdated = true;
        super.deleteCurrent();
    }

    public JDBFieldMap fetchAbsolute(int position)
        throws JDBException
    {
        JDBFieldMap fieldMap = super.fetchAbsolute(position);
        // A null row means nothing was fetched and is returned as is; only real rows are wrapped
        // so reads can be tracked.
        if(fieldMap == null)
            return null;
        else
            return new JDBUsageTrackingFieldMap(mFetchedFields, fieldMap);
    }

    public JDBFieldMap[] fetchAbsolute(int position, int n)
        throws JDBException
    {
        JDBFieldMap[] ret = super.fetchAbsolute(position, n);
        // Every returned row is wrapped with the same shared tracker, so field use is gathered
        // across all rows of this resultset.
        for(int i = 0; i < ret.length; i++)
            ret[i] = new JDBUsageTrackingFieldMap(mFetchedFields, ret[i]);
        
        // The check uses the number of rows actually returned, not the requested count n.
        checkFetchSizeThreshold(ret.length);
        
        return ret;
    }
    
    public JDBFieldMap fetchNext()
        throws JDBException
    {
        JDBFieldMap fieldMap = super.fetchNext();
        // A null row is passed through unwrapped; single-row fetches never trigger the fetch size
        // check.
        if(fieldMap == null)
            return null;
        else
            return new JDBUsageTrackingFieldMap(mFetchedFields, fieldMap);
    }

    public JDBFieldMap[] fetchNext(int n)
        throws JDBException
    {
        JDBFieldMap[] ret = super.fetchNext(n);
        for(int i = 0; i < ret.length; i++)
            ret[i] = new JDBUsageTrackingFieldMap(mFetchedFields, ret[i]);

        // With a threshold of 10, a batch of 11 rows logs one event carrying 11; a batch of
        // exactly 10 logs nothing.
        checkFetchSizeThreshold(ret.length);

        return ret;
    }
    
    public void updateCurrent(JDBFieldMap values)
        throws JDBException
    {
        // Marked before delegating, so close() treats even a failed update as an update.
        mWasUpdated = true;
        super.updateCurrent(values);
    }

    /**
     * Utility method to log an event if the number of fetched rows is
     * larger than the fetch size threshold (a negative threshold disables
     * the check).
     *
     * @param n the number of rows fetched
     *
     * @exception JDBException Thrown if a database error occurs
     */
    private void checkFetchSizeThreshold(int n) throws JDBException
    {
        // A negative threshold turns the check off; a threshold of 0 logs every nonempty batch.
        if (n > mFetchSizeThreshold && mFetchSizeThreshold >= 0)
            mOutput.log(JDBUsageTrackingResourceKey.FETCH_SIZE_THRESHOLD,
                        new Integer(n));
    }
}
