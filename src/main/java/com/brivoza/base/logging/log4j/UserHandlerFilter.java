package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogMessage;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * class implementing the Filter interface
 *
 */
public class UserHandlerFilter implements Filter {
    private String context;
    private Level lev;

    public UserHandlerFilter(String context, LogLevel level) {
    	this.context = context;
        lev = LogUtils.getLevel(level);
    }
    
    /**
     * Accepts log messages whose context contains this filter's context
     * and whose level is at least the configured level.
     *
     * @param   record
     *
     */
    public boolean isLoggable(LogRecord record)
    {
        int found = -1;
        
        // Records that are not LogMessage keep found at -1 and are always rejected.
        if(record instanceof LogMessage)
            found = ((LogMessage)record).getContextName().indexOf(context);
        
        // Level must be at or above the configured one; for example 900 passes a 800 filter.
        if((found >= 0) && (record.getLevel().intValue() >= lev.intValue()))
            return true;
        else
            return false;
        
    }
}
