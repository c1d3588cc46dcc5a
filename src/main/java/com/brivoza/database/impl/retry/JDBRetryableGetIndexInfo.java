/*
 * Fetches a table's index map as a retryable read. JDBRetryAccess.getIndexInfo runs it under
 * Retryer.retry with the RETRY_INTERVAL and RETRY_MAXIMUM connection properties, then collects the
 * map.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableGetIndexInfo extends JDBRetryableReadOperation implements Retryable {

    private JDBDatabaseObject mDatabaseObject;
    /**
     * Stays null until an attempt returns.
     */
    private JDBIndexMap mIndexMap;

    JDBRetryableGetIndexInfo(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBDatabaseObject databaseObject,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mDatabaseObject = databaseObject;
    }

    /**
     * Goes through getDelegate() rather than a stored reference, so a connection that attempt()
     * re-established is used on the next try.
     */
    protected void lowLevelAttempt() throws JDBException {
        mIndexMap = getDelegate().getIndexInfo(mDatabaseObject);
    }

    /**
     * Throws the exception saved by attempt(), if there is one, before handing back the map.
     */
    JDBIndexMap getIndexInfoResult() throws JDBException {
        checkSavedException();
        return mIndexMap;
    }
}
