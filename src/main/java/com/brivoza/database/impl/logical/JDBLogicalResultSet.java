package com.brivoza.database.impl.logical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.resultset.JDBResultSetDelegate;
import com.brivoza.database.impl.transaction.JDBLogicalTransaction;

/**
 * A delegating <CODE>JDBLogicalResultSet</CODE> 
 * 
 * This object auto closes in the following scenarios :
 *   1. Non-scrollable result sets when EOF is encountered during fetch.
 *   2. Any result set when specifically closed by the user.
 * 
 */
class JDBLogicalResultSet
extends JDBResultSetDelegate
{
    private boolean mClosed = false;
	private JDBOpenResultSets mOpenResultSets;
	private JDBCondensedAccess mPhysicalConnection;
	private JDBLogicalTransaction mLogicalTransaction;
	
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBLogicalResultSet.class);

    /**
     * Constructor
     */
    JDBLogicalResultSet(
        JDBResultSet resultSet, 
        JDBCondensedAccess physicalConnection,
        JDBOpenResultSets openResultSets,
        JDBLogicalTransaction logicalTransaction)
        throws JDBException
    {
        super(resultSet);
        
        mPhysicalConnection = physicalConnection;
		mOpenResultSets = openResultSets;
		mLogicalTransaction = logicalTransaction;
		// Registering with the shared set lets that owner close this result set later even if the
		// caller never does; close() undoes the registration.
		openResultSets.add(this);
    }

    /**
     * Overrides functionality of the super class to auto close self and physical connection
     * when the last row is fetched.
     * 
     * @return the next <CODE>JDBFieldMap</CODE> object or null if there are no more rows in the result set
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext()
     */
	public JDBFieldMap fetchNext() throws JDBException {
	    JDBFieldMap row = super.fetchNext();
	    // Updatable or scrollable result sets stay open at end of data so the caller can still
	    // move or update rows; only a forward-only read-only set closes itself on the first null
	    // row.
	    if (!this.isUpdatable() && !this.isScrollable() && row==null) {
	        if (sE1Logger.isDebug())
	            sE1Logger.debug(LogUtils.SYS_JDBJ, "Last row in a non scrollable result set was fetched.  Result set and physical connection are closed implicitly.", null, null, null);

	        close();
	    }
	    return row;
	}

    /**
     * Overrides functionality of the super class to auto close self and physical connection
     * when the last row is fetched.  This only applies for a non-scrollable result set.
     * 
     * @param rowsRequested limit the number of rows to be returned or -1 for all remaining rows
     * @return a <CODE>JDBFieldMap</CODE> array with up to the amount of rows requested or less if 
     * this is a non-updatable, non-scrollable result set and we encounter the end of data
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext(int)
     */
	public JDBFieldMap[] fetchNext(int rowsRequested) throws JDBException {
	    // Updatable result sets fetch one row at a time whatever rowsRequested is, returning a
	    // one-element array, or null rather than an empty array at end of data.
	    if (this.isUpdatable()) {
	        JDBFieldMap[] results = null;
	        JDBFieldMap newRow = fetchNext();
	        if (newRow != null) {
	            results = new JDBFieldMap[1];
	            results[0]=newRow;
	        }
	        return results;
	    }
		JDBFieldMap[] rows = super.fetchNext(rowsRequested);
				
		// A short batch means end of data, e.g. asking for 10 and getting 7. With -1 every
		// remaining row comes back, so only an empty batch proves the end.
		if (!isScrollable() &&
		        (rows.length<rowsRequested || (rowsRequested==-1 && rows.length==0))) {
		    if (sE1Logger.isDebug())
		        sE1Logger.debug(LogUtils.SYS_JDBJ, "Last row(s) in a non scrollable result set was fetched.  Result set and physical connection are closed implicitly.", null, null, null);
		    close();
		}
		return rows;
	}

    /**
     * Overrides functionality of the super class to auto close physical connection
     * 
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#close()
     */
	public void close() throws JDBException {
        // The flag makes close idempotent, so an auto close at end of data followed by an explicit
        // close, or closeAll, does not release the physical connection twice.
        if (mClosed==false) {
            mClosed = true;
			mOpenResultSets.remove(this);
	        super.close();
			// While a logical transaction is active the physical connection must stay open for its
			// commit or rollback, so only the result set itself is closed.
			if ( !mLogicalTransaction.transactionIsActive() ) {
				mPhysicalConnection.close();
			}
        }
	}
}
