package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.database.impl.transaction.JDBTransactionDelegate;

/**
 * This class is used to implement the JDBTransaction interface.
 * It ensures the appropriate usage tracking statistics are 
 * logged during the execution of the transaction functions.
 */
class JDBUsageTrackingTransaction extends JDBTransactionDelegate
    implements JDBTransaction
{
    /* The handle used to read the connection properties */
    private JDBCondensedAccessHandle mHandle;
    
    /* Configuration property identifying if usage tracking is on or off */
    private JDBConnectionProperty mEnabled;

    /*
     * Configuration property defining the maximum length of a transaction
     * for which no warning message should be generated.
     */
    private JDBConnectionProperty mTransactionActiveThreshold;
    
    /* A flag indicating if usage tracking is on or off */
    private boolean mIsUsageTrack;

    /* The configuration value defining the transaction active threshold */
    private int mTransactionActiveValue;
    
    /* The timer used to compute the transaction active duration */
    private JDBUsageTrackingTimer mTimer;
    
    /* The factory to use to get a new usage tracking output */
    private JDBUsageTrackingOutputFactory mOutputFactory;
    
    /**
     * Creates an instance of this class. 
     *
     * @param outputFactory the factory for obtaining a new usage tracking 
     * output to use when logging the usage tracking events.
     *
     * @param handle the handle used to read the connection properties
     *
     * @param delegate the underlying transaction functionality to which all
     * calls will be passed
     * 
     * @exception JDBException thrown if a database error occurs
     */
    JDBUsageTrackingTransaction(JDBUsageTrackingOutputFactory outputFactory, 
                                JDBCondensedAccessHandle handle, 
                                JDBTransaction delegate) throws JDBException
    {
        super(delegate);
        mOutputFactory = outputFactory;
        mHandle = handle;
    }
    
    public void begin() throws JDBException
    {
        // Properties are read after the delegate begins, so a failing begin leaves the previous
        // timer and settings in place.
        super.begin();

        // Properties are reread on every begin, so a change to the connection's settings applies
        // from the next transaction.
        mEnabled = mHandle.getConnectionProperty(JDBPropertyName.USAGE_TRACKING);
        mIsUsageTrack = mEnabled.getBoolean();

        mTransactionActiveThreshold = mHandle.getConnectionProperty(JDBPropertyName.USAGE_TRANSACTION_ACTIVE_THRESHOLD);
        mTransactionActiveValue = mTransactionActiveThreshold.getInt();

        // The timer starts only when tracking is on and the threshold is not negative; otherwise
        // commit and rollback log nothing.
        if (mIsUsageTrack && mTransactionActiveValue >= 0)
        {
            // A new timer replaces any previous one, so each begin restarts the measured duration.
            mTimer = new JDBUsageTrackingTimer(JDBUsageTrackingResourceKey.
                                               TRANSACTION_ACTIVE_THRESHOLD);
        }
    }

    public void commit() throws JDBException
    {
        // The timer is ended only after a successful commit; if the commit throws, no duration
        // event is logged.
        super.commit();
        if (mTimer != null)
        {
            // A fresh output is fetched from the factory at end time and cast, so the factory must
            // return a usage tracking output.
            mTimer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                           mTransactionActiveValue,
                           "transaction (commit)"); 
        }
    }

    public void rollback()
        throws JDBException
    {
        // As with commit, a rollback that throws skips the duration check.
        super.rollback();
        if (mTimer != null)
        {
            mTimer.markEnd((JDBUsageTrackingOutput)mOutputFactory.get(), 
                           mTransactionActiveValue,
                           "transaction (rollback)"); 
        }
    }
}
