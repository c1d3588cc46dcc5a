/*
 * Wraps a condensed-access delegate so that closing it also closes two database connections and,
 * when asked at construction, signs off the session.
 */
package com.brivoza.database.impl.signon;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessDelegate;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.system.security.Session;

public class JDBAutoSignoffAccess
	extends JDBCondensedAccessDelegate
	implements JDBCondensedAccess {
	private Session mSession;
	private JDBDatabaseAccess mLogicalConnection;
	private JDBDatabaseAccess mSpecConnection;

	private boolean mDoSignOffSession;

	public JDBAutoSignoffAccess(
		JDBCondensedAccessHandle handle,
		JDBCondensedAccess delegate,
		Session session,
		JDBDatabaseAccess logicalConnection,
		JDBDatabaseAccess specConnection,
		boolean doSignOffSession)
		throws JDBException {
		super(handle, delegate);
		mSession = session;
		mLogicalConnection = logicalConnection;
		mSpecConnection = specConnection;
		mDoSignOffSession = doSignOffSession;
	}

	/**
	 * Closes the spec connection, then the logical one, then signs off if flagged, and calls the
	 * superclass close last. If any step throws, the steps after it are skipped.
	 */
	public void close() throws JDBException {
		mSpecConnection.close();
		mLogicalConnection.close();
		if (mDoSignOffSession) {
			mSession.signoff();
		}

		super.close();
	}
}
