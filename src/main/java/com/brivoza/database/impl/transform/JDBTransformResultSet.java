/*
 * Wraps another JDBResultSet and turns each row it returns from physical to logical form. Every
 * fetch variant calls the wrapped fetch, then sends each column value through the data formatter
 * of the table that column belongs to. The result is a JDBTransformFieldMap that shares one
 * JDBTransformMetaData. At most one column, the first one the chained binary access recognises, is
 * read through that access object rather than from the wrapped row. updateCurrent goes the other
 * way, converting logical values back to physical columns before delegating.
 */
package com.brivoza.database.impl.transform;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.impl.formatter.JDBDataFormatter;
import com.brivoza.database.impl.resultset.JDBResultSetDelegate;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.util.HashMap;
import java.util.Map;

class JDBTransformResultSet extends JDBResultSetDelegate implements JDBResultSet
{
  private DatabaseDataSource[] mDataSources;
  
  /**
   * Reads the one AS400 binary column, when there is one, instead of taking its value from the
   * wrapped row.
   */
  private JDBChainedBinaryAccess mChainedBinaryAccess; 
  
  private TableInfo[] mTableMetaData;
  
  private DDInfo[] mDdInfoArray;
  
  /**
   * Built on the first updateCurrent call, keyed by each data dictionary alias, and reused
   * afterwards.
   */
  private Map mDdInfoMap = null;

  private JDBTransformMetaData mTransformMetaData;

  private JDBField[] mLogicalField;

  private JDBDataFormatter[] mDataFormatters;

  private boolean mSupportsSpecialColumns;

  private int mResultSetLength;  

  /**
   * For each result column, the position of its table in the table, data source and formatter
   * arrays.
   */
  private int[] mTableColumnIndex;

  /**
   * Stays -1 when no column is a recognised binary object, so the fetch path never takes the
   * chained read.
   */
  private int mAs400BinaryObjectLocation = -1;

  
  /**
   * The logical field, data dictionary and formatter arrays are expected to be indexed by column,
   * and the table arrays by table position.
   */
  JDBTransformResultSet(JDBResultSet unwrappedResultSet,
                        DatabaseDataSource[] dataSourceArray,
                        JDBChainedBinaryAccess chainedAccess,
                        TableInfo[] tableMetaDataArray,
                        DDInfo[] fieldInfoArray,
                        JDBField[] logicalFieldArray,
                        boolean isMultiTable,
                        JDBDataFormatter[] dataFormatterArray,
                        boolean supportsSpecialColumns) throws JDBException
  {
    super(unwrappedResultSet);
    
    mDataSources = dataSourceArray;
    
    mChainedBinaryAccess = chainedAccess;
    
    mTableMetaData = tableMetaDataArray;
    
    mDdInfoArray = fieldInfoArray;
    
    mLogicalField = logicalFieldArray;
    
    mDataFormatters = dataFormatterArray;
    
    mSupportsSpecialColumns = supportsSpecialColumns;
    
    mResultSetLength = logicalFieldArray.length;
    
    int tableCount = tableMetaDataArray.length;
    
    // A mapping of which table a column is residing in
    mTableColumnIndex = new int[mResultSetLength];
    
    // isMultiTable is only true when there are multiple tables involved, but
    // we could still have a multitable object with only one table selected from
    boolean correctForMultiTable = (tableCount > 1) && (!isMultiTable);             
  
    // All columns default to table 0. They are looked up per field only when several tables were
    // given but isMultiTable is false; when isMultiTable is true every column keeps 0.
    // getTableLocation can throw here for a field without a table.
    for (int i=0; i<mResultSetLength; ++i)
    {
      //Initially default to the first table for all columns
      mTableColumnIndex[i] = 0;

      // Again we may be querying a multitable query with data coming
      // back from only 1 table.
      if (correctForMultiTable)
      {
        // Optimize, if the table is not the first one, then find the right one
        mTableColumnIndex[i] = 
          JDBTransformColumnName.getTableLocation(mTableMetaData, mLogicalField[i]);
      }
    }
    
    // The loop stops at the first match, so only one binary column is handled this way.
    for (int i=0; i<mResultSetLength; i++)
    {
      if (mChainedBinaryAccess.isAS400BinaryObject(mDdInfoArray[i]))
      {
        mAs400BinaryObjectLocation = i;
        break;
      }	
    }

    

    // Built after the other fields are set, from the wrapped result set's metadata and the logical
    // and data dictionary arrays.
    mTransformMetaData = new JDBTransformMetaData(unwrappedResultSet.getFieldMetaData(), logicalFieldArray, fieldInfoArray);    
  }
  
  public JDBFieldMap fetchNext() throws JDBException
  {      
    // A null row from the wrapped set is returned as null by the conversion.
    JDBFieldMap wrappedFields = super.fetchNext();
    
    return convertFromPhysicalToLogicalFormat(wrappedFields);
  }

  public JDBFieldMap[] fetchNext(int direction) throws JDBException
	{
    
    // Each row of the returned array is converted separately.
    JDBFieldMap[] wrappedFields = super.fetchNext(direction);
    
    return convertFromPhysicalToLogicalFormat(wrappedFields);
  }

  public JDBFieldMap fetchAbsolute(int row) throws JDBException
	{
    
    JDBFieldMap wrappedFields = super.fetchAbsolute(row);
    
    return convertFromPhysicalToLogicalFormat(wrappedFields);
					    }
					  
  public JDBFieldMap[] fetchAbsolute(int row, int direction) throws JDBException
	{
    
    JDBFieldMap[] wrappedFields = super.fetchAbsolute(row, direction);
    
    return convertFromPhysicalToLogicalFormat(wrappedFields);
    }
				
  public JDBFieldMetaData getFieldMetaData()
  {
    return mTransformMetaData;
  }

	/**
	 * Uses only the first data source, table and formatter, whatever the number of tables.
	 */
	public void updateCurrent(JDBFieldMap fieldMap) throws JDBException
	{
	  JDBFieldMetaData unwrappedFieldMetaData = fieldMap.getFieldMetaData();		
    
    int length = unwrappedFieldMetaData.getFieldCount();	

    JDBFieldAssignment unwrappedUpdateField = null;

    
    // Lazy set-up: the map is filled once and kept for later calls.
    if(mDdInfoMap == null)  
    {
      mDdInfoMap = new HashMap();
      
      for(int i=0; i < mDdInfoArray.length; ++i)
      {              
        mDdInfoMap.put(mDdInfoArray[i].getAlias(), mDdInfoArray[i]);
      }
    }
            
    
    for (int i=0; i<length; ++i)
    {
      // fieldMap contains logical fields
      JDBField logicalField = unwrappedFieldMetaData.getField(i);
      
      // Passing null field metadata makes validateInput skip its check, even though the null
      // option asks for full validation.
      JDBField unwrappedField = JDBTransformColumnName.createColName(mDataSources[0], mTableMetaData[0], logicalField, null, mSupportsSpecialColumns, null);
  
      
      String logicalFieldName = logicalField.getField();
      // The logical name must equal some data dictionary alias; otherwise
      // UPDATE_CURRENT_FIELDMAP_MISMATCH is thrown before anything is sent.
      DDInfo ddInfo = (DDInfo)mDdInfoMap.get(logicalFieldName);
                                                                        
      if(ddInfo == null)
      {
        throw new JDBException(JDBErrorCode.UPDATE_CURRENT_FIELDMAP_MISMATCH, logicalFieldName);
      }
                                                                
      Object unwrappedValue = this.mDataFormatters[0].convertFromLogicalToPhysicalFormat(fieldMap.getValue(i), this.mTableMetaData[0], ddInfo);
		  // All fields are gathered into one assignment, so a single update covers every column;
		  // if the map has no fields, null is passed on.
		  if (unwrappedUpdateField == null)
		  {
        unwrappedUpdateField = new JDBFieldAssignment(unwrappedField, unwrappedValue);
		  }
		  else
      {
        unwrappedUpdateField.addField(unwrappedField, unwrappedValue);
		  }
		}
		
		super.updateCurrent(unwrappedUpdateField);
	}


  /**
   * Builds a new value array of the logical field count. Each value goes through the formatter of
   * the table found for its column in the constructor.
   */
  private JDBFieldMap convertFromPhysicalToLogicalFormat(JDBFieldMap wrappedFields) throws JDBException
  {
    if(wrappedFields == null)
    {
      return null;
    }                          
    
    Object[] unwrappedFields = new Object[mResultSetLength];
    
    for (int i=0; i<mResultSetLength; ++i)
    {
     if (mAs400BinaryObjectLocation == i)
     { 

        // The binary column is read through the chained access object rather than from the wrapped
        // row, then formatted like any other value.
        unwrappedFields[i] = mChainedBinaryAccess.fetch(mTableMetaData[mTableColumnIndex[i]], wrappedFields, mLogicalField, mDdInfoArray, i);
        if (mLogicalField != null)
        {
          unwrappedFields[i] = mDataFormatters[mTableColumnIndex[i]].
                               convertFromPhysicalToLogicalFormat(unwrappedFields[i],
                                                                  mTableMetaData[mTableColumnIndex[i]],
                                                                  mDdInfoArray[i],
                                                                  mLogicalField[i]);
        }
        else 
        {
            unwrappedFields[i] = mDataFormatters[mTableColumnIndex[i]].
                                 convertFromPhysicalToLogicalFormat(unwrappedFields[i],
                                                                    mTableMetaData[mTableColumnIndex[i]],
                                                                    mDdInfoArray[i],
                                                                    null);
          }   
      }  
      else
      {
        if (mLogicalField != null)
        {
          // Ordinary columns take the wrapped value at the same index, so the wrapped row must
          // have its columns in logical field order.
          unwrappedFields[i] = mDataFormatters[mTableColumnIndex[i]].
                               convertFromPhysicalToLogicalFormat(wrappedFields.getValue(i),
                                                                  mTableMetaData[mTableColumnIndex[i]],
                                                                  mDdInfoArray[i],
                                                                  mLogicalField[i]);
        }
        else
        {
          unwrappedFields[i] = mDataFormatters[mTableColumnIndex[i]].
                               convertFromPhysicalToLogicalFormat(wrappedFields.getValue(i),
                                                                  mTableMetaData[mTableColumnIndex[i]],
                                                                  mDdInfoArray[i],
                                                                  null);
        }
  	  }
    }    	  		     
     
    return new JDBTransformFieldMap(mTransformMetaData, unwrappedFields);
  }

	                                                           
  /**
   * Converts each row with the single-row method and keeps the array's length and order.
   */
  private JDBFieldMap[] convertFromPhysicalToLogicalFormat(JDBFieldMap[] wrappedRows) throws JDBException
  {
    JDBFieldMap[] result = new JDBFieldMap[wrappedRows.length];
    
    for(int x=0; x < wrappedRows.length; ++x)
    {
      result[x] = convertFromPhysicalToLogicalFormat(wrappedRows[x]);
    }
        
    return result;    
  }

}
