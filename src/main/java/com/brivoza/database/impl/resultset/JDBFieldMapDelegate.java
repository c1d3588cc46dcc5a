/*
 * Forwards every row read to a wrapped row unchanged, as a base for wrappers that override only
 * the reads they change, such as the masking row.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;

public class JDBFieldMapDelegate implements JDBFieldMap {
  /**
   * Set once in the constructor; every method reads through it without a check, so a null delegate
   * fails on first use.
   */
  private JDBFieldMap mDelegate;

  public JDBFieldMapDelegate(JDBFieldMap pDelegate) {
    mDelegate = pDelegate;
  }

  public JDBFieldMetaData getFieldMetaData()
      throws JDBException {
    return mDelegate.getFieldMetaData();
  }

  public String getString(int pField)
      throws JDBException {
    return mDelegate.getString(pField);
  }

  public String getString(String pField)
      throws JDBException {
    return mDelegate.getString(pField);
  }

  public String getString(JDBField pField)
      throws JDBException {
    return mDelegate.getString(pField);
  }

  public Object getValue(int pField)
      throws JDBException {
    return mDelegate.getValue(pField);
  }

  public Object getValue(String pField)
      throws JDBException {
    return mDelegate.getValue(pField);
  }

  public Object getValue(JDBField pField)
      throws JDBException {
    return mDelegate.getValue(pField);
  }
}
