/*
 * Wraps a result set so that records returned by its fetch methods pass through the post-fetch
 * triggers registered per table before the caller sees them. The constructor reads the field
 * metadata once and records each table in the result with the highest instance number seen for it.
 * For each table and instance, callPostFetch takes out that instance's fields and, for aggregate
 * queries, filters them by the columns that carry a field function. It then runs the table's
 * triggers in list order and collects the changed values by field. A new record is then built with
 * those values in place of the fetched ones for fields without a field function.
 */
package com.brivoza.database.impl.trigger;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.resultset.JDBFilteredFieldMap;
import com.brivoza.database.impl.resultset.JDBFilteredFieldMetaData;
import com.brivoza.database.impl.resultset.JDBResultSetDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Wrapper around a JDBResultSet.
 * Applies post-fetch triggers found (if any) to the fetched records.
 *
 */
class JDBTriggerResultSet extends JDBResultSetDelegate implements JDBResultSet
{
    /**
     * True when exactly one database object was passed; the whole record is then treated as one
     * table instance and the metadata is never scanned per field.
     */
    private boolean                    mIsSingleTableDatabaseObject = false;
    /**
     * When set, triggers receive a view filtered by the columns that carry a field function, and
     * those columns keep their fetched values in the rebuilt record.
     */
    private boolean                    mIsAggregateFunc = false;

    /**
     * Maps each table in the result to its highest field instance number; callPostFetch visits
     * instances 0 through that number. For example, fields of one table carrying instances 0 and 1
     * store 1, so that table's triggers run twice per record.
     */
    private HashMap                    mTableInfo = new HashMap();
    private JDBDatabaseObject[]        mTables;
    /**
     * Lists of triggers keyed by table; a table with no entry is skipped, and its fields keep
     * their fetched values.
     */
    private MultiMap                    mPostFetchTriggers;
    private SpecMap                       mSpecMap;

    JDBTriggerResultSet(JDBResultSet delegate, MultiMap postFetchTriggers, JDBDatabaseObject[] tables, boolean isAggregateFunc, SpecMap specMap)
   throws JDBException
   {
       super(delegate);
       mPostFetchTriggers = postFetchTriggers;
       mTables = tables;
       mSpecMap = specMap;

       if (tables.length == 1)
       {
          mIsSingleTableDatabaseObject = true;
       }

       JDBFieldMetaData fieldsMetaData = super.getFieldMetaData();

       // Must run after mIsSingleTableDatabaseObject is set, because that flag decides whether the
       // metadata is scanned at all.
       getTableInfo(fieldsMetaData);

       mIsAggregateFunc = isAggregateFunc;
   }

   /**
    * Calls postfetch trigger
    * @param instance fetched record
    * @return JDBFieldMap returned by postfetch trigger
    */
   private JDBFieldMap callPostFetch(JDBFieldMap instance) 
      throws JDBException
   {
       List     triggerList       = null;

       // A null record is returned as null without running any trigger, so the batch fetch methods
       // keep null slots as null.
       if (instance == null)
       {
           return null;
       }

       // Collects trigger output keyed by field across every table and instance, to be merged back
       // into the record once all triggers have run.
       HashMap modifiedJDBFieldMap = new HashMap();
       Set keys = mTableInfo.keySet();
       for(Iterator it = keys.iterator(); it.hasNext();)
       {
           JDBTable table = (JDBTable)it.next();

           int instanceCount = ((Integer)mTableInfo.get(table)).intValue();

           // The bound is inclusive: a stored highest instance of 0 still gives one pass, and a
           // stored 2 gives passes for 0, 1 and 2.
           for(int i=0;i<=instanceCount;i++)
           {
               JDBFieldMap jdbFieldMap = getJDBFieldMap(i, table, instance);
               triggerList = mPostFetchTriggers.get(table);

               if (triggerList != null)
               {
                   JDBFieldMetaData fieldsMetaData = null;
                   JDBField[] fields = null;

                   JDBFieldMap modifiedRecord = null;

                   if (!mIsAggregateFunc)
                   {
                       modifiedRecord = jdbFieldMap;
                   }
                   else
                   {
                       // For aggregate queries the triggers get a filtered view built by
                       // getNonAggregateCols instead of the raw slice.
                       modifiedRecord = getNonAggregateCols(jdbFieldMap);
                   }

                   fieldsMetaData = modifiedRecord.getFieldMetaData();
                   // The field array comes from the record the triggers receive, so only those
                   // fields are later copied back by addHashMapEntry.
                   fields = getJDBFieldArray(fieldsMetaData);

                   for (Iterator iter=triggerList.iterator(); iter.hasNext(); )
                   {
                       // Triggers are chained: each receives the record returned by the previous
                       // one, while the metadata and field array stay those of the record before
                       // the first trigger.
                       modifiedRecord = ((JDBTrigger)iter.next()).call(
                                        modifiedRecord,
                                        true,
                                        mSpecMap,
                                        fieldsMetaData,
                                        fields);
                   }

                   // The pre-trigger slice is passed so addHashMapEntry can compare the trigger
                   // output with the fetched values.
                   addHashMapEntry(modifiedJDBFieldMap, modifiedRecord, jdbFieldMap, fields);

               }
           }
       }

       // The caller gets a new record built on the original layout, not the object returned by the
       // last trigger.
       instance = correctJDBFieldMap(instance, modifiedJDBFieldMap);

       return instance;
    }

    /**
    * @see com.brivoza.database.base.JDBResultSet#fetchAbsolute(int)
    */
    public JDBFieldMap fetchAbsolute(int record)
        throws JDBException
    {
        return callPostFetch(super.fetchAbsolute(record));
    }

    /**
    * @see com.brivoza.database.base.JDBResultSet#fetchAbsolute(int, int)
    */
    public JDBFieldMap[] fetchAbsolute(int start, int requestedCount)
        throws JDBException
    {
        JDBFieldMap[] records = super.fetchAbsolute(start, requestedCount);
        // The output array has the delegate's length, and each slot holds the triggered copy of
        // the record at the same position.
        JDBFieldMap[] filteredRecords = new JDBFieldMap[records.length];

        for (int i=0; i<records.length; i++)
        {
            filteredRecords[i] = callPostFetch(records[i]);
        }

        return filteredRecords;
    }

    /**
    * @see com.brivoza.database.base.JDBResultSet#fetchNext()
    */
    public JDBFieldMap fetchNext()
        throws JDBException
    {
        return callPostFetch(super.fetchNext());
    }

    /**
    * @see com.brivoza.database.base.JDBResultSet#fetchNext(int)
    */
    public JDBFieldMap[] fetchNext(int requestedCount)
        throws JDBException
    {
        JDBFieldMap[] records = super.fetchNext(requestedCount);
        // Same per-record treatment as the absolute batch fetch, keeping positions aligned with
        // the delegate's array.
        JDBFieldMap[] filteredRecords = new JDBFieldMap[records.length];

        for (int i=0; i<records.length; i++)
        {
            filteredRecords[i] = callPostFetch(records[i]);
        }

        return filteredRecords;
    }

    /**
     * Fills mTableInfo. With one table it stores that table with instance 0 without reading the
     * metadata; otherwise it scans every field and keeps, per table, the largest instance number.
     * Example: fields of table A with instances 0, 2 and 1 leave A mapped to 2.
     */
    private void getTableInfo(JDBFieldMetaData fieldMetaData)
            throws JDBException
    {
        JDBTable tempTable = null;
        int sequence = 0;        

        if (mIsSingleTableDatabaseObject)
        {
             // The key is a JDBTable built from the object's name, the same key type used by the
             // per-field path and by the trigger map lookups.
             tempTable = new JDBTable(mTables[0].getName());
             mTableInfo.put(tempTable, new Integer(0));
        }
        else
        {
             for (int i=0;i<fieldMetaData.getFieldCount();i++)
             {
                 JDBField tempJDBField = fieldMetaData.getField(i);
                 tempTable = (JDBTable)tempJDBField.getDatabaseObject();
                 sequence = tempJDBField.getInstance();
                 // The first field seen for a table stores its own instance; later fields for that
                 // table can raise the value.
                 if (mTableInfo.get(tempTable) == null)
                 {
                      mTableInfo.put(tempTable, new Integer(sequence));
                 }
                 else
                 {
                     int instanceCount = Math.max(((Integer)mTableInfo.get(tempTable)).intValue(), sequence);
                     mTableInfo.put(tempTable, new Integer(instanceCount));
                 }
             }
        }
    }

    /**
     * Returns the part of the record that belongs to one table instance: in the single-table case
     * the whole record, otherwise a new assignment holding, in original order, only the fields
     * whose table equals the given one and whose instance equals currentInstance, each with its
     * value, length and type. If no field matches, the assignment is empty.
     */
    private JDBFieldMap getJDBFieldMap(int currentInstance, JDBTable table, JDBFieldMap fieldMap)
           throws JDBException
    {
        if (mIsSingleTableDatabaseObject)
            return fieldMap;

        JDBTable        tempTable;
        JDBField        tempJDBField;

        JDBFieldAssignment jdbFieldAssignment = new JDBFieldAssignment();
        Object                obj;
        int                instance;
        int                length;

        JDBFieldMetaData tempFieldMetaData = fieldMap.getFieldMetaData();

        Class   type;

             for (int j=0;j<tempFieldMetaData.getFieldCount();j++)
             {
                tempJDBField = tempFieldMetaData.getField(j);

                obj = fieldMap.getValue(j);
                length = tempFieldMetaData.getFieldLength(j);
                type = tempFieldMetaData.getFieldType(j);

                tempTable = (JDBTable)tempJDBField.getDatabaseObject();
                instance = tempJDBField.getInstance();

                if (tempTable.equals(table) && (currentInstance == instance))
                {
                  jdbFieldAssignment.addField(tempJDBField, obj, length, type);
            }
         }

         return jdbFieldAssignment;
    }

    private void addHashMapEntry(HashMap modifiedJDBFieldMap, JDBFieldMap modifiedRecord, JDBFieldMap instance, JDBField[] fields)
     throws JDBException
    {
         Object value = null;

         // Each listed field's value from the trigger output is put into the shared map,
         // overwriting any earlier entry for the same field.
         for (int i=0;i<fields.length;i++)
         {
             JDBField field = fields[i];
             value = modifiedRecord.getValue(field);
             if(value != null && value instanceof String)
             {
                 // keep a null original value when the trigger handed back the empty string literal
                 if (value == "" && instance.getValue(field) == null)
                 {
                       value = null;      
                 }
             }
             modifiedJDBFieldMap.put(field, value);
         }
     }

    /**
     * Rebuilds the record in the original field order with the original lengths and types. A
     * collected value is used even when it is null, because the test is containsKey and not a null
     * check.
     */
    private JDBFieldMap correctJDBFieldMap(JDBFieldMap  instance, HashMap modifiedJDBFieldMap)

     throws JDBException
    {
     JDBFieldMetaData tempFieldMetaData = instance.getFieldMetaData();
     Object                obj = null;
     int               length = 0;
     Class           type = null;
     JDBField      field = null;

     int fieldCount = tempFieldMetaData.getFieldCount();
     JDBFieldAssignment jdbFieldAssignment = new JDBFieldAssignment(fieldCount);

     for (int i=0;i < fieldCount;i++)
     {
         field = tempFieldMetaData.getField(i);
         length = tempFieldMetaData.getFieldLength(i);
         type = tempFieldMetaData.getFieldType(i);

         // Fields with a field function always keep the fetched value, whatever a trigger returned
         // for them.
         if (field.getFieldFunction() == null && modifiedJDBFieldMap.containsKey(field))
         {
             obj = modifiedJDBFieldMap.get(field);
         }
         else
         {
             obj = instance.getValue(i);
         }
         jdbFieldAssignment.addField(field, obj, length, type);
     }

     return jdbFieldAssignment;
    }

    /**
     * Collects the fields that carry a field function. If there are any, it returns a
     * JDBFilteredFieldMap over metadata filtered by that list with the flag false; if there are
     * none, it returns the record itself.
     */
    private JDBFieldMap getNonAggregateCols(JDBFieldMap instance)
       throws JDBException
   {
           JDBField field = null;

           JDBFieldMetaData tempFieldMetaData = instance.getFieldMetaData();

           ArrayList aggCols = new ArrayList();

           for (int i=0; i < tempFieldMetaData.getFieldCount(); i++)
           {
               field = tempFieldMetaData.getField(i);

               if (field.getFieldFunction() != null)
               {
                   aggCols.add(field);
               }
           }

           JDBField[] nonAggColArray = null;
           if (aggCols.size() > 0)
           {
               nonAggColArray = (JDBField[])aggCols.toArray(new JDBField[0]);

               JDBFilteredFieldMetaData newTempFieldMetaData = new JDBFilteredFieldMetaData(tempFieldMetaData, nonAggColArray, false);

               JDBFieldMap filteredJDBFieldMap = new JDBFilteredFieldMap(instance, newTempFieldMetaData);

               return filteredJDBFieldMap;
           }

           return instance;
   }

  /**
   * Copies the metadata's fields into an array in index order.
   */
  private JDBField[] getJDBFieldArray(JDBFieldMetaData fieldMetaData)
       throws JDBException
  {
      int count       = fieldMetaData.getFieldCount();
      JDBField[] fieldArray = new JDBField[count];

     for (int i=0;i<count;i++)
     {
         fieldArray[i] = fieldMetaData.getField(i);
     }

     return fieldArray;
  }

}
