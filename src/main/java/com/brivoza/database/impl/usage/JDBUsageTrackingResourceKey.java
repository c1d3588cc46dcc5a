/*
 * Defines a fixed set of typed keys, each wrapping the string used to look up a message in the
 * usage tracking resource bundle.
 */
package com.brivoza.database.impl.usage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * resource bundle keys for usage tracking
 */
class JDBUsageTrackingResourceKey implements Serializable
{
    /**
     * Each constructed key registers itself here by its string. The map is declared before the
     * constants because static initializers run in textual order, and the constructors call put.
     */
    private static Map sValues = new HashMap();
    
    public static final JDBUsageTrackingResourceKey EXECUTION_THRESHOLD =
        new JDBUsageTrackingResourceKey("EXECUTION_THRESHOLD");
    
    public static final JDBUsageTrackingResourceKey FETCH_SIZE_THRESHOLD =
        new JDBUsageTrackingResourceKey("FETCH_SIZE_THRESHOLD");

    public static final JDBUsageTrackingResourceKey FETCHED_FIELD_NOT_USED =
        new JDBUsageTrackingResourceKey("FETCHED_FIELD_NOT_USED");

    public static final JDBUsageTrackingResourceKey UPDATABLE_RESULT_SET_NOT_UPDATED =
        new JDBUsageTrackingResourceKey("UPDATABLE_RESULT_SET_NOT_UPDATED");

    public static final JDBUsageTrackingResourceKey OPEN_RESULT_SET_THRESHOLD =
        new JDBUsageTrackingResourceKey("OPEN_RESULT_SET_THRESHOLD");
    
    public static final JDBUsageTrackingResourceKey TRANSACTION_ACTIVE_THRESHOLD =
        new JDBUsageTrackingResourceKey("TRANSACTION_ACTIVE_THRESHOLD");

    /**
     * Value associated with this one
     */
    private final String mAsString;
    
    /**
     * Private constructor to force use of the static members.
     */
    private JDBUsageTrackingResourceKey(String pasString)
    {
        mAsString = pasString;
        sValues.put(pasString, this);
    }

    /**
     * Return the string associated with this value
     */
    public String toString()
    {
        // Callers pass this string to ResourceBundle.getString, so it must equal a key listed in
        // the bundle's CONTENTS.
        return mAsString;
    } 
}
