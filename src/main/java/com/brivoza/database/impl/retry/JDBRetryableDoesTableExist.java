/*
 * Checks whether a table exists, as a retryable read. A lost connection makes attempt() clean the
 * pool, install a new delegate and return false. JDBRetryAccess.doesTableExist reads the answer
 * from getTableExistResult after Retryer.retry ends.
 */
package com.brivoza.database.impl.retry;

import com.brivoza.base.util.Retryable;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

class JDBRetryableDoesTableExist extends JDBRetryableReadOperation implements Retryable {

    private JDBDatabaseObject mDatabaseObject;
    /**
     * Defaults to false and changes only when the delegate answers.
     */
    private boolean mTableExist;

    JDBRetryableDoesTableExist(JDBCondensedAccessHandle handle,
            JDBPhysicalAccess delegate, JDBDatabaseObject databaseObject,
            DatabaseDataSource dataSource, DatabaseSignon databaseSignon) {
        super(handle, delegate, dataSource, databaseSignon);
        mDatabaseObject = databaseObject;
    }

    protected void lowLevelAttempt() throws JDBException {
        mTableExist = getDelegate().doesTableExist(mDatabaseObject);
    }

    /**
     * Throws a saved error here, rather than returning the default false.
     */
    boolean getTableExistResult() throws JDBException {
        checkSavedException();
        return mTableExist;
    }
}
