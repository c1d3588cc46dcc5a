package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>JDBFilteredFieldMetaData</code> is a filtered field meta data.
 * 
 * <p>
 * It uses the JDBFields that were specifify when it was constructed,
 * to map the field meta data objects. 
 * </p>
 * <p>
 * This uses the javadoc for the <code>JDBFieldMetaData</code>.  Please
 * see the javadoc for <code>JDBFieldMetaData</code> for more information.
 * </p>
 *
 * @stereotype fundamental
 */
public class JDBFilteredFieldMetaData extends JDBFieldMetaDataDelegate implements JDBFieldMetaData {

//------------------------------------------------------------------------------
    /**
     * Contains a cross reference map from the JDBField objects to the position.
     * 
     * <p>
     * This is used to provide the findField method in the 
     * JDBFilteredFieldMetaData with good performance.
     * </p>
     *
     * @see #findField
     * @clientCardinality 1
     * @supplierCardinality 0..*
     */
	private Map mFieldReverse = new HashMap();

//------------------------------------------------------------------------------
    /**
     * Maps that maps the index in this JDBFilteredFieldMetaData 
	 * to the actual index.
     *
     * @label mActualFieldIndices
     * @link aggregation
	 * @supplierCardinality 1
     */
	private int[] mActualFieldIndices;
	
//------------------------------------------------------------------------------
    /**
     * The actual result set meta data for this field meta data object.
     *
     * @label mResultSetMetaData
     * @supplierCardinality 1
     */
	private ResultSetMetaData mResultSetMetaData;	
	
//------------------------------------------------------------------------------
    /**
     * The number of fields for this JDBFilteredFieldMetaData object.
     *
     * @label mFilteredFieldCount
     * @supplierCardinality 1
     */
	private int mFilteredFieldCount;

//------------------------------------------------------------------------------
	public JDBFilteredFieldMetaData(JDBFieldMetaData fieldMetaData, JDBField[] fieldsToFilter, boolean isFilteredInList) throws JDBException {
		super(fieldMetaData);
		mResultSetMetaData = fieldMetaData.getResultSetMetaData();
		
		// This is kind of a cheesy way to do this, but it works
		int size = fieldMetaData.getFieldCount();
		// Sized for the worst case of keeping every field; only the first mFilteredFieldCount
		// entries are meaningful.
		mActualFieldIndices = new int[size];

		JDBFieldSet fieldsToFilterSet = null;
		// The set is built only when a field list is given; the branches below never touch it
		// otherwise.
		if (fieldsToFilter != null) fieldsToFilterSet = new JDBFieldSet(fieldsToFilter,true);
		
		mFilteredFieldCount = 0;
		for (int i=0; i<size; i++) {
			JDBField field = fieldMetaData.getField(i);
			// With a list, isFilteredInList keeps listed fields and false keeps the unlisted ones;
			// for example fields A,B,C with list {B} give [B] or [A,C].
			if (fieldsToFilter != null) {
				if (fieldsToFilterSet.contains(field)) {
					if (isFilteredInList) {
						mActualFieldIndices[mFilteredFieldCount++] = i;
						// The reverse map stores the filtered position, so findField returns an
						// index into this filtered metadata.
						mFieldReverse.put(field,new Integer(mFilteredFieldCount - 1));
					}
				}
				else {
					if (!isFilteredInList) {
						mActualFieldIndices[mFilteredFieldCount++] = i;
						mFieldReverse.put(field,new Integer(mFilteredFieldCount - 1));
					}
				}
			}
			else {
				// Without a list, true keeps every field and false keeps none.
				if (isFilteredInList) {
					mActualFieldIndices[mFilteredFieldCount++] = i;
					mFieldReverse.put(field,new Integer(mFilteredFieldCount - 1));
				}
			}

		}
	}
	
//------------------------------------------------------------------------------
	public int findField(JDBField field) {
		Integer index = (Integer)mFieldReverse.get(field);
		// Fields removed by the filter report -1 just like unknown fields.
		if (index == null) return -1;
		return index.intValue();
	}
		
//	------------------------------------------------------------------------------
	int getActualFieldIndex(int index) throws JDBException {
		// Guards against reading the unused tail of mActualFieldIndices, which holds zeros and
		// would silently point at column 0.
		if (index < 0 || index >= mFilteredFieldCount) 
			throw new JDBException(JDBErrorCode.FIELD_NOT_VALID,new Integer(index));

		return mActualFieldIndices[index];
	}
	
//------------------------------------------------------------------------------
	public int getFieldCount()
		throws JDBException
	{
		return mFilteredFieldCount;
	}
	
//------------------------------------------------------------------------------
	public JDBField getField(int index) throws JDBException {
		int actualFieldIndex = getActualFieldIndex(index);
		return super.getField(actualFieldIndex);
	}

//------------------------------------------------------------------------------
	public int getFieldLength(int index) throws JDBException {
		int actualFieldIndex = getActualFieldIndex(index);
		return super.getFieldLength(actualFieldIndex);
	}

//------------------------------------------------------------------------------
	public Class getFieldType(int index) throws JDBException {
		int actualFieldIndex = getActualFieldIndex(index);
		return super.getFieldType(actualFieldIndex);
	}
	
//------------------------------------------------------------------------------
	/**
	 * This returns the result set meta data of the underlying JDBFieldMetaData.
	 */
	public ResultSetMetaData getResultSetMetaData() {
		return mResultSetMetaData;
	}
}
