package com.brivoza.database.impl.condensed;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

/**
 * Encapsulates the parameters of a delete operation.
 */
public class JDBDeleteParameters implements JDBParameters
{
	/**
	 * The name of the operation.
	 */
	private static final String OPERATION_NAME = "DELETE";

	/**
	 * The <code>JDBDatabaseObject</code> of the table in the criteria statement.
	 */
	private JDBDatabaseObject mDatabaseObject = null;

	/**
	 * The selection information for this query object.
	 */
	private JDBSelection mSelection = null;
	
	/**
	 * Control for writing audit entries; 1 is default.
	 */
	private int mAuditStatus = 1;
	
	/**
	 * Composite table specs cached when a lookup was made.
	 */
	private JDBCompositeTableDDInfo mCompositeTableSpecs = null;
	
	/**
	 * Constructor called with nothing.
	 *
	 */
	public JDBDeleteParameters()
	{
		super();
	}
	
	/**
	 * Constructor called with only the JDBDatabaseObject
	 *
	 * @param databaseObject The database object of the table to delete from.
	 */
	public JDBDeleteParameters(JDBDatabaseObject databaseObject)
	{
		super();
		setDatabaseObject(databaseObject);
	}

	/**
	 * Returns the database object identifying the table named in 
	 * the criteria statement.
	 *
	 * @return the database object of the table that the 
	 * query is being performed on.
	 */
	@Override
	public JDBDatabaseObject getDatabaseObject()
	{
		return mDatabaseObject;
	}

	/**
	 * Returns the name of the operation we're doing.
	 *
	 * @return the name of the operation we're doing.
	 */
	@Override
	public String getOperationName()
	{
		return OPERATION_NAME;
	}

	/**
	 * Returns the selection information for the WHERE portion 
	 * of a query.
	 *
	 * @return the selection information for the WHERE clause.
	 */
	public JDBSelection getSelection()
	{
		return mSelection;
	}
	
	
	/**
	 * Sets the database object of the query criteria.
	 *
	 * @param databaseObject The database object to set.
	 */
	public void setDatabaseObject(JDBDatabaseObject databaseObject)
	{
		mDatabaseObject = databaseObject;
	}

	/**
	 * Sets the selection information of the WHERE portion of the query.
	 *
	 * @param selection The selection information for the WHERE portion.
	 */
	public void setSelection(JDBSelection selection)
	{
		mSelection = selection;
	}

	/**
	 * Gets the control for writing audit entries.
	 * 
	 * @return the audit status.
	 */
	@Override
	public int getAuditStatus()
	{
		return mAuditStatus;
	}

	/**
	 * Sets the control for writing audit entries.
	 * 
	 * @param auditStatus the new audit status.
	 */
	@Override
	public void setAuditStatus(int auditStatus)
	{
		mAuditStatus = auditStatus;
	}
	
	/**
	 * Does a lookup for the composite table specifications for the object associated 
	 * with this and caches the result until it is cleared.
	 * 
	 * @param specMap the map from which to find composite table specs.
	 * 
	 * @return the composite table specifications for the associated object.
	 * 
	 * @throws JDBException if the composite table specs cannot be found.
	 * @throws NullPointerException if specMap is <code>null</code>.
	 */
	public JDBCompositeTableDDInfo getCompositeTableSpecs(final SpecMap specMap) throws JDBException,
			NullPointerException
	{
		if (specMap == null)
		{
			throw new NullPointerException("specMap");
		}
		
		// The cached spec is returned even if the database object changed after the lookup. Call
		// clearCompositeTableSpecs after changing it.
		if (mCompositeTableSpecs != null)
		{
			return mCompositeTableSpecs;
		}
		else
		{
			try
			{
				// Fails with NullPointerException if no database object has been set.
				mCompositeTableSpecs = (JDBCompositeTableDDInfo) specMap.getSpec(
					new SpecReference(mDatabaseObject.getName(), 
							SpecType.COMPOSITE_TABLE));
			}
			catch (SpecException e)
			{
				// A JDBException wrapped in the SpecException is rethrown as is. Any other cause
				// is wrapped in a new JDBException.
				if (e.getCause() instanceof JDBException)
				{
					throw (JDBException) e.getCause();
				}
				else
				{
					throw new JDBException(e);
				}
			}
			
			return mCompositeTableSpecs;
		}
	}

	/**
	 * Clears the cached composite table specs.
	 */
	public void clearCompositeTableSpecs()
	{
		mCompositeTableSpecs = null;
	}
}
