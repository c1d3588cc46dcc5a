package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTransaction;

/**
 * Presents a read-only connection.
 * <p>
 * Delete, insert and update operations are not supported and always throw a JDBException.
 * There is no transaction associated with a read-only connection.
*/
public abstract class JDBReadOnlyAccess extends JDBCondensedAccessBase {
   
	/**
	* Constructor.
	* @see JDBCondensedAccessHandle
	*/
	public JDBReadOnlyAccess(JDBCondensedAccessHandle handle) {
		// All read behaviour comes from the base class; this class only refuses writes.
		super(handle);
	}

	/**
	 * Deletes are not supported on a read-only connection.
	 * @param parameters an instance of JDBDeleteParameters which setup the operation
	 * @return never returns normally
	 * @throws JDBException always, with JDBErrorCode.OPERATION_NOT_SUPPORTED
	 * @see JDBDeleteParameters
	 */
	@Override
	public long delete(JDBDeleteParameters parameters) throws JDBException {
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "delete on read-only connection");
	}

	/**
	 * A read-only connection has no transaction.
	 * @return null
	 * @see JDBTransaction
	 */
	@Override
	public JDBTransaction getTransaction() {
		// Callers must handle a null transaction; there is no commit or rollback to perform for a
		// read-only connection.
		return null;
	}

	/**
	 * Inserts are not supported on a read-only connection.
	 * @param parameters an instance of JDBInsertParameters which setups the insert 
	 * @return never returns normally
	 * @throws JDBException always, with JDBErrorCode.OPERATION_NOT_SUPPORTED
	 * @see JDBInsertParameters
	 */
	@Override
	public long insert(JDBInsertParameters parameters) throws JDBException {
		// The message text says "delete" although this is the insert path; callers should
		// distinguish operations by the method called, not by this text.
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "delete on read-only connection");
	}

	/**
	 * Ignores the given operation log.
	 * @param operationLog log to be registered to handle operation logging
	 * @throws JDBException on database error
	 */
	public void setOperationLog(JDBOperationLog operationLog) throws JDBException {
		// Nothing to do here.
	}

	/**
	 * Updates are not supported on a read-only connection.
	 * @param parameters an instance of JDBUpdateParameters which setups the update
	 * @return never returns normally
	 * @throws JDBException always, with JDBErrorCode.OPERATION_NOT_SUPPORTED
	 * @see JDBUpdateParameters
	 */
	@Override
	public long update(JDBUpdateParameters parameters) throws JDBException {
		// The message text says "delete" here too; only the error code identifies the refused
		// operation.
		throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "delete on read-only connection");
	}
}
