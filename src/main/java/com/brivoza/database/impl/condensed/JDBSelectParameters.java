package com.brivoza.database.impl.condensed;

import java.util.Iterator;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.util.CachedArrayList;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBGroupBy;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSubquery;
import com.brivoza.database.impl.resultset.JDBFieldSet;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

/**
 * Represents all of the information necessary to describe
 * an SQL Select command, which can include a join, union, or subquery.
*/
public class JDBSelectParameters implements JDBParameters {

    private static final JDBField[] EMPTY_FIELD_ARRAY = new JDBField[0];
    private static final String OPERATION_NAME = "SELECT";
    public static final int SELECTION_WITHOUT_JDBFIELDFUNCTION = 0;
    public static final int SELECTION_WITH_PURE_JDBFIELDFUNCTION = 1;
    public static final int SELECTION_WITH_MIXED_JDBFIELDFUNCTION = 2;
    /**
     * Audit status starts at 1 for every new select unless set otherwise.
     */
    private int mAuditStatus = 1;
    private JDBDatabaseObject[] mDatabaseObjects = null;
	private boolean mDistinct = false;
	private boolean mUnion = false; 
	private boolean mUnionAll = false;
    private CachedArrayList mFields = new CachedArrayList(JDBField.class);
    private boolean mFieldsAll = true;
	private boolean mIsJoin = false;
	private JDBJoin mJoin = null;

	private JDBDatabaseObject[] mPrimaryDatabaseObjects = null;
    private JDBSelection mSelection = null;
    private JDBSelection mHavingSelection = null;    
	private JDBJoinSelection[] mSimpleJoinSelection = null;
	private boolean mIsComplexJoin = false;
	private JDBJoinType[] mJoinType = null;	
	private JDBSort mSort = null;
	private JDBSubquery[] mUnionSubqueries = null;
	private JDBGroupBy mGroupBy = null;
	// Index of the primary table.
	private int mPrimaryTableLocation = 0;
	// Does this query involve any multiple tables?
	private boolean mIsMultipleTables = false;
	/**
	 * Cached by getCompositeTableSpecs and indexed like mDatabaseObjects.
	 */
	private JDBCompositeTableDDInfo[] mCompositeTableSpecs = null;

	// Indicator to use NOLOCK clause in composed SQL SELECT.
	private boolean mUseNoLock = false;

	// Number of TOP rows
	private int mNumTopRows = 0;
	

	/**
	 * Construct a select object with one database object and no other parameters.
	 * @param databaseObject the database object used by this select
	 */
	public JDBSelectParameters(JDBDatabaseObject databaseObject) {	    
    	setDatabaseObjects(new JDBDatabaseObject[] { databaseObject });
	}

	/**
	 * Construct a select object with two or more database objects and no other params.
	 * @param databaseObjects an array of database objects used by this select
	 */
	public JDBSelectParameters(JDBDatabaseObject[] databaseObjects) {	    
    	setDatabaseObjects(databaseObjects);	    
	}

	/**
	 * Construct a select object with a join.
	 * @param join the join whose participants are the database objects of this select
	 */
	public JDBSelectParameters(JDBJoin join) {	
		// A join select takes its participants as its database objects, so getDatabaseObject
		// returns the first participant.
		mIsJoin = true;
		mJoin = join;
		setDatabaseObjects(join.getParticipants());
	}

	/**
	 * Construct a select object with a subquery
	 * @param subquery affects the collection of eligible rows and the names of the fields in the
	 * select.
	 */
	public JDBSelectParameters(JDBSubquery subquery) {	
	    // The subquery's single object is replaced below when the subquery also carries a join, so
	    // the join participants win.
	    if (subquery.getDatabaseObject() != null) {
        	setDatabaseObjects(new JDBDatabaseObject[] { subquery.getDatabaseObject() });
	    }
	    JDBJoin join = subquery.getJoin();
		if (join != null) {
			mIsJoin = true;
			mJoin = join;
			setDatabaseObjects(join.getParticipants());
		}
		setFields(subquery.getFields());
		setSelection(subquery.getSelection());
		setHavingSelection(subquery.getHavingSelection());
		setGroupBy(subquery.getGroupBy());
	}

	/**
	 * Construct a select object containing subqueries sewn together with union operators
	 * @param subqueries objects which will be used as an integrated whole
	 */
	public JDBSelectParameters(JDBSubquery[] subqueries) {    
    	// Entries in the database object array may be null when a subquery has no single database
    	// object.
    	mUnionSubqueries = subqueries;
    	JDBDatabaseObject[] databaseObjects = new JDBDatabaseObject[subqueries.length];
    	for (int i = 0; i < databaseObjects.length; i++) {
    	    databaseObjects[i] = subqueries[i].getDatabaseObject();
    	}
    	setDatabaseObjects(databaseObjects);
	}
	
	/**
	 * Construct a select without any parameters.
	 */
	public JDBSelectParameters() {
		// No parameters
	}
	
	/**
	 * Adds the fields not yet selected to the select.
	 * If all fields are selected, nothing is added.
     * @param fields the array of fields to add to the select.
     * @return array of fields added to the select
	 */
	public JDBField[] addFields(JDBField[] fields) throws JDBException {
		// When every field is already selected, an explicit list would narrow the select, so
		// nothing is added and an empty array comes back.
		if (mFieldsAll) {
			return EMPTY_FIELD_ARRAY;
		}
		
		CachedArrayList fieldsAdded = new CachedArrayList(JDBField.class);
		// Built once before the loop, so duplicates within the incoming array itself are not
		// detected and can be added twice.
		@SuppressWarnings("unchecked") JDBFieldSet existingFields = 
			new JDBFieldSet((JDBField[]) mFields.getCachedArray(), true);
	
	    for (int i = 0; i < fields.length; i++) {
			if (!existingFields.contains(fields[i])) {				
				mFields.add(fields[i]);
				fieldsAdded.add(fields[i]);
			}
	    }

        return (JDBField[]) fieldsAdded.getCachedArray();		
	}

	/**
	 * Adds the fields not yet selected to the select and to the given list.
	 * If all fields are selected or fields is null, nothing is added.
	 * @param fields the array of fields to add to the select.
	 * @param fieldsAdded receives the fields added to the select
	 */
	public void addFieldsToList(JDBField[] fields, CachedArrayList fieldsAdded) throws JDBException {
		// A null fieldsAdded list is only reached when some field is actually new.
		if (mFieldsAll || fields == null) return;
		
	    for (int i = 0; i < fields.length; i++) {
			// Rebuilt on every pass so that a field added earlier in this same call is seen, which
			// keeps duplicates in the incoming array from being added twice; the cost grows with
			// the number of fields.
			@SuppressWarnings("unchecked") JDBFieldSet existingFields = 
				new JDBFieldSet((JDBField[]) mFields.getCachedArray(), true);		
			if (!existingFields.contains(fields[i])) {				
				mFields.add(fields[i]);
				fieldsAdded.add(fields[i]);
			}
	    }
	}
	
	/**
	 * Compatibility method.
	 * @return JDBSelectParameters.getDatabaseObjects()[0]
	 */
	@Override
	public JDBDatabaseObject getDatabaseObject() {
	    // Throws if no database objects were set, as with the no-argument constructor or a null
	    // array.
	    return mDatabaseObjects[0];
	}

	/**
	 * @return Array of database objects, or null if none have been set.
	 */
	public JDBDatabaseObject[] getDatabaseObjects() {
	    return mDatabaseObjects;
	}

	/**
	 * Returns the string "SELECT"
	 * @return the string "SELECT"
	 */
	@Override
	public String getOperationName() {
		return OPERATION_NAME;
	}

    /**
     * Get array of fields that will be selected. null means all fields are selected.
     * @return an array of fields to be selected, or null if all fields
     * @see #addFields(JDBField[])
     * @see #setFields(JDBField[])
     */
    public JDBField[] getFields() {
        // A null return means all fields, not no fields; an empty array set through setFields
        // means no fields and is kept apart by mFieldsAll.
        if (mFieldsAll) {
            return null;
        }
        return (JDBField[]) mFields.getCachedArray();
    }

	/**
	 * Returns the join associated with this select.
	 * If the join has not been set, returns null.
	 * @return join associated with this select
	 */
	public JDBJoin getJoin() {
		return mJoin;
	}
		
	public int getPrimaryTableLocation() {
		return mPrimaryTableLocation;
	}
		
	public JDBSelection getSelection() {
		return mSelection;
	}

	/**
	 * Returns the selection object in the "having" clause of this select operation
	 */
	public JDBSelection getHavingSelection() {
		return mHavingSelection;
	}
	
    public JDBJoinSelection[] getSimpleJoinSelection() {
        return mSimpleJoinSelection;
    }

    public boolean isComplexJoin() {
        return mIsComplexJoin;
    }

	public JDBJoinType[] getJoinType() {
		return mJoinType;
	}

	public JDBSort getSort() {
		return mSort;
	}

	public JDBGroupBy getGroupBy() {
	    return mGroupBy;
	}
	
	public JDBSubquery[] getUnionSubqueries() {
	    return mUnionSubqueries;
	}
	
	/**
	 * Returns true if the distinct flag has been set.
	 * This allows the caller to indicate that only distinct 
	 * tuples should be selected.
	 * @return true if the distinct flag has been set, otherwise return false
	 */
	public boolean isDistinct() {
		return mDistinct;
	}

	/**
	 * @return true if the union flag has been set
	 */
	public boolean isUnion() {
	    return mUnion;
	}
	
	/**
	 * @return true if the union all flag has been set
	 */
	public boolean isUnionAll() {
	    return mUnionAll;
	}

	/**
	 * Returns true if this select has been given a join
	 * @return true if this select has been given a join, otherwise return FALSE
	 */
	public boolean isJoin() {
		return mIsJoin;
	}
	
	// Whether this select involves multiple tables.
	public boolean isMultipleTables() {
	    return mIsMultipleTables;
	}
		
	public void setMultipleTables(boolean value) {
	    mIsMultipleTables = value;
	}
	
	public void setDatabaseObjects(JDBDatabaseObject[] databaseObjects) {
		mDatabaseObjects = databaseObjects;
	}

	/**
	 * Sets or clears the distinct flag.
	 * This allows the caller to indicate that only distinct 
	 * tuples should be selected.
	 * @param selectDistinct TRUE if distinct flag should be set, otherwise FALSE
	 */
	public void setDistinct(boolean selectDistinct) {
		mDistinct = selectDistinct;
	}

	public void setUnion(boolean value) {
	    mUnion = value;
	}

	public void setUnionAll(boolean value) {
	    mUnionAll = value;
	}
	
    /**
     * Define array of fields that will be selected. null means all fields are selected.
     * @param fields fields to be selected
     * @see #addFields(JDBField[])
     */
    public void setFields(JDBField[] fields) {
        // Null switches back to selecting all fields and drops any explicit list, so a later
        // getFields also returns null.
        if (fields == null) {
           mFieldsAll = true; 
           mFields.clear();
        }
        else {
            mFieldsAll = false;
            // After this, addFields appends to the given list instead of being ignored.
            mFields.setCachedArray(fields);
        }
    }
	
	/**
	 * Sets the join operation to be associated with this select.
	 * Null clears this object of the join.
	 * @param join to be associated with this select object
	 */
	public void setJoin(JDBJoin join) {
		mJoin = join;
		// The flag follows the join, so clearing the join also makes isJoin false.
		mIsJoin = join != null;
	}

	public void setPrimaryTableLocation(int value) {
		mPrimaryTableLocation = value;
	}

	public void setSelection(JDBSelection selection) {
		mSelection = selection;
	}

	/**
	 * Sets the expression to be bound into a "Having" clause of this select
	 * @param havingSelection is the expression, a post-aggregation condition, to be bound into 
	 * a "Having" clause
	 */
	public void setHavingSelection(JDBSelection havingSelection) {
		mHavingSelection = havingSelection;
	}
	
	public void setSimpleJoinSelection(JDBJoinSelection[] simpleJoinSelection) {
		mSimpleJoinSelection = simpleJoinSelection;
	}

	public void setIsComplexJoin(boolean value) { 
		mIsComplexJoin = value;
	}

	public void setJoinType(JDBJoinType[] joinType) {
		mJoinType = joinType;
	}

	public void setSort(JDBSort sort) {
		mSort = sort;
	}

	public void setGroupBy(JDBGroupBy groupBy) {
	    mGroupBy = groupBy;
	}

	public void setUnionSubqueries(JDBSubquery[] subqueries) {
	    mUnionSubqueries = subqueries;
	}

	/**
	 * Returns a textual representation of important attributes of this select for the
	 * purposes of debugging and logging.
	 * @return a string representing a textual representation of important attributes
	 */
	@Override
	public String toString() {
        StringBuffer s = new StringBuffer(100);
        s.append("<");	
	    // Throws when no database objects were set; a trailing separator is left after each
	    // element.
	    for (int i = 0; i < mDatabaseObjects.length; i++) {
            s.append(mDatabaseObjects[i]);
	    	s.append(", ");
	    }
       for (Iterator fieldIterator = mFields.iterator(); fieldIterator.hasNext(); ) {
            Object field = fieldIterator.next();
            s.append(field);
	    	s.append(", ");
	    }
    	s.append(mDistinct);
    	s.append(", ");
    	s.append(mSelection);
    	s.append(",");
    	s.append(mGroupBy);
    	s.append(", ");
    	s.append(mHavingSelection);
    	s.append(", ");
    	s.append(mSort);
        s.append(">");
	    
        return s.toString();	    
	}
	
	/**
	 * @return the auditStatus
	 */
	@Override
	public int getAuditStatus() {
		return mAuditStatus;
	}

	/**
	 * Sets the audit status associated with this select.
	 * @param auditStatus representing the level of logging to apply to this operation.
	 * @see JDBParameters
	 */
	@Override
	public void setAuditStatus(int auditStatus) {
		mAuditStatus = auditStatus;
	}

	/**
	 * Determines how field functions are used among the selected fields.
	 * If all fields are selected, the fields of the first union subquery are examined.
	 * @return SELECTION_WITHOUT_JDBFIELDFUNCTION, SELECTION_WITH_PURE_JDBFIELDFUNCTION or
	 * SELECTION_WITH_MIXED_JDBFIELDFUNCTION
	 */
	public int getJDBFieldFunctionStatusInSelectClause() throws JDBException {
		JDBField[] fields = getFields();
		if (fields == null) {
			JDBSubquery[] subqueries = getUnionSubqueries();
			if (subqueries != null) {
				// Only the first union subquery is examined, on the assumption that all branches
				// select matching columns; an empty array here throws.
				fields = subqueries[0].getFields();
			}
		}
		// The -1 is always overwritten by one of the three branches below.
		int statusFlag = -1;
		int numNonNullJDBFieldFunction = 0; 
		int numNullJDBFieldFunction = 0; 
		// Data selection status can be 3 possible scenarios: 
		// (1) no field has a JDBFieldFunction
		// (2) every field has a JDBFieldFunction
		// (3) mixture of fields with and without a JDBFieldFunction
		if (fields != null) { 
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getFieldFunction() != null) {
					numNonNullJDBFieldFunction++;
				} else {
					numNullJDBFieldFunction++;
				}
			}
		}			
		// Example: three fields with one function gives mixed; three with three gives pure; no
		// fields, or all fields selected with no union, gives without.
		if (numNonNullJDBFieldFunction != 0 && numNullJDBFieldFunction != 0) {
			statusFlag = SELECTION_WITH_MIXED_JDBFIELDFUNCTION;
		} else if (numNonNullJDBFieldFunction != 0 && numNullJDBFieldFunction == 0) {
			statusFlag = SELECTION_WITH_PURE_JDBFIELDFUNCTION;
		} else {
			statusFlag = SELECTION_WITHOUT_JDBFIELDFUNCTION;
		}
		return statusFlag;
	}
	
    public JDBCompositeTableDDInfo[] getCompositeTableSpecs(SpecMap specMap) throws JDBException, NullPointerException {
        if (specMap == null) {
            throw new NullPointerException("specMap");
        }
        // The result is cached on first call and not refreshed if setDatabaseObjects is called
        // later, so a later map or object change is not seen.
        if (mCompositeTableSpecs != null) {
            return mCompositeTableSpecs;
        }
        // Throws if no database objects were set; a null entry, as a union subquery can leave,
        // also throws.
        int numEntries = mDatabaseObjects.length;
        JDBCompositeTableDDInfo[] specs = new JDBCompositeTableDDInfo[numEntries];
        for (int i = 0; i < numEntries; i++) {
            try {
                specs[i] = 
                    (JDBCompositeTableDDInfo) specMap.getSpec(new SpecReference(
                            mDatabaseObjects[i].getName(), SpecType.COMPOSITE_TABLE));
            }
            catch (SpecException e) {
                // A JDBException wrapped by the spec layer is rethrown as is so its error code is
                // kept; any other cause is wrapped.
                if (e.getCause() instanceof JDBException) {
                    throw (JDBException) e.getCause();
                }
                throw new JDBException(e);
            }
        }
        mCompositeTableSpecs = specs;
        return mCompositeTableSpecs;
    }
	
	/**
	 * Manually set the array of primary database objects invloved in a complex join
     * @param primaryDatabaseObjects the array of primary tables involved
	 */
	public void setPrimaryDatabaseObjects(JDBDatabaseObject[] primaryDatabaseObjects) {
		mPrimaryDatabaseObjects = primaryDatabaseObjects;
	}

	/**
	 * Get the array of primary database objects invloved in a complex join
	 * @return the array of primary tables involved, or the database objects if none were set
	 */
	public JDBDatabaseObject[] getPrimaryDatabaseObjects() {		
		// Falls back to all database objects when no primary subset was set, so a non-join select
		// treats every table as primary.
		if (mPrimaryDatabaseObjects != null) {
			return mPrimaryDatabaseObjects;
		} else {
			return mDatabaseObjects;
		}
	}
		
    /**
     * Get the first of the primary database objects.
     * @return the primary table 
     */
    public JDBDatabaseObject getPrimaryDatabaseObject() {      
    	// Throws if neither primary nor ordinary database objects are set, or if the array is
    	// empty.
    	return getPrimaryDatabaseObjects()[0];
    }

	public void setSQLNoLockOption(boolean arg) {
		mUseNoLock = arg;
	}

	public boolean getSQLNoLockOption() {
		return mUseNoLock;
	}

	public void setNumTopRows(int numTopRows) {
		mNumTopRows = numTopRows;
	}

	public int getNumTopRows() {		
		return mNumTopRows;
	}
}
