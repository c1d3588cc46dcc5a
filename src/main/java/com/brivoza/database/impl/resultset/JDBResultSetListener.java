package com.brivoza.database.impl.resultset;

import java.util.EventListener;

/**
 * Listens for events on result sets.
 */
public interface JDBResultSetListener extends EventListener {

	/**
	 * Called when a result set is closed.
	 * @param event the close event
	 */
	public void resultSetClosed(JDBResultSetEvent event);
}
