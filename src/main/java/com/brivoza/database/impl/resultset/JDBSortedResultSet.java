package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSortField;

import java.util.Arrays;

/**
 * A sorted wrapper around a <code>JDBResultSet</code>.
 * 
 * This result set retrieves all rows and copies them to a
 * result set local to this JVM.  The contents of the result
 * set are optionally sorted based upon the specified
 * sort order.
 * 
 * Since the local result set is sorted at the time this object
 * is constructed, sort information for the local result set
 * is not maintained.
 */
public class JDBSortedResultSet extends JDBLocalResultSet implements JDBResultSet {

	/**
	 * Creates a new sorted result set from the specified result set.
	 * @param original original result set to be sorted
	 * @param sortList list of fields to be sorted (in order)
	 * @throws JDBException if an exception occurs during retrieval or sorting
	 */
	public JDBSortedResultSet(JDBResultSet original, JDBSortField[] sortList) throws JDBException {
		// All rows are fetched at once (a count of -1) and sorted before the local result set is
		// built, so the sort order is fixed at construction.
		super(original.getFieldMetaData(), sortRowData(original.fetchNext(-1), sortList), false);
		// The original is closed only after every row has been copied, because the local copy no
		// longer depends on it.
		original.close();
	}

	/**
	 * Sorts the row data in place by the given sort fields.
	 * @param rowData rows to sort
	 * @param sortList fields to sort by (in order)
	 * @return the sorted row data
	 */
	private static JDBFieldMap[] sortRowData(JDBFieldMap[] rowData, JDBSortField[] sortList) {
		// The comparator applies the sort fields in list order, so earlier fields take precedence
		// and later ones only break ties.
		JDBFieldComparator comparator = new JDBFieldComparator(sortList);
		// Arrays.sort is stable for objects, so rows that compare equal keep the order in which
		// they were fetched.
		Arrays.sort(rowData, comparator);
		return rowData;
	}

}
