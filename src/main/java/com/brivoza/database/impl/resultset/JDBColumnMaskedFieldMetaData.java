/*
 * Adds a per-column masking flag to wrapped field metadata. The flags are computed once in the
 * constructor by testing each column against the given fields, and all other metadata calls pass
 * through.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

public class JDBColumnMaskedFieldMetaData extends JDBFieldMetaDataDelegate
    implements JDBFieldMetaData {
  private boolean[] mMaskColumnFlags;

  public JDBColumnMaskedFieldMetaData(JDBFieldMetaData pFieldMetaData,
      JDBField[] pFields)
      throws JDBException {
    super(pFieldMetaData);

    final int numFields = pFieldMetaData.getFieldCount();

    mMaskColumnFlags = new boolean[numFields];

    JDBFieldSet fieldSet = null;
    // A null field array masks no column. The set allows ambiguity, so several matching entries
    // for one column do not throw.
    if (pFields != null) {
      fieldSet = new JDBFieldSet(pFields, true);
    } 

    for (int i = 0; i < numFields; i++) {
      JDBField field = pFieldMetaData.getField(i);

      mMaskColumnFlags[i] = false;

      if ((pFields != null) && fieldSet.contains(field)) {
        mMaskColumnFlags[i] = true;
      }
    }
  }

  public boolean hasColumnSecurity(int pField) {
    // An out-of-range index fails with ArrayIndexOutOfBoundsException, not a JDBException.
    return mMaskColumnFlags[pField];
  }

  public boolean hasColumnSecurity(String pField)
      throws JDBException {
    // The name is turned into a field and found like the field overload; a negative index means no
    // such column.
    int index = findField(new JDBField(pField));

    if (index >= 0) {
      return mMaskColumnFlags[index];
    } else {
      throw new JDBException(JDBErrorCode.FIELD_NOT_VALID, new JDBField(pField));
    }
  }

  public boolean hasColumnSecurity(JDBField pField)
      throws JDBException {
    int index = findField(pField);

    if (index >= 0) {
      return mMaskColumnFlags[index];
    } else {
      throw new JDBException(JDBErrorCode.FIELD_NOT_VALID, pField);
    }
  }
}
