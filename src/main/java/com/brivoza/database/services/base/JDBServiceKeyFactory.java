package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;

/**
 * The JDBServiceKeyFactory is responsible for creating a service key from
 * table values.
 * <p>
 * This interface is intended for use within the context of fast
 * {@link JDBService} classes where a single java class is used to access a
 * specific physical table (or tables if joins are used) and only when the
 * behaviour of the default service key implementation is not sufficient.
 */
public interface JDBServiceKeyFactory {
	/**
	 * Returns the java class returned by this class' {@link #newKey(JDBFieldMap)}
	 * method. 
	 * 
	 * @return Non-null class definition.
	 */
	public Class getType();

	/**
	 * Creates a data item key from the row represented by the given pResultSetRow.
	 * This is equivalent to creating a key from values in the database and thus the key
	 * created matches the returned data.
	 *
	 * @param pResultSetRow A result set where the column names match column names in the database and
	 *                      values match the types defined within the database table.
	 * @return A service key (never null).
	 */
	JDBServiceKey newKey(JDBFieldMap pResultSetRow) throws JDBException;
}
