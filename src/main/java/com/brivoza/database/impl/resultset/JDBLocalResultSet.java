/*
 * Serves rows from an in-memory array through a single cursor, mPosition. fetchNext reads forward
 * from the cursor, while fetchAbsolute (allowed only when scrollable) first moves the cursor, with
 * negative row numbers counting from the end. Cursor moves and reads happen under one lock, so
 * concurrent fetches never return the same row twice. Closing only sets a flag that the fetch
 * methods check. The no-argument constructor leaves the array and metadata null and relies on
 * mEmpty instead.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;

/**
 * This is a JDBResultSet that stores the data locally in an array of JDBFieldMap objects.
 * The constructor accepts the JDBFieldMetaData and JDBFieldMap objects.
 */
public class JDBLocalResultSet implements JDBResultSet {
    /**
     * This one shared zero-length array is returned whenever there is nothing to fetch, so the
     * array fetches never return null.
     */
    private static final JDBFieldMap[] EMPTY_ROW_DATA = new JDBFieldMap[0];
    private JDBFieldMap[] mRowData;
    private boolean mScrollable;
    private boolean mClosed = false;
    /**
     * This is the index of the next row fetchNext will return. fetchAbsolute sets it and then
     * steps one past the row it returns.
     */
    private int mPosition = 0;
    /**
     * The lock guards mPosition. fetchAbsolute(int,int) calls fetchNext(int) while already holding
     * it, which works because Java monitors are reentrant.
     */
    private Object mPositionLock = new Object();
    private JDBFieldMetaData mFieldMetaData;
	/**
	 * Every path that would touch mRowData checks this flag first, since the empty constructor
	 * leaves mRowData null.
	 */
	private boolean mEmpty = false;

//------------------------------------------------------------------------------
	/**  
	 * Creates an empty local result set.
	 */
	public JDBLocalResultSet() throws JDBException {
		mEmpty = true;
	}

//------------------------------------------------------------------------------
    /**
     * Creates a <code>JDBLocalResultSet</code> from the <code>JDBFieldMetaData</code>,
     * <code>JDBFieldMaps</code>, and a <code>boolean</code> indicating scrollability.
     *
     * @param fieldMetaData the <code>JDBFieldMetaData</code> to use.
     * @param rowData the <code>JDBFieldMaps</code> to use.
     * @param isScrollable a <code>boolean</code> indicating whether or not the result set is scrollable.
     */
    public JDBLocalResultSet(JDBFieldMetaData fieldMetaData, JDBFieldMap[] rowData, boolean isScrollable) throws NullPointerException {
		// The caller's array is stored as-is, not copied, so later changes to it show through in
		// fetched rows.
		if (fieldMetaData == null) throw new NullPointerException("fieldMetaData");
		if (rowData == null) 		throw new NullPointerException("rowData");
		
		mFieldMetaData = fieldMetaData;
		mRowData = rowData;
		mScrollable = isScrollable;
    }
    
//------------------------------------------------------------------------------
    /**
     * Creates an JDBLocalResultSet object with the information in the specified JDBResultSet.
     *
     * @param resultSet the JDBResultSet from which to get the fetch result,ifScrollable, and field meta data.
     */
    public JDBLocalResultSet(JDBResultSet resultSet) throws JDBException, NullPointerException {
		if (resultSet == null) throw new NullPointerException("resultSet");

		mFieldMetaData = resultSet.getFieldMetaData();
		// The copy keeps the source's scrollability. A scrollable source is read from row 0, while
		// a forward-only source is read from its current position to the end; -1 means all rows.
		mScrollable = resultSet.isScrollable();
		
		if (mScrollable) {
		    mRowData = resultSet.fetchAbsolute(0,-1);
		}
		else {
		    mRowData = resultSet.fetchNext(-1);
		}
	}
    
//------------------------------------------------------------------------------
	private void checkOpen() throws JDBException {
		if (mClosed) throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
	}
	
//---------------------------------------------------------------------------
	public void close() throws JDBException {
	    // Closing keeps the rows in memory and only makes checkOpen fail. getFieldMetaData,
	    // isScrollable and hasMoreRows do not call checkOpen.
	    mClosed = true;
	}	
	
//------------------------------------------------------------------------------
	public boolean isClosed() {
		return mClosed;
	}

//---------------------------------------------------------------------------
	/**
	* Currently not implemented.
	*/
	public void deleteCurrent() throws JDBException {
		checkOpen();
		throw new JDBException(JDBErrorCode.RESULT_SET_NOT_UPDATABLE);
	}

	//---------------------------------------------------------------------------
	public JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException {
		checkOpen();
	    if (!mScrollable) throw new JDBException(JDBErrorCode.RESULT_SET_NOT_SCROLLABLE);
		// A row number outside the data gives null rather than an exception.
		if (!isValidRow(rowNumber) || mEmpty) return null;
	    
	    JDBFieldMap fieldMap;
	    synchronized(mPositionLock) {
	        // With 5 rows, -1 gives position 4 (the last row) and -5 gives position 0, while -6
	        // has already been rejected. After fetching the last row the cursor is 5, so the next
	        // fetchNext returns null.
	        if (rowNumber >= 0) mPosition = rowNumber;
	        else mPosition = mRowData.length + rowNumber;

	        fieldMap = mRowData[mPosition++];
	    }
	    
	    return fieldMap;
	}
	
	//---------------------------------------------------------------------------
	public JDBFieldMap[] fetchAbsolute(int rowNumber, int fetchSize) throws JDBException {
		checkOpen();
	    if (!mScrollable) throw new JDBException(JDBErrorCode.RESULT_SET_NOT_SCROLLABLE);
		// For a row number outside the data, this returns the shared empty array rather than null.
		if (!isValidRow(rowNumber) || mEmpty) return EMPTY_ROW_DATA;

	    JDBFieldMap[] fieldMaps;
	    synchronized(mPositionLock) {
	        if (rowNumber >= 0) mPosition = rowNumber;
	        else mPosition = mRowData.length + rowNumber;

	        // Because the lock is still held, no other thread can move the cursor between
	        // repositioning and reading. fetchNext also validates fetchSize and advances the
	        // cursor.
	        fieldMaps = fetchNext(fetchSize);
	    }
	    
	    return fieldMaps;
	}

	//---------------------------------------------------------------------------
	public JDBFieldMap fetchNext() throws JDBException {
		checkOpen();
	    synchronized(mPositionLock) {
			if ((mEmpty) || (mPosition >= mRowData.length)) return null;
	        return mRowData[mPosition++];
	    }
	}
	
	//---------------------------------------------------------------------------
	public JDBFieldMap[] fetchNext(int fetchSize) throws JDBException {
		checkOpen();
		// A fetchSize of -1 means all remaining rows, and anything below -1 is an error. Zero
		// returns an empty array and leaves the cursor where it is.
		if (fetchSize < -1) 
			throw new JDBException(JDBErrorCode.FETCH_SIZE_NOT_VALID,new Integer(fetchSize));
	    
		synchronized(mPositionLock) {
			if ((mEmpty) || (mPosition >= mRowData.length)) return EMPTY_ROW_DATA;
			
			if (fetchSize == -1) fetchSize = mRowData.length - mPosition;
			
	        // With 10 rows, the cursor at 7 and fetchSize 5, length is min(5, 3) = 3, so rows 7 to
	        // 9 are returned and the cursor ends at 10.
	        int length = Math.min(fetchSize, mRowData.length - mPosition);
	        JDBFieldMap[] result = new JDBFieldMap[length];
	        // The returned array is new, but its elements are the same row objects held in
	        // mRowData.
	        System.arraycopy(mRowData, mPosition, result, 0, length);
	        mPosition += length;

	        return result;
	    }
	}
	
	//---------------------------------------------------------------------------
	public JDBFieldMetaData getFieldMetaData() {
		return mFieldMetaData;
	}
	
//------------------------------------------------------------------------------
	public boolean hasMoreRows() throws JDBException {
		// This check applies only to forward-only sets; a scrollable set always throws here.
		if (isScrollable()) throw new JDBException(JDBErrorCode.HAS_MORE_ROWS_INVALID_FOR_RESULT_SET);
	    if (mEmpty) return false;
	    return mPosition < mRowData.length;
	}
	
	//---------------------------------------------------------------------------
	public boolean isScrollable() {
	    return mScrollable;
	}
	  
//------------------------------------------------------------------------------
	public boolean isUpdatable() {
	    return false;
	}
	
//------------------------------------------------------------------------------
    private boolean isValidRow(int rowNumber) {
		if (mEmpty) return false;
	    // For n rows, the valid row numbers are 0 to n-1 and -1 to -n.
	    if (rowNumber >= 0) return rowNumber < mRowData.length;
	    else return -rowNumber <= mRowData.length;
	}

//------------------------------------------------------------------------------
	public void trace(Chain chain) {
		// A local set wraps nothing, so it adds only itself to the chain.
		chain.add(this);
	}

//---------------------------------------------------------------------------
	/**
	* Currently not implemented.
	*/
	public void updateCurrent(JDBFieldMap values) throws JDBException {
		checkOpen();
		throw new JDBException(JDBErrorCode.RESULT_SET_NOT_UPDATABLE);
	}
}
