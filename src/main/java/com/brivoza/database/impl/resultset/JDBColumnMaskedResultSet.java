/*
 * Wraps a result set so that every row it returns, alone or in arrays, comes back as a masked row
 * hiding the chosen columns. The masking metadata is built once from the wrapped set's metadata
 * and is shared by all rows handed out.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;

public class JDBColumnMaskedResultSet extends JDBResultSetDelegate
    implements JDBResultSet {
  private JDBColumnMaskedFieldMetaData mColumnMaskedFieldMetaData;

  public JDBColumnMaskedResultSet(JDBResultSet pDelegate, JDBField[] pFields)
      throws JDBException {
    super(pDelegate);

    mColumnMaskedFieldMetaData = new JDBColumnMaskedFieldMetaData(pDelegate.getFieldMetaData(),
        pFields);
  }

  public JDBFieldMap fetchAbsolute(int pRowNumber)
      throws JDBException {
    JDBFieldMap row = super.fetchAbsolute(pRowNumber);

    // Null marks end of data and is passed through unwrapped, so callers still see it.
    if (row != null) {
      return new JDBColumnMaskedFieldMap(row, mColumnMaskedFieldMetaData);
    } else {
      return null;
    }
  }

  public JDBFieldMap[] fetchAbsolute(int pStartingRow, int pRows)
      throws JDBException {
    return newFieldMapArray(super.fetchAbsolute(pStartingRow, pRows));
  }

  public JDBFieldMap fetchNext()
      throws JDBException {
    JDBFieldMap row = super.fetchNext();

    if (row != null) {
      return new JDBColumnMaskedFieldMap(row, mColumnMaskedFieldMetaData);
    } else {
      return null;
    }
  }

  public JDBFieldMap[] fetchNext(int pRows)
      throws JDBException {
    return newFieldMapArray(super.fetchNext(pRows));
  }

  /**
   * Builds a new array of the same length with each element wrapped; an empty input gives an empty
   * array.
   */
  private JDBFieldMap[] newFieldMapArray(JDBFieldMap[] pFieldMaps) {
    JDBFieldMap[] fieldMaps = new JDBFieldMap[pFieldMaps.length];

    for (int i = 0; i < pFieldMaps.length; i++) {
      fieldMaps[i] = new JDBColumnMaskedFieldMap(pFieldMaps[i],
          mColumnMaskedFieldMetaData);
    }

    return fieldMaps;
  }
}
