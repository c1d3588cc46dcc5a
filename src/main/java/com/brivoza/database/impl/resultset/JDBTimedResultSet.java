package com.brivoza.database.impl.resultset;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides a result set wrapper that throws an exception
 * if the result set is accessed too far beyond a specified timeout.
 * 
 * The timeout is evaluated approximately every specified timeout ms.
 * The time of the last access is saved, and any call to the result set
 * that occurs longer than the timeout after the last access will cause
 * a <code>JDBException</code> to be thrown, as if the result set
 * were closed.
 * 
 * Note that closing the timed result set will close the underlying
 * result set. For more information on the closed behavior,
 * @see JDBResultSetDelegate#close()
 * 
 */
public class JDBTimedResultSet extends JDBResultSetDelegate {

	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBTimedResultSet.class);

	/**
	 * One daemon timer is shared by every timed result set, so a pending timeout never keeps the
	 * JVM alive; after stopTimer it cannot schedule again.
	 */
	private static final Timer RESULT_SET_TIMER = new Timer(true);

	private boolean mClosed = false;
    private boolean mTimedOut = false;
    private long mLastAccess;
    private int mTimeout;
	private TimerTask mResultSetTimerTask = null;

	/**
	 * Creates a new timer task wrapped around the
	 * specified result set.
	 * 
	 * If the specified timeout is 0 or less, then no timing is
	 * performed.
	 * 
	 * @param original JDBResultSet to be wrapped.
	 * @param timeout an integer representing the length of the timeout in ms.
	 */
	public JDBTimedResultSet(JDBResultSet original, int timeout) throws JDBException {
		super(original);
        mTimeout = timeout;
        // A timeout of zero or less never schedules a task, so mLastAccess stays unset and the
        // result set never times out.
        if (mTimeout > 0) {
            mResultSetTimerTask = this.new ResultSetTimeoutTask();
            // The check runs every timeout ms, so an idle set closes between one and two timeouts
            // after its last access. For example, with 1000 ms and a last access at 1500, the
            // check at 2000 passes and the check at 3000 closes it.
            RESULT_SET_TIMER.schedule(mResultSetTimerTask, timeout, timeout);
            mLastAccess = System.currentTimeMillis();
        }
	}
	
	/**
	 * Cancels the shared result set timer.
	 * Call this method during shutdown.
 	 */
	public static void stopTimer() {
		if (RESULT_SET_TIMER != null) {
			// Cancelling the shared timer makes any later construction with a positive timeout
			// throw IllegalStateException from schedule.
			RESULT_SET_TIMER.cancel();
		}
	}

	/**
	 * Marks that a timeout occurred and closes the underlying result set.
	 * @throws JDBException
	 */
	private void markTimeout() throws JDBException {
		if (sE1Logger.isDebug()) {
			sE1Logger.debug(0x17, "Result set timeout has occurred.", null, null, null);
		}
		// The flag is set before close so that later calls report RESULT_SET_TIMED_OUT rather than
		// OBJECT_IS_CLOSED.
		mTimedOut = true;
		close();
	}

	/**
	 * Closes the underlying result set and cancels the timeout task.
	 *
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#close()
	 */
	public synchronized void close() throws JDBException {
		// The guard makes repeated close calls cancel the task only once, but super.close() still
		// runs on every call.
		if (!mClosed) {
			mClosed = true;
			if (mResultSetTimerTask != null) {
				mResultSetTimerTask.cancel();
				mResultSetTimerTask = null;
			}
		}
		super.close();
	}

	/**
	 * Checks if the result set has timed out or is closed.
	 * If so, throws an exception.  Else, updates the access time.
	 * @throws JDBException
	 */
	private void beforeOperation() throws JDBException {
		// Timeout is checked before closed because a timed-out set is also closed, and callers
		// should see the more specific error.
		if (mTimedOut) {
			throw new JDBException(JDBErrorCode.RESULT_SET_TIMED_OUT);
		}
		if (mClosed) {
			throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
		}
        // The access time only matters while a task is watching it, so untimed sets skip the clock
        // read.
        if (null != mResultSetTimerTask) {
            mLastAccess = System.currentTimeMillis();
        }
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#deleteCurrent()
	 */
	public synchronized void deleteCurrent() throws JDBException {
		beforeOperation();
		super.deleteCurrent();
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchAbsolute(int)
	 */
	public synchronized JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException {
		beforeOperation();
		return super.fetchAbsolute(rowNumber);
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchAbsolute(int, int)
	 */
	public synchronized JDBFieldMap[] fetchAbsolute(int rowNumber, int rowCount) throws JDBException {
		beforeOperation();
		return super.fetchAbsolute(rowNumber, rowCount);
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext()
	 */
	public synchronized JDBFieldMap fetchNext() throws JDBException {
		beforeOperation();
		return super.fetchNext();
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext(int)
	 */
	public synchronized JDBFieldMap[] fetchNext(int rowCount) throws JDBException {
		beforeOperation();
		return super.fetchNext(rowCount);
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#getFieldMetaData()
	 */
	public synchronized JDBFieldMetaData getFieldMetaData() throws JDBException {
		beforeOperation();
		return super.getFieldMetaData();
	}

	/* (non-Javadoc)
	 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#updateCurrent(com.brivoza.database.base.JDBFieldMap)
	 */
	public synchronized void updateCurrent(JDBFieldMap updatedFields) throws JDBException {
		beforeOperation();
		super.updateCurrent(updatedFields);
	}
    
    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        super.finalize();
        // This cancels the task if close was never called. While the task is scheduled, however,
        // the timer queue holds a reference to it, and through it to this object.
        if (null != mResultSetTimerTask){
			mResultSetTimerTask.cancel();
			mResultSetTimerTask = null;
		}
    }

	/* Periodically times out the enclosing result set
	 * once it has not been accessed within the timeout.
	 */
	private class ResultSetTimeoutTask extends TimerTask {
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			synchronized (JDBTimedResultSet.this) {
			try {
				// Fires once more than mTimeout ms have passed since the last access. It runs on
				// the timer thread, and the fields are read while holding the result set's lock.
				if (!mClosed && (System.currentTimeMillis() - mTimeout) > mLastAccess) {
					markTimeout();
				}
			} catch (JDBException e) {
				if (sE1Logger.isDebug()) {
					sE1Logger.debug(0x17, "JDBException occurred when trying to timeout the result set: " + e.getMessage(), null, null, e);
				}
			}
			}
		}
	}

}
