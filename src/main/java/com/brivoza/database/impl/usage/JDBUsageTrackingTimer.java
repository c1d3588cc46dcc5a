package com.brivoza.database.impl.usage;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;

import java.util.Date;

/**
 * This class is used by the other usage tracking classes to facilitate
 * elapsed time computations. Typically it is used by first constructing
 * the object. The elapsed time can then be obtained by calling
 * the markEnd() method for example in a finally block. Then using the
 * delta of the time of construction and the end time, the 
 * duration is computed. If the duration exceeds a threshold,
 * a usage tracking event is generated indicating a violation of the 
 * threshold property has occurred.
 */
class JDBUsageTrackingTimer
{
    /* JDEBase logging facility */
    private static E1Logger sE1Logger = 
        JdeLog.getE1Logger(JDBUsageTrackingTimer.class);
                                                     
    /* The resource key indicating the event type to be generated */
    private JDBUsageTrackingResourceKey mKey;
    
    /* The begin time in milliseconds */
    private long mBeginTime;

    /**
     * Creates an instance of this class. This would indicate the start of 
     * a time (duration) computation. The end time can be obtained
     * by calling markEnd() 
     * 
     * @param key the key determining the associated usage tracking event
     * generated.
     */
    JDBUsageTrackingTimer(JDBUsageTrackingResourceKey key)
    {
        // The start time is taken at construction, so the object must be created right when the
        // measured activity begins.
        mBeginTime = System.currentTimeMillis();
        mKey = key;

        if (sE1Logger.isDebug())
        {
            StringBuffer msg = new StringBuffer(75);
            msg.append("Starting execution timer: ");
            msg.append(new Date(mBeginTime));
            msg.append(".");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
        }
    }

    /**
     * Mark the end time of an execution timer. This method checks
     * the duration of the mark begin/end and compares it against
     * a threshold. If the threshold is exceeded an event is
     * logged
     */
    void markEnd(JDBUsageTrackingOutput out, 
                 long threshold, String detail)
        throws JDBException
    {
        long endTime = System.currentTimeMillis();
        // Wall-clock milliseconds are used, so a system clock change between start and end can
        // skew the duration, even making it negative.
        long duration = endTime - mBeginTime;

        if (sE1Logger.isDebug())
        {
            StringBuffer msg = new StringBuffer(100);
            msg.append("Ending timer: ");
            msg.append(new Date(endTime));
            msg.append(" (duration = ");
            msg.append(duration);
            msg.append("ms).");

            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
        }

        // Only a duration strictly greater than the threshold logs; with threshold 500, 500ms is
        // silent and 501ms logs 501.
        if(duration > threshold)
            out.log(mKey, new Long(duration), detail);
    }
}
