package com.brivoza.database.impl.condensed;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

/**
 * Encapsulates the parameters of an insert operation.
 */
public class JDBInsertParameters implements JDBParameters
{
	/**
	 * The name of the operation.
	 */
	private static final String OPERATION_NAME = "INSERT";	
	
	/**
	 * The <code>JDBDatabaseObject</code> of the table in the criteria statement.
	 */
	private JDBDatabaseObject mDatabaseObject = null;

	/**
	 * The field assignments for this insert.
	 */
	private JDBFieldMap[] mFieldAssignment = null;
	
	/**
	 * Holds the subquery which is used to select the information for the insert.
	 */
	private JDBSelectParameters mSubquery = null;

	/**
	 * The fields used in this insert.
	 */
	private JDBField[] mFields = null;
	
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
	public JDBInsertParameters()
	{
		super();
	}
	
	/**
	 * Constructor called with only the JDBDatabaseObject
	 *
	 * @param databaseObject The database object of the table to insert into.
	 */
	public JDBInsertParameters(JDBDatabaseObject databaseObject)
	{
		super();
		setDatabaseObject(databaseObject);
	}
	
	/**
	 * Constructs empty parameters; the argument is ignored.
	 *
	 * @param initialSize ignored.
	 */
	public JDBInsertParameters(int initialSize)
	{
		super();
	}
	
	/**
	 * Obtains name of operation for which this parameters object contains
	 * the relevant data ("INSERT").
	 * 
	 * @return name of operation for which this parameters object contains the
	 * relevant data.
	 */
	@Override
	public String getOperationName()
	{
		return OPERATION_NAME;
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
	 * Gets the fields used in this insert.
	 * 
	 * @return the fields used in this insert.
	 */
	public JDBField[] getFields()
	{
		return mFields;
	}
	
	/**
	 * Returns the field assignments of this insert.
	 *
	 * @return the field assignments.
	 */
	public JDBFieldMap[] getFieldAssignment()
	{
		return mFieldAssignment;
	}
	
	/**
	 * Return the subquery used to insert into the database object.
	 * @return The subquery that is used to select the data to insert.
	 */
	public JDBSelectParameters getSubquery()
	{
		return mSubquery;
	}
	
	
	/**
	 * Creates a new Insert object with the database object, field assignments,
	 * fields and subquery of this Insert.
	 *
	 * @return The newly created insert object.
	 */
	public JDBInsertParameters newObject()
	{
		// The arrays and subquery are shared with the copy, not cloned, so changing elements
		// affects both objects. Audit status is not copied and resets to 1.
		JDBInsertParameters newObject = new JDBInsertParameters(mDatabaseObject);
		
		newObject.setFieldAssignment(mFieldAssignment);
		newObject.setFields(mFields);
		newObject.setSubquery(mSubquery);
		
		return newObject;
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
	 * Sets a single field assignment.
	 *
	 * @param selection The field assignment.
	 */
	public void setFieldAssignment(JDBFieldMap selection)
	{
		// Wraps the single assignment in a one-element array so readers always see an array.
		mFieldAssignment = new JDBFieldMap[]{selection};
	}
	
	/**
	 * Sets the field assignments.
	 * @param selections The field assignments.
	 */
	public void setFieldAssignment(JDBFieldMap[] selections)
	{
		mFieldAssignment = selections;
	}

	/**
	 * Sets the fields used in this insert.
	 * @param fields The fields used in this insert.
	 */
	public void setFields(JDBField[] fields)
	{
		mFields = fields;
	}
	
	/**
	 * Sets the subquery which is used to select the information for the insert.
	 *
	 * @param subquery The SELECT portion of an "INSERT INTO [table_name] SELECT" statement.
	 */
	public void setSubquery(JDBSelectParameters subquery)
	{
		mSubquery = subquery;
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
