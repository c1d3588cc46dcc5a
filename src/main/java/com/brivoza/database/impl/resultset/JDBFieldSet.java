/*
 * Holds fields grouped by their getField() key in a multimap and answers whether a given field
 * matches one of them. A set built from null, or with the boolean-only constructor, stands for all
 * fields until a field is added. An empty array gives a set that contains nothing.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.base.util.HashMultiMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;

import java.util.Iterator;
import java.util.List;

public class JDBFieldSet {
  private boolean mAllFields;
  private boolean mAllowAmbiguity;
  private MultiMap mContents;

  public JDBFieldSet(boolean pAllowAmbiguity) {
    mContents = new HashMultiMap();

    mAllFields = true;

    mAllowAmbiguity = pAllowAmbiguity;
  }

  public JDBFieldSet(JDBField[] pContents, boolean pAllowAmbiguity) {
    if (pContents != null) {
      mContents = new HashMultiMap();

      for (int i = 0; i < pContents.length; i++) {
        addField(pContents[i]);
      }

      mAllFields = false;
    } else {
      mContents = new HashMultiMap();
      mAllFields = true;
    }

    mAllowAmbiguity = pAllowAmbiguity;
  }

  public JDBFieldSet(JDBFieldMap pContents, boolean pAllowAmbiguity)
      throws JDBException {
    if (pContents != null) {
      JDBFieldMetaData metaData = pContents.getFieldMetaData();
      int fields = metaData.getFieldCount();
      mContents = new HashMultiMap();

      for (int i = 0; i < fields; i++) {
        addField(metaData.getField(i));
      }

      mAllFields = false;
    } else {
      mContents = new HashMultiMap();
      mAllFields = true;
    }

    mAllowAmbiguity = pAllowAmbiguity;
  }

  public void addField(JDBField pField) {
    // Several fields may share a key; all are kept and told apart later with matches. Adding any
    // field ends the all-fields state.
    mContents.put(pField.getField(), pField);
    mAllFields = false;
  }

  public boolean contains(JDBField pField)
      throws JDBException {
    if (mAllFields) {
      return true;
    } else {
      // In the all-fields state contains is true, yet get still searches the empty contents and
      // returns null.
      return get(pField) != null;
    }
  }

  public JDBField get(JDBField pField)
      throws JDBException {
    JDBField field = null;
    List fields = mContents.get(pField.getField());

    if (fields != null) {
      Iterator fieldIterator = fields.iterator();

      while (fieldIterator.hasNext()) {
        JDBField thisField = (JDBField) fieldIterator.next();

        // Every entry under the key is tested. With ambiguity allowed the last match wins;
        // otherwise a second match throws AMBIGUOUS_FIELD.
        if (thisField.matches(pField)) {
          if ((field != null) && !mAllowAmbiguity) {
            throw new JDBException(JDBErrorCode.AMBIGUOUS_FIELD, pField);
          }

          field = thisField;
        }
      }
    }

    return field;
  }
}
