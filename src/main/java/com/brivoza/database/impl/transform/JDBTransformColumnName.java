/*
 * Turns a logical column reference into the physical column name used in SQL, and can check that
 * name against the table's column metadata. Both createColName variants prepend the table's SQL
 * prefix and pass the result through convertColName. When the validation option is null or "full",
 * they then call validateInput. The array variant first calls getTableLocation to find which table
 * the field belongs to, and when there are several tables it attaches an alias made from that
 * position. convertBackColName turns each "_1" back into '@'.
 */
package com.brivoza.database.impl.transform;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldFunction;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.audit.JDBAuditUtil;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Has only static members, and the private constructor below keeps it from being instantiated.
 */
public class JDBTransformColumnName
{
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBTransformColumnName.class);

  /**
   * With several tables, each table's alias is this letter followed by its position in the table
   * array, e.g. the table at position 2 becomes T2.
   */
  private static final String TABLE_ALIAS_PREFIX = "T";

  /**
   * Only a starting capacity; the StringBuffer grows as needed for longer names.
   */
  private static final int INITIAL_BUFFER_LENGTH = 10;

  private JDBTransformColumnName()
  {}
  
  /**
   * Single-table form: the physical name is the table's SQL prefix plus the logical name, then
   * converted. Any table reference or function on the logical field is dropped from the returned
   * field.
   */
  static JDBField createColName(DatabaseDataSource dataSource, TableInfo tableMetaData, JDBField logicalField, JDBFieldMetaData fieldMetaData, boolean neverConvert,String columnValidationOption) throws JDBException
  {                                      
    StringBuffer buffer = new StringBuffer();

    String logicalColName = logicalField.getField();
    buffer.append(tableMetaData.getTableSQLPrefix());
    // REVIEW: we may have silent failures if the @ and $ are confused   
    buffer.append(logicalColName);   
    String physicalColName = convertColName(neverConvert, buffer.toString());
    
    // The comparison with "full" is exact and case-sensitive; any other non-null option skips
    // validation entirely.
    if (null == columnValidationOption || columnValidationOption.equals("full"))
    {    
    	validateInput(dataSource, tableMetaData, logicalField, physicalColName, fieldMetaData);
    }
    return new JDBField(physicalColName);
  }

  // TODO: clean up this method.
  
  static JDBField createColName(DatabaseDataSource[] dataSourceArray, TableInfo[] tableMetaDataArray, JDBField logicalField, JDBFieldMetaData[] fieldMetaDataArray, boolean neverConvert, String columnValidationOption) throws JDBException
  {
    // Multi-table form: besides building the physical name, this keeps the logical field's
    // function and, when more than one table is given, qualifies the name with the table alias.
    JDBField result;
    
    String logicalColName = logicalField.getField();
    
    // quick to take is the whole table select
    if (logicalColName == null)
    {
      // The same object is returned, with no conversion, alias or validation.
      return logicalField;
    }

    // REVIEW: when multiple tables are used a more efficient
    // implementation may contain a hashtable of StringBuffers instead.  
    
    // otherwise do more work
    StringBuffer buffer = new StringBuffer();

    boolean generateAlias = false;
    // One table needs no alias, so names stay unqualified even though the arrays are used.
    if (tableMetaDataArray.length > 1)
    {
      generateAlias = true;
    }
    
    // Throws JDBException when the field cannot be tied to one of the tables; see
    // getTableLocation.
    int tableLocation = getTableLocation(tableMetaDataArray, logicalField);
    buffer.append(tableMetaDataArray[tableLocation].getTableSQLPrefix());
    buffer.append(logicalColName);
    // The physical name is taken from the buffer here, before the buffer is cleared and reused for
    // the alias below.
    String physicalColName = convertColName(neverConvert, buffer.toString());
    
    // Fix up the reference to the DB object
    JDBFieldFunction function = logicalField.getFieldFunction();
                                          
    if (generateAlias)
    {
      // Finally if there is more than 1 table, add table prefix for most cases
      buffer.setLength(0);
      // The buffer was emptied just above, so it now holds only the alias.
      buffer.append(TABLE_ALIAS_PREFIX);
      buffer.append(tableLocation);
      if (function == null)
      {
        result = new JDBField(new JDBTable(buffer.toString()), physicalColName);
      }
      else
      {
        // The function travels with the physical name, together with the logical field's
        // isFunctionAllowed flag.
        result = new JDBField(new JDBTable(buffer.toString()), physicalColName, function, logicalField.isFunctionAllowed());
      }     
    }
    else 
    {
      if (function == null)
      {
        result = new JDBField(physicalColName);
      }
      else
      {
        result = new JDBField(physicalColName, function, logicalField.isFunctionAllowed());
      }
    }
     
    if (null == columnValidationOption  || columnValidationOption.equals("full"))
    {  
      // The data source, table info and field metadata arrays are indexed by the same table
      // position, so callers must pass them in parallel order.
      validateInput(dataSourceArray[tableLocation], tableMetaDataArray[tableLocation], logicalField, physicalColName, fieldMetaDataArray[tableLocation]);
    }
      
    return result;
  }
  
  /**
   * Returns the position of the field's table in the array. A field names its table by SQL name
   * plus an instance number, so a table joined more than once can be told apart.
   */
  static int getTableLocation(TableInfo[] tableMetaDataArray, JDBField logicalField) throws JDBException
  {
    int result = -1;
    int len = tableMetaDataArray.length;
    
    // With one table the answer is 0 without looking at the field, even if the field names some
    // other table.
    if (len == 1)
    {
      // result = 0 :optimize for most common case
      result = len - 1;
    }

    // REVIEW: this logic technically no longer belongs in this class 
    else
    {
      JDBTable table = (JDBTable) logicalField.getDatabaseObject();
      JDBFieldFunction function = logicalField.getFieldFunction();
      String logicalColName = logicalField.getField();
      // special case for COUNT(*)
      if ((table == null) && (logicalColName == null) && (function == JDBFieldFunction.COUNT))
      {
        // COUNT with neither table nor column is charged to the first table.
        result = 0;
      }
      else if (table == null)
      {
        // In a multi-table query every other field must say which table it comes from.
        throw new JDBException(JDBErrorCode.TABLE_NOT_SPECIFIED_IN_JDBFIELD, logicalField.toString());
      }
      else
      {
        String tableName = table.getName();                     
        // Counts matches on the table name starting at 0. With tables [F1, F2, F1] and a field on
        // F1 with instance 1, the first F1 raises lastMatch to 0, and the third raises it to 1,
        // which equals the instance, so the result is 2.
        int lastMatch = -1;      
        for (int i = 0; i < len; i++)
        {
          // The field's table name is compared exactly with each table's SQL name.
          if (tableName.equals(tableMetaDataArray[i].getTableSQLName()))
          {
            lastMatch++;
            if (lastMatch == logicalField.getInstance()) 
            {
              result = i;
              break;
            }
          }
        }
        // No table has that name, or the instance number exceeds the number of matches.
        if (result == -1)
        {
          throw new JDBException(JDBErrorCode.TABLE_NOT_SPECIFIED_IN_JDBFIELD, logicalField.toString());
        }
      }                    
    }
    
    return result;
  }

  
  /**
   * Replaces every '@' with "_1" unless neverConvert is set; e.g. "A@B@C" becomes "A_1B_1C". A
   * name with no '@' is returned as given.
   */
  public static String convertColName(boolean neverConvert, String colName)  
  {
    String leftString, middleString;
    int index;
    String colName_ = colName;

    if (neverConvert)                                                       
    {                                                                  
      return colName_;       
    }

    index = colName_.indexOf("@");
    
    // Check if conversion is required
    if (index == -1)
    {                                                                 
      return colName_;                                                     
    }   

    // Built only when at least one '@' is present; the buffer grows beyond this starting size as
    // needed.
    StringBuffer out = new StringBuffer(INITIAL_BUFFER_LENGTH);
    
    while (index != -1)                                            
    {                                              
      leftString = colName_.substring(0, index);           
      out.append(leftString);

      // Replace the '@' with "_1"
      out.append("_1");                                               
      // Keeps only the text after the '@' just handled, so the next search starts past it.
      middleString = colName_.substring(0 + index + 1);    
      colName_ = middleString;

      index = colName_.indexOf("@");
    }                                                                       

    // Appends whatever follows the last '@', or the whole tail if it held none.
    out.append(colName_);

    return out.toString();                                                  
  }

  /**
   * Replaces every "_1" with '@'; e.g. "A_1B_1C" becomes "A@B@C". A name with no "_1" is returned
   * as given.
   */
  public static String convertBackColName(String colName)
  {
    String leftString;
    int index;
    String colName_ = colName;
    String rightString;

    // Check if conversion is required
    index = colName_.indexOf("_1");
    if (index == -1)
    {                                                                  
      return colName_;                                                      
    }

    StringBuffer out = new StringBuffer(INITIAL_BUFFER_LENGTH);

    while (index != -1)                                                     
    {                                                                      
      leftString = colName_.substring(0, index);                        
      out.append(leftString);                                                     

      // Chop out the "_1" and replace it with '@'                         
      out.append("@"); 
      
      // set to skip over the "_1"
      rightString = colName_.substring(index + "_1".length());
      // The rest of the name after the two-character marker becomes the new string to search.
      colName_ = rightString;
      
      index = colName_.indexOf("_1");
    }                                                                       

    out.append(colName_);

    return out.toString();
  }

  /**
   * Throws FIELD_VALIDATION_FAILED when the physical name is not among the table's known columns.
   * The check is skipped when no field metadata is given, or when JDBAuditUtil reports the logical
   * name as a 21CFR audit column.
   */
  private static void validateInput(DatabaseDataSource dataSource, TableInfo tableMetaData,
	      JDBField logicalField, String physicalColumnName, JDBFieldMetaData fieldMetaData) throws JDBException
  {
	    boolean match = false;
	    
	    // Skip the validation for 21CFRAuditColumns
	    if ((fieldMetaData != null) && 
	    		(!JDBAuditUtil.is21CFRAuditColumn(logicalField.getField())))
	    {

	      int size = fieldMetaData.getFieldCount();
	      // Stops at the first column whose name matches.
	      for (int x = 0; ((x < size) && (!match)); ++x)
	      {
	        // Exact, case-sensitive match against the name after prefixing and '@' conversion.
	        if (fieldMetaData.getField(x).getField().equals(physicalColumnName))
	        {
	          match = true;
	        }
	      }

	      if (!match)
	      {
	        // The list of available columns is built and logged only when debug logging is on; the
	        // exception below is thrown either way.
	        if (sE1Logger.isDebug())
	        {
	          StringBuffer logMessage = new StringBuffer(286);
	          logMessage.append(" Table ");
	          logMessage.append(tableMetaData.getTableSQLName());
	          logMessage.append(" in database ");
	          logMessage.append(dataSource.getDatabase());
	          logMessage.append(" has the following physical columns: ");
	          sE1Logger.debug(
	            LogUtils.SYS_JDBJ,
	            logMessage.toString(),
	            null,
	            null,
	            null);
	          
	          size = fieldMetaData.getFieldCount();
	          for (int x = 0; x < size; ++x)
	          {
	            sE1Logger.debug(
	              LogUtils.SYS_JDBJ,
	              " Msg " + fieldMetaData.getField(x),
	              null,
	              null,
	              null);
	          }
	        }

	        // The exception carries the logical field, the database and the table SQL name.
	        throw new JDBException(JDBErrorCode.FIELD_VALIDATION_FAILED, logicalField, dataSource.getDatabase(), tableMetaData.getTableSQLName());
	      }
	    }
	    
    
  }
}
