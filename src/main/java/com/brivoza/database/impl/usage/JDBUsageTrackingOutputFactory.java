package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.config.JDBPropertyChangeEvent;
import com.brivoza.database.impl.config.JDBPropertyChangeListener;

/**
 * provide usage tracking output 
 */
public class JDBUsageTrackingOutputFactory implements JDBPropertyChangeListener
{
    /**
     * the current output
     */
    private JDBUsageTrackingOutput mOutput;
    
    /**
     * resolve an output based on a string value
     * @param pOutput the output value (so as to be able to get from
     * an ordinal property value)
     */
    private static JDBUsageTrackingOutput resolveOutput(String pOutput)
    {
        JDBUsageTrackingOutput result;
        
        // Only the exact, case-sensitive value "exception" selects throwing output. Any other
        // value selects logging, and null causes a NullPointerException.
        if (pOutput.equals("exception")) {
            result = JDBUsageTrackingExceptionOutput.getInstance();
        }
        else {
            result = JDBUsageTrackingLogOutput.getInstance();
        }
        
        return result;
    }
    
    /**
     * constructor
     * @param pOutput the initial ordinal description of the output
     * to be used (e.g. "exception")
     * @throws JDBException JD Edwards base exception
     */
    public JDBUsageTrackingOutputFactory(String pOutput) throws JDBException
    {
        // A null initial value fails here, when the tracking access is constructed.
        mOutput = resolveOutput(pOutput);
    }
    
    /**
     * @return the current output
     */
    public Object get()
    {
        return mOutput;
    }

    /**
     * receiving notification that the output value has changed
     * @see com.brivoza.database.impl.config.JDBPropertyChangeListener#propertyChanged(com.brivoza.database.impl.config.JDBPropertyChangeEvent)
     */
    public void propertyChanged(JDBPropertyChangeEvent pEvent)
    {
        // A property change swaps the output for later calls. Callers that have already fetched
        // the output keep the old one.
        mOutput = resolveOutput((String)pEvent.get());
    }

}
