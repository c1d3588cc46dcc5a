/*
 * Filters a result set's rows in memory against a selection tree. The constructor reads every
 * remaining row from the source and keeps the rows that match. It hands those rows to a
 * forward-only local result set and then closes the source. Matching recurses through nested
 * composite selections down to single field comparisons, which are tested with compareTo or a
 * simple '%' pattern match.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This filters a ResultSet by its field data.  It is very inefficient, and is
 * very very messy.  It does not support scrolling.
 */
public class JDBFilteredByRowResultSet extends JDBLocalResultSet implements JDBResultSet {
	
//------------------------------------------------------------------------------
	public JDBFilteredByRowResultSet(JDBResultSet rs, JDBSelection selection) throws JDBException {
		// A fetch size of -1 asks for all remaining rows, so the whole source is read before this
		// object exists. The false flag makes the filtered set forward-only.
		super(rs.getFieldMetaData(),filterRowData(rs.fetchNext(-1), selection),false);
		// The source has been fully read at this point, so it is closed here and only the local
		// copy stays in use.
		rs.close();
	}
	
//------------------------------------------------------------------------------
	private static JDBFieldMap[] filterRowData(JDBFieldMap[] rowData, JDBSelection selection) throws JDBException {
		// The list is sized for the worst case, where every row matches, and source order is kept.
		// An empty input gives an empty array, not null.
		List result = new ArrayList(rowData.length);
		for (int i=0; i<rowData.length; i++) {
			if (matchesSelection(rowData[i],selection))
				result.add(rowData[i]);
		}
		JDBFieldMap[] resultArray = new JDBFieldMap[result.size()];
		result.toArray(resultArray);
		return resultArray;
	}
	
//------------------------------------------------------------------------------
	private static boolean matchesSelection(JDBFieldMap fm, JDBSelection selection) throws JDBException {
		// A field comparison is a leaf of the selection tree. The field's value in this row is the
		// left side, and the selection's stored element is the right side.
		if (selection instanceof JDBFieldComparison) {
			JDBFieldComparison comparison = (JDBFieldComparison)(selection);
			JDBField leftField = comparison.getField();
			JDBComparisonOp operator = comparison.getOperator();
			Object right = comparison.getRHSElement();
			Object left = fm.getValue(leftField);

			// The ordering operators all go through compareTo, so the row value must be Comparable
			// against the right-hand element.
			if (operator == JDBComparisonOp.EQ) {
				return ((Comparable)left).compareTo(right) == 0;
			}
			else if (operator == JDBComparisonOp.NE) {
				return ((Comparable)left).compareTo(right) != 0;
			}
			else if (operator == JDBComparisonOp.LT) {
				return ((Comparable)left).compareTo(right) < 0;
			}
			else if (operator == JDBComparisonOp.LE) {
				return ((Comparable)left).compareTo(right) <= 0;
			}
			else if (operator == JDBComparisonOp.GT) {
				return ((Comparable)left).compareTo(right) > 0;
			}
			else if (operator == JDBComparisonOp.GE) {
				return ((Comparable)left).compareTo(right) >= 0;
			}
			// This is real easy if the field datatype is a String!
			else if (operator == JDBComparisonOp.LIKE) {
				String string_left = (String)(left);
				String string_right = (String)(right);
				boolean matchesLike = false;
				// Patterns such as "%" or "%%" match any string. For example, "%ab%" looks for
				// "ab" anywhere, so "cabd" matches at index 1. "%ab" checks the end, and "ab%"
				// checks the start.
				if (string_right.matches("%+"))
					matchesLike = true;				// All '%''s and no other chars
				else if (string_right.startsWith("%") & string_right.endsWith("%"))	// Contains here
					matchesLike = string_left.indexOf(string_right.substring(1,string_right.length() -1)) >= 0;
				else if (string_right.startsWith("%"))								// Ends with
					matchesLike = string_left.endsWith(string_right.substring(1));
				else if (string_right.endsWith("%"))								// Starts with
					matchesLike = string_left.startsWith(string_right.substring(0,string_right.length() -1));
				
				return matchesLike;
			}
			else {
				// Any other operator is reported as an error rather than treated as a non-match.
				throw new JDBException(JDBErrorCode.INVALID_COMPARISON_OP,operator);
			}
 		}
		else if (selection instanceof JDBCompositeSelection) {
			JDBCompositeSelection compositeSelection = (JDBCompositeSelection)(selection);
			// This starts as true, so a composite with no selections matches every row.
			boolean matches = true;
			// The operators are read in step with the selections: the first selection uses none,
			// and each later selection takes the next operator.
			Iterator opIter = compositeSelection.operators();
			boolean isFirstOne = true;
			for (Iterator selIter = compositeSelection.selections(); selIter.hasNext(); /**/) {
				JDBSelection sel = (JDBSelection)(selIter.next());
				if (isFirstOne) {
					matches = matchesSelection(fm,sel);
				}
				else {
					JDBConjunctionOp conjop = (JDBConjunctionOp)(opIter.next());
					// Operators are applied strictly left to right with no precedence, so "A OR B
					// AND C" is evaluated as (A OR B) AND C. Java's && and || skip the nested
					// match once the result is already decided.
					if (conjop == JDBConjunctionOp.AND) {
						matches = matches && matchesSelection(fm,sel);
					}
					else {
						matches = matches || matchesSelection(fm,sel);
					}
				}
				isFirstOne = false;
			}
			return matches;
		}
		else {
			// Only the two selection kinds above are understood. Any other implementation is
			// rejected with its class named.
			throw new JDBException(JDBErrorCode.INVALID_JDBSELECTION_IMPLEMENTATION,selection.getClass());
		}
	}
}
