package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;

/**
 * Wraps one row so that field indices are read through a filtered metadata; index 0 here is the
 * first kept field, not column 0 of the row.
 */
public class JDBFilteredFieldMap extends JDBFieldMapDelegate implements JDBFieldMap {

//------------------------------------------------------------------------------
    private JDBFilteredFieldMetaData mFilteredFieldMetaData;

//------------------------------------------------------------------------------
    public JDBFilteredFieldMap(JDBFieldMap fieldMap, JDBFilteredFieldMetaData fieldMetaData) {
		super(fieldMap);
		mFilteredFieldMetaData = fieldMetaData;
    }

//------------------------------------------------------------------------------
	/**
	 * Returns the JDBFilteredFieldMetaData for this FilteredFieldMap. 
	 *
	 * @return <code>JDBFieldMetaData</code> 
	 * @throws JDBException
	 */
	public JDBFieldMetaData getFieldMetaData() throws JDBException {
		return mFilteredFieldMetaData;
    }
	
//------------------------------------------------------------------------------
	/**
	 * Returns a String value for the field at the specified filtered index.
	 *
	 * @param index The filtered index of the field of which to get the value.
	 * @return <code>String</code> 
	 */	 
	public String getString(int index) throws JDBException {
		// Translates the filtered index to the underlying column; an out-of-range index throws
		// FIELD_NOT_VALID instead of reading a hidden column.
		int actualFieldIndex = mFilteredFieldMetaData.getActualFieldIndex(index);
		return super.getString(actualFieldIndex);
	}
    
//------------------------------------------------------------------------------
	/**
	 * Returns a value for the field at the specified filtered index.
	 *
	 * @param index The filtered index of the field of which to get the value.
	 * @return <code>Object</code> 
	 */
	public Object getValue(int index) throws JDBException {
		// Same translation as getString, so every value accessor must map the index before
		// delegating.
		int actualFieldIndex = mFilteredFieldMetaData.getActualFieldIndex(index);
		return super.getValue(actualFieldIndex);
	}
}
