package com.brivoza.database.impl.usage;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;

/**
 * track usage by log, which logs messages as warnings
 * of E1Logger.
 */
class JDBUsageTrackingLogOutput extends JDBUsageTrackingOutput
{
    /**
     * just a constructor (overridden for scope reasons)
     */
    private JDBUsageTrackingLogOutput()
    {
        // The constructor is private so that INSTANCE stays the only instance.
        super();
    }

    /**
     * a singleton instance of this object
     */
    private static final JDBUsageTrackingOutput INSTANCE = 
        new JDBUsageTrackingLogOutput();
    
    /**
     * the log to which we'll be writing messages
     */
    private static E1Logger sE1Logger = null;
    
    /**
     * get the logger when the class is initialized
     */
    static
    {
        // The logger is set up in a static initializer.
        sE1Logger=JdeLog.getE1Logger(JDBUsageTrackingLogOutput.class);  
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
     * write a message to the logger
     * @see com.brivoza.database.impl.usage.JDBUsageTrackingOutput#log(java.lang.String)
     */
    protected void log(String pMessage) throws JDBException
    {
        // Messages are logged as warnings with the prefix "Usage Tracking: ".
        sE1Logger.warn(LogUtils.SYS_JDBJ, "Usage Tracking: " + pMessage, null, null, null);
    }
}
