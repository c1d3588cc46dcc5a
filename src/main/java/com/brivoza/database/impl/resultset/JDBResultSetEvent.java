package com.brivoza.database.impl.resultset;

import java.util.EventObject;

/**
 * Result set events are fired by result sets
 * when an operation occurs on the result set.
 * 
 * See JDB result set listeners for more information.
 * 
 * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#close()
 */
public class JDBResultSetEvent extends EventObject {

	/**
	 * Creates a new event from the specified
	 * source object.
	 * @param source the source object
	 */
	public JDBResultSetEvent(Object source) {
		// The source is kept by EventObject and returned by getSource(); listeners use it to tell
		// which result set closed.
		super(source);
	}

}
