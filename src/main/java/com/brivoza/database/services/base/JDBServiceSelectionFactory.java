package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBSelection;

/**
 * The JDBServiceSelectionFactory is responsible for creating a selection
 * used to retrieve a data item defined by a {@link JDBServiceKey} that has
 * extra information as defined by {@link JDBServiceFieldAssignmentFactory}
 * (i.e. the service key includes more then the keys needed to do a key
 * select).
 * <p>
 * This interface is intended for use within the context of fast
 * {@link JDBService} classes where a single java class is used to access a
 * specific physical table (or tables if joins are used) and only when the
 * behaviour of the default data item implementation is not sufficient.
 * 
 * @see {@link JDBServiceBaseImpl}
 * @see {@link JDBServiceKeyFactory}
 * @see {@link JDBServiceFieldAssignmentFactory}
 * @see {@link JDBServiceDataFactory}
 */
public interface JDBServiceSelectionFactory
{
	/**
	 * Returns a selection to retrieve the contents of the specific database row (and
	 * then information within the service key) represented by the service key.
	 * 
	 * @param pServiceKey The unique service key.
	 * @return A non-null selection restricting the rows according to the key.
	 */
	JDBSelection newSelection(JDBServiceKey pServiceKey);
}
