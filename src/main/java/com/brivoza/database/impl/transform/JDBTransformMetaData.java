/*
 * Describes a converted result set's columns in logical terms. The logical field array gives names
 * and order, and the data dictionary array gives each position's length and Java type. The
 * underlying result set's JDBC metadata is passed through unchanged. A map from field to position
 * serves lookups by JDBField.
 */
package com.brivoza.database.impl.transform;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

class JDBTransformMetaData implements JDBFieldMetaData
{
  
  // this caches a list of logical JDBFields
  private JDBField[] mLogicalFields;

  /**
   * Taken from the logical field array, not from the wrapped result set's metadata.
   */
  private int mFieldCount;

  // maps each logical field to its index
  private Map mFieldReverse = new HashMap();

  /**
   * Parallel to the logical fields: entry i describes field i.
   */
  private DDInfo[] mDdInfoArray;
  
  private ResultSetMetaData mResultSetMetaData;  

  JDBTransformMetaData(JDBFieldMetaData unwrappedMetaData, JDBField[] logicalFieldArray, DDInfo[] fieldInfoArray) throws JDBException
  { 
    mResultSetMetaData = unwrappedMetaData.getResultSetMetaData();
    mFieldCount = logicalFieldArray.length;
    mDdInfoArray = fieldInfoArray;
    
    mLogicalFields = logicalFieldArray;
    for (int x=0; x < logicalFieldArray.length; ++x)
    {
      // If the same field appears twice, the later put replaces the earlier one, so lookups return
      // the last position. Lookups depend on JDBField's equals and hashCode.
      mFieldReverse.put(logicalFieldArray[x], Integer.valueOf(x));
    }                                                      
  }                      
  
  public int findField(JDBField field)
  {
    Integer index = (Integer) mFieldReverse.get(field);
    
    return (index == null) ? -1 : index.intValue();
  }

  public JDBField getField(int index)
  {
    return mLogicalFields[index];
  }

  public int getFieldCount()
  {
    return mFieldCount;
  }

  int getFieldIndex(JDBField field) throws JDBException
  {
    int result = findField(field);
    
    // see if we can find a match by ignoring the TABLE reference
    if((result < 0) && (field.getDatabaseObject() != null))
    {
      // Retries with a field built from the name alone, so a table-qualified field still finds a
      // logical field that was stored without a table.
      result = findField(new JDBField(field.getField()));
    }
    
    if(result < 0)
    {
      throw new JDBException(JDBErrorCode.FIELD_NOT_VALID, field);
    }
            
    return result;
  }

  
  public int getFieldLength(int index)
  {

    return mDdInfoArray[index].getLength();
  }
  
  public Class getFieldType(int index)
  {

    // Maps the field's data dictionary type code to the class of its value; any code not listed
    // yields Object.class.
    switch (mDdInfoArray[index].getType())
    {
      case 11 :
        return com.brivoza.base.datatypes.SqlDate.class;
      case 9 :
        return tagMathNumeric.class;
      case 55 :
        return JDECalendar.class;
     case 1 :
     case 2 :
     case 17 :
     case 20 :
     case 21 :
     case 22 :
     case 54 :
        return String.class;

     case 3 :
     case 4 :
        return Short.class;
        
     case 5 :
     case 6 :
     case 7 :
     case 13 :
     case 14 :
     case 15 :
        return Long.class;


      case 18 :
      case 19 :
        return byte[].class;

      default : return Object.class;
      
    }   
  }

  public ResultSetMetaData getResultSetMetaData()
  {
    return mResultSetMetaData;  
  }
  
}
