package com.brivoza.database.impl.condensed;

import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Physical access which builds its delegate from a specified factory.
 * The delegate is not built when this object is created; it must be made
 * through a makeDelegate call. makeDelegate is not synchronized.
 */
public class JDBPhysicalAccessFactoryDelegate extends
		JDBPhysicalAccessDelegate implements JDBPhysicalAccess
{
	private JDBPhysicalAccessFactory mDelegateFactory = null;

	private JDBOperationLog mOperationLog = null;
	
	/**
     * Creates a new instance with the specified handle and delegate factory.
     * 
     * @param handle handle to which this class is linked to.
     * @param delegateFactory delegate factory which this class calls when making
     * its delegate.
     */
	public JDBPhysicalAccessFactoryDelegate(
			JDBCondensedAccessHandle handle,
			JDBPhysicalAccessFactory delegateFactory)
	{
		super(handle);
		
		this.mDelegateFactory = delegateFactory;
	}
	
	/**
	 * Closes the delegate, if one has been made.
	 *
	 * @throws JDBException
	 *             if closing fails.
	 */
	@Override
	public void close() throws JDBException
	{
		//If the delegate is not already null, close it.
		if (getDelegate() != null)
		{
			// Does nothing if makeDelegate was never called, so closing an unbuilt access is
			// allowed.
			super.close();
		}
	}
	
	/**
	 * Builds the delegate from the factory specified in the constructor,
	 * unless a delegate already exists, and passes it the saved operation log.
	 * 
	 * @param dataSource data source to connect to.
	 * @param defaultDBO The default database object to use.
	 * @param transactionID the transaction ID of the transaction to which this
	 * connection will belong.
	 * 
	 * @throws JDBException if the factory fails to build the delegate or the
	 * operation log cannot be set.
	 */
	public void makeDelegate(
    		final DatabaseDataSource dataSource,
              final JDBDatabaseObject defaultDBO,
            final String transactionID)
    		throws JDBException
	{
		//Make sure the delegate has not already been created.
    	if (getDelegate() == null)
    	{
    		// Only the first call builds a delegate. Later calls ignore their arguments, even if
    		// the data source differs.
    		super.setDelegate(
    				mDelegateFactory.newPhysicalAccess(
    					getHandle(), 
    					dataSource, 
    					defaultDBO, 
    					transactionID));
    		// Passes on any log set before the delegate existed. A null log is passed on as well.
    		setOperationLog(mOperationLog);
    	}
	}

	@Override
	public void setOperationLog(JDBOperationLog operationLog)
			throws JDBException
	{
		// The log is always saved, so a delegate built later still receives the latest log.
		this.mOperationLog = operationLog;			// Save this in case the delegate hasn't been 
													// made yet.
		if (getDelegate() != null)
		{
			super.setOperationLog(operationLog);
		}
	}	
}
