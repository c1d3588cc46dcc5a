package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.sql.Connection;

/**
 * Delegates all physical access calls to <code>mDelegate</code> data member.
 */
public class JDBPhysicalAccessDelegate extends JDBCondensedAccessDelegate
		implements JDBPhysicalAccess
{
	/**
	 * Typed copy of the superclass delegate, kept so physical-access methods can be called without
	 * casts. It must always equal the superclass reference.
	 */
	private JDBPhysicalAccess mDelegate;

	/**
	 * Constructs a delegate to the passed delegate for the passed handle.
	 * 
	 * @param handle
	 *            data source handle to which this should be linked to.
	 * @param delegate
	 *            target to delegate all methods.
	 */
	public JDBPhysicalAccessDelegate(JDBCondensedAccessHandle handle,
			JDBPhysicalAccess delegate)
	{
		super(handle, delegate);

		mDelegate = delegate;
	}

	/**
	 * Constructs a delegate with no target.
	 * 
	 * @param handle
	 *            data source handle to which this should be linked to.
	 */
	JDBPhysicalAccessDelegate(JDBCondensedAccessHandle handle)
	{
		super(handle, null);

		// Without a target, every method here throws NullPointerException until setDelegate is
		// called.
		mDelegate = null;
	}

	/**
	 * Obtain the <code>DatabaseDataSource</code> used to connect to the
	 * physical database.
	 * 
	 * @return the <code>DatabaseDataSource</code> used to connect to the
	 *         physical database.
	 */
	@Override
	public DatabaseDataSource getDataSource()
	{
		return mDelegate.getDataSource();
	}

	/**
	 * Obtain the connection to physical database used by this class.
	 * 
	 * @return <code>Connection</code> to physical database used by this
	 *         class.
	 */
	@Override
	public Connection getConnection()
	{
		return mDelegate.getConnection();
	}

	/**
	 * Sets the physical data source to be used for connection.
	 * 
	 * @param dataSource
	 *            The new source of the database used by this class.
	 */
	@Override
	public void setDataSource(DatabaseDataSource dataSource)
	{
		mDelegate.setDataSource(dataSource);
	}

	/**
	 * Sets the delegate.
	 * 
	 * @param delegate
	 *            delegate to which this object should be set.
	 */
	void setDelegate(JDBPhysicalAccess delegate)
	{
		// Both references are updated together so condensed and physical calls reach the same
		// target.
		mDelegate = delegate;

		super.setDelegate(delegate);
	}

	/**
	 * Sets the logging for this object.
	 * 
	 * @param operationLog
	 *            The new logging object used by this class.
	 * 
	 * @throws JDBException
	 *             if there is trouble setting the operation logger.
	 */
	@Override
	public void setOperationLog(JDBOperationLog operationLog)
			throws JDBException
	{
		mDelegate.setOperationLog(operationLog);
	}
}
