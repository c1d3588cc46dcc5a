package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;

/**
 * The JDBServiceFieldAssignmentFactory is responsible for retriving field
 * values in relation to the data itme's service {@link JDBServiceKey} (e.g.
 * any information other than the standard (i.e. the date item) that is to be
 * included in the data item (whose value is stored in the database table) must be
 * retrieved from the service key (if there is one)).
 * <p>
 * This interface is intended for use within the context of fast
 * {@link JDBService} classes where a single java class is used to access a
 * specific physical table (or tables if joins are used) and only when the
 * behaviour of the default data item implementation is not sufficient.
 * 
 * @see {@link JDBServiceBaseImpl}
 * @see {@link JDBServiceKeyFactory}
 * @see {@link JDBServiceDataFactory}
 * @see {@link JDBServiceSelectionFactory}
 */
public interface JDBServiceFieldAssignmentFactory
{
	/**
	 * Creates a field assignment collection given a data item alone, as for an update. In this case the newFieldAssignment
	 * implementation will use some contents of the pValue to build the field assignment returned.
	 *
	 * @param pValue the data item for which the field assignment should be built.
	 * @return A collection of fields whose values are being assigned to the result set represented by the service
	 */
	JDBFieldMap newFieldAssignment(Object pValue) throws JDBException;

	/**
	 * Creates a field assignment collection given a service key and data item. In this case the newFieldAssignment implementation
	 * will use some contents of the pServiceKey and pValue to build the field assignment returned.
	 *
	 * @param pServiceKey the service key provided at the time of the request.
	 * @param pValue the data item for which the field assignment should be built.
	 * @return A collection of fields whose values are being assigned to the result set represented by the service
	 */
	JDBFieldMap newFieldAssignment(Object pServiceKey, Object pValue) throws JDBException;
}
