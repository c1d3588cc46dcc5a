/*
 * Wraps one row so that columns flagged in the shared masking metadata read as null through every
 * getString and getValue overload. Unflagged columns and getFieldMetaData pass straight to the
 * wrapped row, and the flag is looked up on each call by index, name or field.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;

public class JDBColumnMaskedFieldMap extends JDBFieldMapDelegate
    implements JDBFieldMap {
  private JDBColumnMaskedFieldMetaData mColumnMaskedFieldMetaData;

  public JDBColumnMaskedFieldMap(JDBFieldMap pFieldMap,
      JDBColumnMaskedFieldMetaData pColumnMaskedFieldMetaData) {
    super(pFieldMap);
    mColumnMaskedFieldMetaData = pColumnMaskedFieldMetaData;
  }

  public String getString(int pField)
      throws JDBException {
    // A masked column gives null without reading the wrapped row, so callers cannot tell it from a
    // stored null.
    if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
      return null;
    } else {
      return super.getString(pField);
    }
  }

  public String getString(String pField)
      throws JDBException {
    if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
      return null;
    } else {
      return super.getString(pField);
    }
  }

  public String getString(JDBField pField)
      throws JDBException {
    // An unknown field makes the metadata lookup throw FIELD_NOT_VALID before the wrapped row is
    // asked.
    if (pField == null) {
      throw new NullPointerException("field");
    } else {
      if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
        return null;
      } else {
        return super.getString(pField);
      }
    }
  }

  public Object getValue(int pField)
      throws JDBException {
    if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
      return null;
    } else {
      return super.getValue(pField);
    }
  }

  public Object getValue(String pField)
      throws JDBException {
    if (pField == null) {
      throw new NullPointerException("field");
    } else {
      if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
        return null;
      } else {
        return super.getValue(pField);
      }
    }
  }

  public Object getValue(JDBField pField)
      throws JDBException {
    if (pField == null) {
      throw new NullPointerException("field");
    } else {
      if (mColumnMaskedFieldMetaData.hasColumnSecurity(pField)) {
        return null;
      } else {
        return super.getValue(pField);
      }
    }
  }
}
