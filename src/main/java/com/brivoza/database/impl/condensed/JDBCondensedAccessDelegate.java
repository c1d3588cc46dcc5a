package com.brivoza.database.impl.condensed;

import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.system.security.SecurityToken;

/**
 * Delegates all calls to <code>mDelegate</code> data member.  
 * Implemented to support object wrappers.
 * 
 */
public class JDBCondensedAccessDelegate extends JDBCondensedAccessBase implements
		JDBCondensedAccess
{
	/**
	 * Stays null when the handle-only constructor is used. Until setDelegate is called, every
	 * forwarding method throws NullPointerException.
	 */
	private JDBCondensedAccess mDelegate = null;
    
    /**
     * Constructor called with handle and target object
     *
     * @param handle to which this object is linked to.
     * @param delegate <code>JDBCondensedAccess</code> object to be delegated to.
     */
    public JDBCondensedAccessDelegate(JDBCondensedAccessHandle handle,
    		JDBCondensedAccess delegate)
    {
		super(handle);
        mDelegate = delegate;
    }
    
    /**
     * Constructor called with handle only; the delegate is set later.
     *
     * @param handle to which this object is linked to.
     */
    JDBCondensedAccessDelegate(JDBCondensedAccessHandle handle)
    {
		// Used where the target is built later, as in factory-built delegates. The delegate must
		// be set before any other call.
		super(handle);
    }

	/**
	 * Gets the delegate of this object.
	 * 
	 * @return the delegate of this JDBCondensedAccess.
	 */
	public JDBCondensedAccess getDelegate()
	{
		return mDelegate;
	}

	/**
	 * Sets the delegate.
	 * 
	 * @param delegate delegate to which this object should be set.
	 */
	void setDelegate(JDBCondensedAccess delegate)
	{
		// Subclasses that keep a typed copy of the delegate must update that copy as well, or the
		// two references drift apart.
		this.mDelegate = delegate;
	}

	/**
	 * Appends this instance and then the delegate to the end of the passed chain.
	 * 
	 * @param l
	 *            chain to which to append this trace link.
	 */
	@Override
	public void trace(Chain l)
	{
		// The chain gets this wrapper first, then the layers beneath it in order.
		super.trace(l);
		mDelegate.trace(l);
	}

	/**
	 * Completes processing of request and releases the underlying resources.
	 * 
	 * @throws JDBException
	 *             if closing fails.
	 */
	@Override
	public void close() throws JDBException
	{
		// Closing is forwarded as is; this wrapper holds no resources of its own.
		mDelegate.close();
	}

	/**
	 * Counts records matching specified selection criteria.
	 * 
	 * @param queryParams
	 *            information needed for SQL database access.
	 * 
	 * @return number of records in the table that match the specified criteria.
	 * 
	 * @throws JDBException
	 *             because of unrecoverable SQL error or a missing or incorrect
	 *             data container.
	 */
	@Override
	public long count(JDBSelectParameters queryParams) throws JDBException
	{
		// All data operations below forward unchanged, with no checks or translation added here.
		return mDelegate.count(queryParams);
	}

	/**
	 * Deletes records from a table.
	 * 
	 * @param queryParams
	 *            information needed for SQL database access.
	 * 
	 * @return count of records deleted.
	 * 
	 * @throws JDBException
	 *             because of unrecoverable SQL error or a missing or incorrect
	 *             data container.
	 */
	@Override
	public long delete(JDBDeleteParameters queryParams) throws JDBException
	{
		return mDelegate.delete(queryParams);
	}

	/**
	 * Inserts records into a table.
	 * 
	 * @param queryParams
	 *            information needed for SQL database access.
	 * 
	 * @return result of the insert.
	 * 
	 * @throws JDBException
	 *             because of unrecoverable SQL error or a missing or incorrect
	 *             data container.
	 */
	@Override
	public long insert(JDBInsertParameters queryParams) throws JDBException
	{
		return mDelegate.insert(queryParams);
	}

	/**
	 * Selects records matching the specified parameters.
	 * 
	 * @param queryParams
	 *            information needed for SQL database access.
	 * 
	 * @return result set of the selected records.
	 * 
	 * @throws JDBException
	 *             because of unrecoverable SQL error.
	 */
	@Override
	public JDBResultSet select(JDBSelectParameters queryParams)
			throws JDBException
	{
		return mDelegate.select(queryParams);
	}

	/**
	 * Updates records in a table.
	 * 
	 * @param queryParams
	 *            information needed for SQL database access.
	 * 
	 * @return count of records updated.
	 * 
	 * @throws JDBException
	 *             because of unrecoverable SQL error or a missing or incorrect
	 *             data container.
	 */
	@Override
	public long update(JDBUpdateParameters queryParams) throws JDBException
	{
		return mDelegate.update(queryParams);
	}


	/**
	 * Returns index information for table underlying specified
	 * <code>JDBDatabaseObject</code>.
	 * 
	 * @param databaseObject
	 *            database object for logical table and account information.
	 * 
	 * @return index information for table.
	 * 
	 * @throws JDBException
	 *             if there is an error obtaining the index information.
	 */
	@Override
	public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject)
			throws JDBException
	{
		return mDelegate.getIndexInfo(databaseObject);
	}
	
	/**
	 * Returns index information for table underlying specified
	 * <code>JDBDatabaseObject</code>.
	 * 
	 * @param databaseObject
	 *            database object for logical table and account information.
	 * @param logCompileError
	 *            whether to log an error when there is a compile error.
	 * 
	 * @return index information for table.
	 * 
	 * @throws JDBException
	 *             if there is an error obtaining the index information.
	 */
	@Override
	public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject, boolean logCompileError)
			throws JDBException
	{
		return mDelegate.getIndexInfo(databaseObject, logCompileError);
	}


	/**
	 * Checks for the existence of the table denoted by the passed
	 * <code>JDBDatabaseObject</code>.
	 * 
	 * @param databaseObject
	 *            database object with user name and table name.
	 * 
	 * @return <code>true</code> if that table exists, <code>false</code>
	 *         otherwise.
	 * 
	 * @throws JDBException
	 *             if there is an error obtaining metadata about the table.
	 */
	@Override
	public boolean doesTableExist(JDBDatabaseObject databaseObject)
			throws JDBException
	{
		return mDelegate.doesTableExist(databaseObject);
	}

	/**
	 * Obtains the transaction begun on this data source.
	 * 
	 * @return transaction of this data source.
	 * 
	 * @throws JDBException
	 *             if no transaction is available.
	 */
	@Override
	public JDBTransaction getTransaction() throws JDBException
	{
		return mDelegate.getTransaction();
	}
	
	/**
	 * Gets the security token, if one exists for this object.
	 * 
	 * @return security token; <code>null</code> if there is none.
	 * 
	 * @exception JDBException if this object has been closed.
	 */
	@Override
	public SecurityToken getToken() throws JDBException
	{
		// The token comes from the delegate, so closed-state checks happen there.
		return mDelegate.getToken();
	}
}
