package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;

/**
 * The JDBServiceDataFactory is responsible for creating data items in
 * relation to the data item's service {@link JDBServiceKey} (e.g.
 * information from the service key (if there is one) should be included in
 * the data item).
 * <p>
 * This interface is intended for use within the context of fast
 * {@link JDBService} classes where a single java class is used to access a
 * specific physical table (or tables if joins are used) and only when the
 * behaviour of the default data item implementation is not sufficient.
 * 
 * @see {@link JDBServiceBaseImpl}
 * @see {@link JDBServiceKeyFactory}
 * @see {@link JDBServiceFieldAssignmentFactory}
 * @see {@link JDBServiceSelectionFactory}
 */
public interface JDBServiceDataFactory
{
	/**
	 * These fields bind the result set row columns that are passed to newObject.
	 */
	JDBField[] getFields();

	/**
	 * Returns the java class returned by this class' {@link #newObject(JDBFieldMap)}
	 * method. 
	 * 
	 * @return Non-null class definition.
	 */
	public Class getType();

	/**
	 * Takes a given set of fields returned by the underlying database class
	 * and combines them with serviceKey contents if needed to create a new
	 * data item returned by the {@link JDBService} class.
	 * <p>
	 * The result set row's columns will be bound using the {@link JDBField}
	 * objects returned by the factory's getFields method.
	 * 
	 * @param pResultSetRow
	 *            A set of fields returned by the class' underlying database
	 *            class.
	 * @return A data item.
	 * @throws JDBException
	 */
	public Object newObject(JDBFieldMap pResultSetRow) throws JDBException;
}
