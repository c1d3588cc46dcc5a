package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessDelegate;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.config.JDBConnectionProperty;

/**
 * This tracks usage of the wrapped access: statement execution times
 * and, through a wrapping result set, fetch behaviour
 */
public class JDBUsageTrackingAccess extends JDBCondensedAccessDelegate implements JDBCondensedAccess
{
    /**
     * whether or not usage tracking is enabled
     */
    private JDBConnectionProperty mEnabled;

    /**
     * the threshold -- if a statement takes longer than this value, it will
     * be logged.  Times are only recorded while usage tracking is enabled
     * and the threshold is not negative
     */
    private JDBConnectionProperty mExecutionThreshold;

    /**
     * the fetch size threshold passed on to the tracking result set
     */
    private JDBConnectionProperty mFetchSizeThreshold;
    
    /**
     * where the general output of usage tracking should be written to
     */
    private JDBConnectionProperty mOutput;
    
    /**
     * if we should log unused fetch fields.
     */
    private JDBConnectionProperty mLogUnusedfetchedFields;
    
    /**
     * provides output (that allows for late binding: ie. in case the
     * results can be modified in real time for the environment).
     */
    private JDBUsageTrackingOutputFactory mOutputFactory;
    
    /**
     * the open result set threshold passed on to the tracking result set
     */
    private JDBConnectionProperty mOpenResultsetThreshold;
    
    /**
     * a delegate transaction that tracks transaction usage
     */
    private JDBTransaction mTransaction;
    
    /**
     * construct out of API-level access handle and parameters.
     * 
     * @param pHandle -- the access handle to wrap
     * @param pDelegate -- the delegate to wrap
     */
    public JDBUsageTrackingAccess(JDBCondensedAccessHandle pHandle, JDBCondensedAccess pDelegate) throws JDBException
    {
        // The delegate's transaction has to exist before the super call returns, because the
        // tracking transaction below wraps super.getTransaction().
        super(pHandle, pDelegate);
        
        //set the main parameters 
        mEnabled = pHandle.getConnectionProperty(JDBPropertyName.USAGE_TRACKING);
        mExecutionThreshold = pHandle.getConnectionProperty(JDBPropertyName.USAGE_EXECUTION_THRESHOLD);
        mFetchSizeThreshold = pHandle.getConnectionProperty(JDBPropertyName.USAGE_FETCH_SIZE_THRESHOLD);
        
        //outputs are a bit tricky.
        mOutput = pHandle.getConnectionProperty(JDBPropertyName.USAGE_TRACKING_OUTPUT);
        // The factory starts from the output value current at construction time. Later changes
        // reach it through the listener registered below.
        mOutputFactory = new JDBUsageTrackingOutputFactory((String)mOutput.get());
        mOpenResultsetThreshold = pHandle.getConnectionProperty(JDBPropertyName.USAGE_RESULT_SET_OPEN_THRESHOLD);
        
        //register the factory to receive changes, so that real time
        //changes to output options are routed to the factory
        mOutput.addPropertyChangeListener(mOutputFactory);
        
        //finally, the delegate transaction that allows us to catch transaction closures
        mTransaction = new JDBUsageTrackingTransaction(
            mOutputFactory, pHandle, super.getTransaction());
        
        //if we should log unused fetch fields
        mLogUnusedfetchedFields =  pHandle.getConnectionProperty(
            JDBPropertyName.USAGE_UNUSED_FETCHED_FIELDS);
    }
    
    /**
     * make sure we catch close, so we can cleanup resources
     */
    public void close() throws JDBException
    {
        //make sure that we're no longer receiving notifications (a strong
        //requirement since 'mOutput' is probably not the lifecycle
        //of the current object or even the handle
        mOutput.removePropertyChangeListener(mOutputFactory);
        
        //do the close
        super.close();
    }
    
    /**
     * we've overridden the transaction (to have a delegate that 
     * tracks transaction usage)
     */
    public JDBTransaction getTransaction()
    {
        return mTransaction;
    }
    
    
    /**
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#count(com.brivoza.database.impl.condensed.JDBSelectParameters)
     */
    public long count(JDBSelectParameters pSelectParameters) throws JDBException
    { 
        //get the threshold timer
        JDBUsageTrackingTimer timer = null;
        // A timer is created only when tracking is on and the threshold is zero or greater, so a
        // negative threshold turns off execution timing. If the delegate throws, no time is
        // recorded.
        if (mEnabled.getBoolean() && mExecutionThreshold.getInt() >= 0) {
            timer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD);
        }
        
        //execute
        long result = super.count(pSelectParameters);

        //check the threshold
        if (timer != null) {
            // The threshold and the output are read again after execution, so changes made during
            // the call are honoured. With exception output, markEnd's message reaches the caller
            // as a JDBException.
            timer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                mExecutionThreshold.getInt(), "count");
        }
        
        return result;
    }
    
    /**
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#delete(com.brivoza.database.impl.condensed.JDBDeleteParameters)
     */
    public long delete(JDBDeleteParameters pDeleteParameters) throws JDBException
    {
        //get the threshold timer
        JDBUsageTrackingTimer timer = null;
        if (mEnabled.getBoolean() && mExecutionThreshold.getInt() >= 0) {
            timer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD);
        }
        
        //execute
        long result = super.delete(pDeleteParameters);

        //check the threshold
        if (timer != null) {
            timer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                mExecutionThreshold.getInt(), "delete");
        }
        return result;
    }
    
    /**
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#insert(com.brivoza.database.impl.condensed.JDBInsertParameters)
     */
    public long insert(JDBInsertParameters pInsertParameters) throws JDBException
    {
        //get the threshold timer
        JDBUsageTrackingTimer timer = null;
        if (mEnabled.getBoolean() && mExecutionThreshold.getInt() >= 0) {
            timer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD);
        }
        
        //execute
        long result = super.insert(pInsertParameters);

        //check the threshold
        if (timer != null) {
            timer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                mExecutionThreshold.getInt(), "insert");
        }
        
        return result;
    }
    
    /**
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#select(com.brivoza.database.impl.condensed.JDBSelectParameters)
     */
    public JDBResultSet select(JDBSelectParameters pSelectParameters) throws JDBException
    { 
        //get the threshold timer
        JDBUsageTrackingTimer timer = null;
        if (mEnabled.getBoolean() && mExecutionThreshold.getInt() >= 0) {
            timer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD);
        }
        
        //execute
        JDBResultSet result = super.select(pSelectParameters);

        //check the threshold
        if (timer != null) {
            timer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                mExecutionThreshold.getInt(), "select");
        }
        
        // The enabled flag is read a second time here. The wrapping result set is added whenever
        // tracking is on, even when timing was skipped because of a negative threshold.
        if (mEnabled.getBoolean()) {
            // The result set is wrapped after timing ends, so fetch tracking is not counted in the
            // execution time.
            result = new JDBUsageTrackingResultSet(
                (JDBUsageTrackingOutput)mOutputFactory.get(), 
                mFetchSizeThreshold.getInt(), 
                mOpenResultsetThreshold.getInt(),
                result, mLogUnusedfetchedFields.getBoolean());
        }

        return result;       
    }

    /**
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#update(com.brivoza.database.impl.condensed.JDBUpdateParameters)
     */
    public long update(JDBUpdateParameters pUpdateParameters) throws JDBException
    {
        //get the threshold timer
        JDBUsageTrackingTimer timer = null;
        if (mEnabled.getBoolean() && mExecutionThreshold.getInt() >= 0) {
            timer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD);
        }
        
        //execute
        long result = super.update(pUpdateParameters);

        //check the threshold
        if (timer != null) {
            timer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                mExecutionThreshold.getInt(), "update");
        }
        
        return result;
    }
}
