package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

/**
 * track usage by exception: every message is thrown as a JDBException.
 */
class JDBUsageTrackingExceptionOutput extends JDBUsageTrackingOutput
{
    /**
     * a singleton instance of this object
     */
    private static final JDBUsageTrackingOutput INSTANCE = 
        new JDBUsageTrackingExceptionOutput();
    
    /**
     * just a constructor (overridden for scope reasons)
     */
    private JDBUsageTrackingExceptionOutput()
    {
        // The constructor is private so that INSTANCE stays the only instance.
        super();
    }
    
    /**
     * get the singleton instance
     * @return a singleton instance of this object
     */
    static JDBUsageTrackingOutput getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * @see com.brivoza.database.impl.usage.JDBUsageTrackingOutput#log(java.lang.String)
     */
    protected void log(String pMessage) throws JDBException
    {
        // Every tracked message becomes a failure of the calling operation.
        throw new JDBException(
            JDBErrorCode.USAGE_TRACKING, pMessage);
    }
}
