package com.brivoza.database.impl.condensed;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.impl.math.JDBMathFieldAssignment;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

/**
 * Represents all of the information necessary to describe an SQL Update command.
 */
public class JDBUpdateParameters implements JDBParameters {

	private static final String OPERATION_NAME = "UPDATE";
    private JDBDatabaseObject mDatabaseObject = null;
    /**
     * Null means no field assignment has been set yet.
     */
    private JDBFieldMap mFieldAssignment = null;
    
    // Field assignments in the SET clause that involve mathematical expressions.
    private JDBMathFieldAssignment[] mMathFieldAssignmentForSetClause = null;
    private JDBSelection mSelection = null;
    /**
     * Audit status starts at 1 for every new update unless set otherwise.
     */
    private int mAuditStatus = 1;
    private JDBCompositeTableDDInfo mCompositeTableSpecs = null;

	/**
	 * Default constructor
	 */
	public JDBUpdateParameters() {
	    // No parameters
	}

	/**
	 * Construct an update object primed with a database object.
	 * @param databaseObject database object used by this update
	 */
	public JDBUpdateParameters(JDBDatabaseObject databaseObject) {
		setDatabaseObject(databaseObject);
	}

	/**
	 * Returns the databaseObject associated with this update.
	 * If the databaseObject has not been set, returns null.
	 * @return database object associated with this update
	 */
	@Override
	public JDBDatabaseObject getDatabaseObject() {
		return mDatabaseObject;
	}

	/**
	 * Returns the String "UPDATE"
	 * @return the String "UPDATE"
	 */
	@Override
	public String getOperationName() {
		return OPERATION_NAME;
	}
	
	/**
	 * Return the field assignment associated with this update.
	 * If the field assignment has not been set, returns null.
	 * @return field assignment used in this Update
	 */
	public JDBFieldMap getFieldAssignment() {
		return mFieldAssignment;
	}

	/**
	 * Returns the selection expression to be applied to the rows updated.
	 * @return selection defining a collection of rows/tuples to be updated
	 */
	public JDBSelection getSelection() {
		return mSelection;
	}

	/**
	 * Returns an array of fields listed in SET clause of SQL UPDATE that involve mathematical
	 * expressions.
	 * @return an array of mathematical field assignments
	 */
	public JDBMathFieldAssignment[] getMathFieldAssignmentForSetClause() {
		return mMathFieldAssignmentForSetClause;
	}
	
	/**
	* Returns a new instance with the database object, field assignment and selection copied.
	* @return the newly constructed instance with all parameter members for update except 
	* JDBMathFieldAssignment[] copied over
	*/
	public JDBUpdateParameters newObject() {
		// The copy shares the same field map and selection objects, so changes to them show in
		// both; math assignments and the audit status are not carried over, so audit status is
		// back to 1.
		JDBUpdateParameters p = new JDBUpdateParameters(mDatabaseObject);
		p.setFieldAssignment(mFieldAssignment);
		p.setSelection(mSelection);
		return p;
	}

	/**
	 * Set the database object to be associated with this update and clears
	 * any pre-existing value.
	 * @param databaseObject database object associated with this Update
	 */
	public void setDatabaseObject(JDBDatabaseObject databaseObject) {
		mDatabaseObject = databaseObject;
	}

	/**
	 * Set the field assignment associated with this update.
	 * If null is specified, then the field assignment is removed.
	 * @param fieldAssignment describes field assignment used in this Update
	 * @see #getFieldAssignment()
	 */
	public void setFieldAssignment(JDBFieldMap fieldAssignment) {
		mFieldAssignment = fieldAssignment;
	}

	/**
	 * Set the selection expression to be applied to the rows updated.
	 * @param selection defining a collection of rows/tuples to be updated
	 * @see #getSelection()
	 */
	public void setSelection(JDBSelection selection) {
		mSelection = selection;
	}

	/**
	 * Specify an array of fields listed in SET clause of SQL UPDATE that involve mathematical
	 * expressions.
     * @param mathFieldAssignments is an array of mathematical field assignments
	 */
	public void setMathFieldAssignmentForSetClause(JDBMathFieldAssignment[] mathFieldAssignments) {
		mMathFieldAssignmentForSetClause = mathFieldAssignments;
	}
	
	/**
	 * @return the auditStatus
	 */
	@Override
	public int getAuditStatus() {
		return mAuditStatus;
	}

	/**
	 * Set the audit status associated with this JDBParameters.
	 */
	@Override
	public void setAuditStatus(int auditStatus) {
		mAuditStatus = auditStatus;
	}
	
    public JDBCompositeTableDDInfo getCompositeTableSpecs(SpecMap specMap)
			throws JDBException, NullPointerException {
        if (specMap == null) {
            throw new NullPointerException("specMap");
        }
        // Cached after the first lookup; clearCompositeTableSpecs must be called after changing
        // the database object, or the old table's specs are returned.
        if (mCompositeTableSpecs != null) {
            return mCompositeTableSpecs;
        }
        try {
            mCompositeTableSpecs = 
				(JDBCompositeTableDDInfo) specMap.getSpec(new SpecReference(
					mDatabaseObject.getName(), SpecType.COMPOSITE_TABLE));
        }
        catch (SpecException e) {
			// A JDBException from the spec layer is unwrapped so callers see the original error
			// code; other causes are wrapped in a new JDBException.
			if (e.getCause() instanceof JDBException) {
				throw (JDBException) e.getCause();
			}
			throw new JDBException(e);
        }
        return mCompositeTableSpecs;
    }

	public void clearCompositeTableSpecs() { 
		mCompositeTableSpecs = null;
	}
}
