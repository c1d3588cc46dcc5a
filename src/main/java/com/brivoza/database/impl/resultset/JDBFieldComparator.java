/*
 * Orders rows by a list of sort fields: the first field whose values differ decides, and a
 * descending field reverses that result.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;

import java.util.Comparator;

class JDBFieldComparator implements Comparator {
  private JDBSortField[] mSortFields;

  JDBFieldComparator(JDBSortField[] pSortFields) {
    mSortFields = pSortFields;
  }

  public int compare(Object o1, Object o2)
      throws IllegalArgumentException {
    JDBFieldMap row1 = (JDBFieldMap) o1;
    JDBFieldMap row2 = (JDBFieldMap) o2;

    // Example with A ascending then B descending: rows (1, 5) and (1, 3) tie on A, B compares
    // positive, which is negated to negative, so (1, 5) sorts first.
    for (int i = 0; i < mSortFields.length; i++) {
      JDBField field = mSortFields[i].getField();
      JDBSortDirection direction = mSortFields[i].getDirection();

      Object row1Value;

      try {
        row1Value = row1.getValue(field);
      } catch (JDBException exception) {
        // Comparator cannot throw a checked exception, so a missing field becomes an
        // IllegalArgumentException.
        throw new IllegalArgumentException("o1 does not contain field " +
            field + ".");
      }

      Object row2Value;

      try {
        row2Value = row2.getValue(field);
      } catch (JDBException exception) {
        throw new IllegalArgumentException("o2 does not contain field " +
            field + ".");
      }

      int result = compareValues(row1Value, row2Value);
      if (result != 0) {
        if (direction == JDBSortDirection.ASCENDING) {
          return result;
        } else {
          return -result;
        }
      }
    }

    return 0;
  }

  private int compareValues(Object pValue1, Object pValue2) {
    // Values must be Comparable with each other; a null first value gives NullPointerException and
    // a non-Comparable one gives ClassCastException.
    return ((Comparable) pValue1).compareTo(pValue2);
  }
}
