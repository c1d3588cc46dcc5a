package com.brivoza.database.impl.resultset;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.CachedArrayList;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;

import java.util.HashSet;
import java.util.Set;

/**
 * This class wraps an existing result set and makes it throw out any duplicate
 * FieldMaps.  A duplicate is defined as having exactly the same values in every
 * field. This class currently only supports forward-only, read-only ResultSets.
 */

public class JDBNoDuplicateResultSet extends JDBResultSetDelegate implements
		JDBResultSet {

	//------------------------------------------------------------------------------
	// declare static variables
	//------------------------------------------------------------------------------

	/**
	 * The a Logging class
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBNoDuplicateResultSet.class);

	//------------------------------------------------------------------------------
	// declare instance variables
	//------------------------------------------------------------------------------

    /**
	 * The extra JDBFieldMap from the Result Set. Used to determine if the next
	 * record is a duplicate
	 *
	 * @label mExtraRow
	 * @supplierCardinality 1
	 */
	private JDBFieldMap mExtraRow = null;

	/**
	 * The a Set used to store dinstinct hash values for each JDBFieldMap fetched
	 * from this ResultSet, to identify duplicate entries
	 */
	private Set mDistinctHashSet = null;

	//------------------------------------------------------------------------------
	// declare constructors
	//------------------------------------------------------------------------------

	/**
	 * Construct a JDBNoDuplicateResultSet from an existing JDBResultSet object.
	 *
	 * @param resultSet	The original ResultSet from which to read and filter out duplicates.
	 */
	public JDBNoDuplicateResultSet(JDBResultSet resultSet)
		throws JDBException
	{
		// One row is read ahead in the constructor so hasMoreRows can answer without fetching.
		super(resultSet);
		mDistinctHashSet = new HashSet();
		mExtraRow = super.fetchNext();
		if (mExtraRow != null) {
			addDistinctHash(mExtraRow);
		}
	}

	//------------------------------------------------------------------------------
	// overrides of super class methods
	//------------------------------------------------------------------------------

	/**
	 * This will throw a JDBException in all cases, as the JDBNoDuplicateResultSet
	 * is forward only.
	 */
	public JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException {
		throw new JDBException(JDBErrorCode.NO_DUPLICATE_RESULTSET_NOT_SUPPORTED);
	}

	/**
	 * This will throw a JDBException in all cases, as the JDBNoDuplicateResultSet
	 * is forward only.
	 */
	public JDBFieldMap[] fetchAbsolute(int rowNumber, int size) throws JDBException {
		throw new JDBException(JDBErrorCode.NO_DUPLICATE_RESULTSET_NOT_SUPPORTED);
	}

	/**
	 * Returns the next JDBFieldMap row from the ResultSet that is not a duplicate
	 * of the previous JDBFieldMap row (and is also not a duplicate of any
	 * previous row). To decide what constitutes a duplicate, we call a helper
	 * method that returns a String key for each JDBFieldMap row object
	 */
	public JDBFieldMap fetchNext() throws JDBException {
		boolean isDistinct = false;
		JDBFieldMap distinctFieldMap = mExtraRow;
		// Skips rows whose key is already in the set until a new row is found or the source runs
		// out; the row read ahead becomes the next result.
		while ((! isDistinct) && (mExtraRow != null)) {
			mExtraRow = super.fetchNext();
			if (mExtraRow != null) {
				isDistinct = addDistinctHash(mExtraRow);
			}
		}
		// Returns null once the look-ahead is exhausted, which ends the loop in fetchNext(int).
		return distinctFieldMap;
	}

	/**
	 * Overrides the standard fetchNext(numberOfRows) to return up to
	 * numberOfRows distinct rows from the original ResultSet.
	 *
	 * If numberOfRows is -1, then to maintain compatibility with the
	 * underlying ResultSet, it returns all distinct rows
	 */
	public JDBFieldMap[] fetchNext(int numberOfRows)
		throws JDBException {

		boolean noMoreRowsInCloud = false;

		// Create a CachedArrayList to hold all the distinct rows that we scan on
		// the original ResultSet. The CachedArrayList will be used to create (at
		// the end) an array that can be returned to the caller (on exit)
		CachedArrayList distinctRowsArray = new CachedArrayList(JDBFieldMap.class);

		// -1 fetches until exhausted; 0 returns an empty array; otherwise at most numberOfRows
		// distinct rows.
		for (int i = 0; ((numberOfRows == -1) || (i < numberOfRows)) && (! noMoreRowsInCloud); i++) {
			JDBFieldMap aDistinctRow = fetchNext();
			if (aDistinctRow == null) {
				noMoreRowsInCloud = true;
			} else {
				distinctRowsArray.add(aDistinctRow);
			}
		}

		// Return the cached array of all the rows found so far
		return (JDBFieldMap[]) distinctRowsArray.getCachedArray();
	}



	/**
	 * Returns true if more rows exist (ie. if the final cached row has not yet
	 * been fetched). Throws a JDBException if the underlying ResultSet is
	 * updatable or if scrollable.
	 */
	public boolean hasMoreRows() throws JDBException {
		if ((super.isScrollable()) || (super.isUpdatable())) {
			throw new JDBException(JDBErrorCode.NO_DUPLICATE_RESULTSET_NOT_SUPPORTED);
		}
		// Accurate because the look-ahead row is always distinct or null after each fetch.
		return (mExtraRow != null);
	}

	/**
	 * This method will always throw a JDBException because
	 * JDBNoDuplicationResultSets are currently read-only
	 */
	public void deleteCurrent() throws JDBException {
		throw new JDBException(JDBErrorCode.NO_DUPLICATE_RESULTSET_NOT_SUPPORTED);
	}

	/**
	 * This method will always throw a JDBException because
	 * JDBNoDuplicationResultSets are currently read-only
	 */
	public void updateCurrent(JDBFieldMap fieldMap) throws JDBException {
		throw new JDBException(JDBErrorCode.NO_DUPLICATE_RESULTSET_NOT_SUPPORTED);
	}


	//------------------------------------------------------------------------------
	// private JDBNoDuplicateResultSet methods
	//------------------------------------------------------------------------------

	/**
	 * Generates a distinct hash-String value for the fieldMap (that uniquely
	 * identifies it in the HashSet), and tries to add the String to the DISTINCT
	 * HashSet. If the add succeeds, then it must be a DISTINCT JDBFieldMap
	 * (returns TRUE). Otherwise it must be a DUPLICATE JDBFieldMap (return FALSE)
	 */
	private boolean addDistinctHash(JDBFieldMap fieldMap) throws JDBException {
		boolean isDistinct = false;

		JDBFieldMetaData fieldMetaData = fieldMap.getFieldMetaData();
		// The key is each value's toString followed by '_', so rows are equal only when every
		// field renders the same; for example (1,"a") gives "1_a_".
		StringBuffer data =
			new StringBuffer(fieldMetaData.getFieldCount() * 10);
		for (int i=0; i < fieldMetaData.getFieldCount(); i++) {
			Object obj = fieldMap.getValue(i);
			// A null value and the text "null" produce the same key, so those rows count as
			// duplicates.
			if (obj == null) obj = new String("null");
			data.append(obj.toString() + '_');
		}

		String hash = data.toString();
		// Every distinct key stays in the set for the life of this object, so memory grows with
		// the number of distinct rows.
		if (! mDistinctHashSet.contains(hash)) {
			isDistinct = true;
			mDistinctHashSet.add(hash);
			if (sE1Logger.isDebug()) {
				StringBuffer errorString = new StringBuffer(286);
				errorString.append("Added ");
				errorString.append(hash);
				errorString.append(" to the DistinctHashSet");
				sE1Logger.debug(LogUtils.SYS_JDBJ, errorString.toString(), null, null, null);
			}
		}

		return isDistinct;
	}
}
