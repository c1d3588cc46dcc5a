package com.brivoza.database.impl.usage;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * get the usage tracking resource bundle
 */
public class JDBUsageTrackingResourceBundle extends ListResourceBundle
{
    /**
     * the bundle itself (cached for future requests)
     */
    private static ResourceBundle sBundle = null;

    /**
     * get a cached copy of the bundle
     * @return a cached copy of the bundle
     */
    public static ResourceBundle getBundle()
    {
        // The bundle is cached lazily without synchronization, so concurrent first calls may each
        // load it. Each caller still gets a usable bundle.
        if (sBundle == null) {
            sBundle = ResourceBundle.getBundle(
                "com.brivoza.database.impl.usage.JDBUsageTrackingResourceBundle");
        }
        return sBundle;
    }
    
	/**
	 * The resource bundle contents.
	 */
	private static final Object[][] CONTENTS =
    {
		{JDBUsageTrackingResourceKey.EXECUTION_THRESHOLD.toString(),
		    "Statement execution took {0} ms: {1}."},
		{JDBUsageTrackingResourceKey.FETCH_SIZE_THRESHOLD.toString(),
            "Fetch returned {0} rows."},
        {JDBUsageTrackingResourceKey.FETCHED_FIELD_NOT_USED.toString(),
            "Field {0} was fetched but not used."},
        {JDBUsageTrackingResourceKey.UPDATABLE_RESULT_SET_NOT_UPDATED.toString(),
            "Result set was opened as updatable, but it was never updated."},
        {JDBUsageTrackingResourceKey.OPEN_RESULT_SET_THRESHOLD.toString(),
		    "Open Resultset took {0} ms: {1}."},
		{JDBUsageTrackingResourceKey.TRANSACTION_ACTIVE_THRESHOLD.toString(),
		    "Transaction Active took {0} ms: {1}."},
    };

	/**
	 * Returns the contents of the resource bundle
	 * @return the contents of the resource bundle.
	 */
	public Object[][] getContents()
    {
		// Entry keys come from JDBUsageTrackingResourceKey.toString, so renaming a key's string
		// changes the lookup key as well.
		return CONTENTS;
	}

}
