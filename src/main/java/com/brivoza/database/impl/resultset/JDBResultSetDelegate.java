/*
 * Forwards every result set call to a wrapped result set and adds close notification. Listeners
 * registered on a delegate are called once when it closes. When the wrapped set is itself a
 * delegate, this one registers a listener on it, so closing an inner wrapper also closes the
 * wrappers built on it. Closing an outer wrapper detaches from the inner one and then closes it.
 * trace records the whole chain from outside in.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JDBResultSetDelegate implements JDBResultSet {

	//------------------------------------------------------------------------------
	// declare static variables
	//------------------------------------------------------------------------------

	/**
	 * The a Logging class
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBResultSetDelegate.class);

	//------------------------------------------------------------------------------
	// declare instance variables
	//------------------------------------------------------------------------------

	private JDBResultSet mDelegate;

	/**
	 * This flag makes close run its body once per instance, so the wrapped set is closed and
	 * listeners are called only once. isClosed still reports the wrapped set's state, not this
	 * flag.
	 */
	private boolean mClosed = false;

	/**
	 * The listener list is guarded by its own monitor, and close works on a copy of it.
	 */
	private List mResultSetListeners = new LinkedList();

	/**
	 * When the wrapped delegate closes, this listener closes this wrapper too. A failure is logged
	 * and not rethrown, so the inner set can go on to notify its other listeners.
	 */
	private JDBResultSetListener mDelegateListener = new JDBResultSetListener() {
		public void resultSetClosed(JDBResultSetEvent e) {
			try {
				JDBResultSetDelegate.this.close();
			} catch (JDBException ex) {
				sE1Logger.severe(LogUtils.SYS_JDBJ, "JDBException occured in the JDBResultSetListener.resultSetClosed():", null,null,ex);
			}
		}
	};

	//------------------------------------------------------------------------------
	// declare constructors
	//------------------------------------------------------------------------------

	/**
	 * Construct a JDBResultSetDelegate with an existing JDBResultSet object.
	 * If the JDBResultSet delegate is a JDBResultSetDelegate, then register
	 * a JDBResultSetListener with the delegate and pass through all
	 * ResultSetEvents occurring on the object.
	 *
	 * @param delegate	The original ResultSet for which all methods are delegated.
	 */
	public JDBResultSetDelegate(JDBResultSet delegate) {
		mDelegate = delegate;
		// Only delegates send close events; other result sets, such as JDBLocalResultSet, cannot
		// notify this wrapper.
		if (mDelegate instanceof JDBResultSetDelegate) {
			((JDBResultSetDelegate)mDelegate).addResultSetListener(mDelegateListener);
		}
	}

	public void addResultSetListener(JDBResultSetListener listener) {
		synchronized(mResultSetListeners) {
			mResultSetListeners.add(listener);
		}
	}

	//------------------------------------------------------------------------------
	// overrides of super class methods
	//------------------------------------------------------------------------------
	public void close() throws JDBException {
		if (! mClosed) {
			// The flag is set before anything else, so any close call that comes back during the
			// steps below returns at once.
			mClosed = true;

			// Removing the listener before closing the inner set stops the inner set's close event
			// from calling back into this close.
			if (mDelegate instanceof JDBResultSetDelegate) {
				((JDBResultSetDelegate)mDelegate).removeResultSetListener(mDelegateListener);
			}
			mDelegate.close();

			List listeners;
			synchronized(mResultSetListeners) {
				// Listeners are called on a snapshot, outside the lock, so a listener may add or
				// remove listeners while being notified.
				listeners = (List) ((LinkedList) mResultSetListeners).clone();
			}

			// One event, with this wrapper as its source, is shared by every listener.
			JDBResultSetEvent event = new JDBResultSetEvent(this);
			Iterator i = listeners.iterator();
			while(i.hasNext()) {
				((JDBResultSetListener) i.next()).resultSetClosed(event);
			}
		}
	}

	public boolean isClosed() throws JDBException {
		return mDelegate.isClosed();
	}

	public void deleteCurrent() throws JDBException {
		mDelegate.deleteCurrent();
	}

	public JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException {
		return mDelegate.fetchAbsolute(rowNumber);
	}

	public JDBFieldMap[] fetchAbsolute(int rowNumber, int size) throws JDBException {
		return mDelegate.fetchAbsolute(rowNumber,size);
	}

	public JDBFieldMap fetchNext() throws JDBException {
		return mDelegate.fetchNext();
	}

	public JDBFieldMap[] fetchNext(int size) throws JDBException {
		return mDelegate.fetchNext(size);
	}

	public boolean isScrollable() throws JDBException {
		return mDelegate.isScrollable();
	}

	public boolean isUpdatable() throws JDBException {
		return mDelegate.isUpdatable();
	}

	public JDBResultSet getDelegate() {
		return mDelegate;
	}

	public JDBFieldMetaData getFieldMetaData() throws JDBException {
		return mDelegate.getFieldMetaData();
	}

	public boolean hasMoreRows() throws JDBException {
	    return mDelegate.hasMoreRows();
	}

	public void removeResultSetListener(JDBResultSetListener listener) {
		synchronized(mResultSetListeners) {
			mResultSetListeners.remove(listener);
		}
	}

	/**
	 * The chain ends at the first wrapped set whose trace does not forward, such as a local result
	 * set.
	 */
	public void trace(Chain chain) {
		chain.add(this);
		mDelegate.trace(chain);
	}

	public void updateCurrent(JDBFieldMap fieldMap) throws JDBException {
		mDelegate.updateCurrent(fieldMap);
	}
}
