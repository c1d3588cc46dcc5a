/*
 * Wraps a result set so that every fetched row exposes only a chosen subset of its columns. One
 * filtered metadata object is built at construction from the source metadata. Each fetched row is
 * wrapped in a JDBFilteredFieldMap that shares that metadata, so filtered column indexes are
 * mapped to the source's indexes. Fetching and closing otherwise pass through to the wrapped set.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;

public class JDBFilteredResultSet extends JDBResultSetDelegate implements JDBResultSet {

//------------------------------------------------------------------------------
	private JDBFilteredFieldMetaData mFilteredFieldMetaData;

//------------------------------------------------------------------------------
	private boolean mClosed = false;

//------------------------------------------------------------------------------
	/**
	 * This creates a JDBFilteredResultSet object from the resultSet passed
	 * to the filtered result set object.
	 */
	public JDBFilteredResultSet(JDBResultSet resultSet, JDBField[] fieldsToFilter,boolean isFilteredInList) throws JDBException {
		super(resultSet);
		// When isFilteredInList is true, only the listed fields are kept; when it is false, every
		// field except the listed ones is kept. With a null list, true keeps all fields and false
		// keeps none.
		mFilteredFieldMetaData = new JDBFilteredFieldMetaData(resultSet.getFieldMetaData(),fieldsToFilter,isFilteredInList);
	}

//------------------------------------------------------------------------------
	public void close() throws JDBException {
		// This flag is kept here because the parent's closed flag is private. A close that reaches
		// this object through the parent's listener also lands in this override, so the flag is
		// set either way.
		mClosed = true;
		super.close();
	}
	
//------------------------------------------------------------------------------
	public JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException {
		JDBFieldMap fm = super.fetchAbsolute(rowNumber);
		// A null row marks the end of the data and is passed back unwrapped.
		if (fm != null) return new JDBFilteredFieldMap(fm,mFilteredFieldMetaData);
		else return null;
	}
	
//------------------------------------------------------------------------------
	public JDBFieldMap[] fetchAbsolute(int rowNumber,int size) throws JDBException {
		JDBFieldMap[] fm = super.fetchAbsolute(rowNumber,size);
		return newFieldMapArray(fm);
	}
	
//------------------------------------------------------------------------------
	public JDBFieldMap fetchNext() throws JDBException {
		JDBFieldMap fm = super.fetchNext();
		if (fm != null) return new JDBFilteredFieldMap(fm,mFilteredFieldMetaData);
		else return null;
	}
	
//------------------------------------------------------------------------------
	public JDBFieldMap[] fetchNext(int size) throws JDBException {
		JDBFieldMap[] fm = super.fetchNext(size);
		return newFieldMapArray(fm);
	}
	
//------------------------------------------------------------------------------
	public JDBFieldMetaData getFieldMetaData() throws JDBException {
		// The metadata is refused once closed, unlike the fetch methods, which leave the closed
		// check to the wrapped set.
		if (mClosed) throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
		return mFilteredFieldMetaData;
	}

//------------------------------------------------------------------------------
    private JDBFieldMap[] newFieldMapArray(JDBFieldMap[] fm) {
		// The output keeps the input's length and order. Every wrapper shares the same filtered
		// metadata instance.
		JDBFieldMap[] newFM = new JDBFieldMap[fm.length];
		for (int i=0; i<fm.length; i++) {
			newFM[i] = new JDBFilteredFieldMap(fm[i],mFilteredFieldMetaData);
		}
		return newFM;
	}


}
