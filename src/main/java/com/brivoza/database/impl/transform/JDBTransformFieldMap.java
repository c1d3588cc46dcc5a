/*
 * Holds one converted row as a JDBFieldMap. Values sit in an array in the same order as the
 * logical fields of the shared JDBTransformMetaData. Lookups by name or by JDBField resolve a
 * position through that metadata before reading the array.
 */
package com.brivoza.database.impl.transform;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;

class JDBTransformFieldMap implements JDBFieldMap
{
  private JDBTransformMetaData mTransformMetaData;
  
  private Object[] mDataValues;
  
  
  JDBTransformFieldMap(JDBTransformMetaData transformMetaData, Object[] rawDataValues)
  {
    mTransformMetaData = transformMetaData;
    mDataValues = rawDataValues;
  }
  
  
  public JDBFieldMetaData getFieldMetaData()
  {    
    return mTransformMetaData;
  }
  
  public String getString(int index) throws JDBException
  {
    // The index is not range-checked here; an out-of-range value raises the array's own exception.
    Object result = mDataValues[index];
    
    if(result == null)
    {
      return null;
    }
             
    // A non-null value of any type is returned as its toString text.
    return result.toString();
  }


  public String getString(String fieldName) throws JDBException
  {    
    return getString(JDBField.newField(fieldName));
  }

  public String getString(JDBField field) throws JDBException, NullPointerException
  {
    if(field == null)
    {
      throw new NullPointerException("field");  
    }
    
    // Throws JDBException for an unknown field, after also trying the field without its table
    // reference.
    int index = mTransformMetaData.getFieldIndex(field);  
    
    return this.getString(index);
  }

  public Object getValue(int index) throws JDBException
  {
    return mDataValues[index];
  }

  public Object getValue(String fieldName) throws JDBException
  {
    return getValue(JDBField.newField(fieldName));
  }

  public Object getValue(JDBField field) throws JDBException, NullPointerException
  {
    if(field == null)
    {
      throw new NullPointerException("field");  
    }
    
    int index = mTransformMetaData.getFieldIndex(field);
    return this.getValue(index);
  }
}
