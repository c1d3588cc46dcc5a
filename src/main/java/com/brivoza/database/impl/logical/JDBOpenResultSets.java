package com.brivoza.database.impl.logical;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBResultSet;

import java.util.HashSet;
import java.util.Set;

/**
 * This object serves as a container for all of the open results sets
 * related to a physical connection.  This allows us to reset all open
 * result sets when descoping and/or freeing a physical connection.
 */
class JDBOpenResultSets 
{
	private Set mContents = new HashSet();
	
	void add(JDBResultSet resultSet) {
		synchronized (mContents) {
			mContents.add(resultSet);
		}
	}

	void remove(JDBResultSet resultSet) {
		synchronized (mContents) {
			mContents.remove(resultSet);
		}
	}

	void closeAll() throws JDBException {
		JDBException firstFailure = null;
		
		synchronized (mContents) {
		    
			// Closing a set calls remove on this container, so the loop works on an array copy
			// rather than iterating the live set while it changes.
			JDBResultSet[] activeResultSets = new JDBResultSet[mContents.size()];
			activeResultSets = (JDBResultSet[])mContents.toArray(activeResultSets);
			
			for (int i=0; i<activeResultSets.length; i++) {
				try {
					activeResultSets[i].close();
				} catch (JDBException e) {
					// Every set is closed even if some fail; only the first failure is kept, and
					// the shown code never rethrows it.
					if (firstFailure == null)
						firstFailure = e;
				}
			}
			// Clearing after the loop drops any sets whose close failed and so never removed
			// themselves.
			mContents.clear();
		}
	}
}
