package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * track usage by log
 */
public abstract class JDBUsageTrackingOutput
{ 
    /**
     * All outputs share one bundle. Each key's toString must match an entry in its contents.
     */
    private static ResourceBundle sResourceBundle = 
        JDBUsageTrackingResourceBundle.getBundle();
    
    /**
     * method that implements log-provider-specific behaviour
     * @param pMessage -- the message that must be logged
     * @throws JDBException JD Edwards base exception
     */
    protected abstract void log(String pMessage) throws JDBException;
    
    
    /**
     * log a message
     * @param pKey the resource bundle key
     * @throws JDBException -- JD Edwards base exception
     */
    void log(JDBUsageTrackingResourceKey pKey) throws JDBException
    {
        // A key with no bundle entry makes getString throw MissingResourceException.
        this.log(sResourceBundle.getString(pKey.toString()));
    }
    
    /**
     * log, with arguments
     * @param pKey the resource bundle key
     * @param pArgument the argument
     * @throws JDBException -- JD Edwards base exception
     */
    void log(JDBUsageTrackingResourceKey pKey, Object pArgument) throws JDBException
    {
        // The argument fills placeholder {0} of the pattern. For example, "Fetch returned {0}
        // rows." with 12 becomes "Fetch returned 12 rows."
        this.log(MessageFormat.format(sResourceBundle.getString(pKey.toString()),
            pArgument));
    }
    
    /**
     * log, with arguments
     * @param pKey the resource bundle key
     * @param pArgument1 the first argument
     * @param pArgument2 the second argument
     * @throws JDBException -- JD Edwards base exception
     */
    void log(JDBUsageTrackingResourceKey pKey, Object pArgument1, Object pArgument2) throws JDBException
    {
        // The arguments fill {0} and {1}. For example, 250 and "select" turn the execution pattern
        // into "Statement execution took 250 ms: select."
        this.log(MessageFormat.format(
            sResourceBundle.getString(pKey.toString()), pArgument1, pArgument2));
    }
    
    /**
     * log, with arguments
     * @param pKey the resource bundle key
     * @param pArguments the arguments
     * @throws JDBException -- JD Edwards base exception
     */
    void log(JDBUsageTrackingResourceKey pKey, Object[] pArguments) throws JDBException
    {
        this.log(MessageFormat.format(
            sResourceBundle.getString(pKey.toString()),pArguments));
    }
}
