/*
 * Forwards every metadata call to wrapped metadata unchanged, so subclasses such as the masking
 * metadata override or add only what they need.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

import java.sql.ResultSetMetaData;

public class JDBFieldMetaDataDelegate implements JDBFieldMetaData {
  /**
   * Fixed at construction; results, exceptions and the meaning of indexes all come from it.
   */
  private JDBFieldMetaData mDelegate;

  public JDBFieldMetaDataDelegate(JDBFieldMetaData pDelegate) {
    mDelegate = pDelegate;
  }

  public int findField(JDBField pField)
      throws JDBException {
    return mDelegate.findField(pField);
  }

  public int getFieldCount()
      throws JDBException {
    return mDelegate.getFieldCount();
  }

  public JDBField getField(int pField)
      throws JDBException {
    return mDelegate.getField(pField);
  }

  public int getFieldLength(int pField)
      throws JDBException {
    return mDelegate.getFieldLength(pField);
  }

  public Class getFieldType(int pField)
      throws JDBException {
    return mDelegate.getFieldType(pField);
  }

  public ResultSetMetaData getResultSetMetaData()
      throws JDBException {
    return mDelegate.getResultSetMetaData();
  }
}
