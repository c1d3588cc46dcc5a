/*
 * Runs the post-fetch triggers registered for each table on every row fetched from a wrapped
 * result set, before the row is returned. The constructor records the highest instance number of
 * each table from the field metadata. Each fetch method then hands rows to callPostFetch. That
 * method splits a row into table instances, runs each table's triggers in list order, collects the
 * values they return and rebuilds the row from them. A null from callPostFetch means a trigger
 * reported no data. The next-fetch methods skip such rows, while the absolute fetches return null
 * in their place.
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
import java.util.Map;
import java.util.Set;

class JDBTriggerResultSet extends JDBResultSetDelegate implements JDBResultSet
{
    
    //==========================================================================
    // Data Members.
    //==========================================================================
    
    //--------------------------------------------------------------------------
    // Trigger information.
    //--------------------------------------------------------------------------
    private MultiMap              mPostFetchTriggers;
    /**
     * Tables of the database object. A single entry marks the object as single-table, and every
     * field is then treated as instance 0 of that table.
     */
    private JDBDatabaseObject[]   mTables;
    private boolean               mIsSingleTableDatabaseObject = false;
    /**
     * Maps each JDBTable to the highest instance number seen for it. It is filled once by
     * getTableInfo and read on every fetch.
     */
    private HashMap               mTableInfo = new HashMap();
    /**
     * When set, triggers see a view of the row without the fields that have a field function, and
     * those fields keep their fetched values.
     */
    private boolean               mIsAggregateFunc = false;
    /**
     * Passed unchanged to every trigger call.
     */
    private SpecMap               mSpecMap;
    
    //--------------------------------------------------------------------------
    // Other information.
    //--------------------------------------------------------------------------
    private final static String EMPTY_STRING = "";
    
    //==========================================================================
    // Constructors.
    //==========================================================================
    JDBTriggerResultSet( JDBResultSet          baseResultSet,
                         MultiMap              postFetchTriggers,
                         JDBDatabaseObject[]   tables,
                         boolean               isAggregateFunc,
                         SpecMap               specMap            ) throws JDBException
    {
        super(baseResultSet);
        
        mPostFetchTriggers = postFetchTriggers;
        mTables            = tables;
        mSpecMap           = specMap;
        
        // The single-table flag must be set before getTableInfo runs, because that method uses it
        // to choose between its two paths.
        if( mTables.length == 1 ) {
            mIsSingleTableDatabaseObject = true;
        }
        
        getTableInfo( super.getFieldMetaData() );
        
        mIsAggregateFunc  = isAggregateFunc;
    }
    
    /**
     * Returns null for a null row, or when any trigger call returns null. JDBTrigger.call returns
     * null when the trigger reports no data found, since it is called here with nullIfNoMatch
     * true. Otherwise it returns a rebuilt row that holds the trigger output.
     */
    private JDBFieldMap callPostFetch( JDBFieldMap fieldMap ) throws JDBException
    {
        // Sanity check!
        if( fieldMap == null ) 
            return null;
        
        // Initialize various properties.
        JDBTrigger     trigger  = null;
        boolean        callFailed = false;
        // Collects trigger output by field across every table instance, so the final row is built
        // only once, after all triggers have run.
        HashMap        valuesToSet = new HashMap();
        
        // Loop over each table instance in the database object.
        Set tablesEntrySet = mTableInfo.entrySet();
        
        Iterator tablesIterator = tablesEntrySet.iterator();
        while ( tablesIterator.hasNext() )
        {
            Map.Entry tableEntry = (Map.Entry) tablesIterator.next();
            
            JDBTable table = (JDBTable) tableEntry.getKey();
            
            int maxInstance = ( (Integer) tableEntry.getValue() ).intValue();
            
            // Instances run from 0 up to the recorded maximum, inclusive. With a maximum of 2, the
            // triggers fire three times, on instances 0, 1 and 2.
            for( int instanceIdx = 0; instanceIdx <= maxInstance; instanceIdx++ ) {
                
                JDBFieldMap instFieldMap = null;
                
                instFieldMap = getJDBFieldMap( instanceIdx, table, fieldMap );
                
                // Call any post-fetch triggers within the result set.
                List triggers = mPostFetchTriggers.get( table );
                
                // Tables with no registered triggers add nothing to valuesToSet, so their fields
                // keep the fetched values.
                if( triggers != null ) {
                    
                    // An iterator to loop over the triggers.
                    Iterator triggerIterator = null;
                    JDBField[] jdbFields = null;
                    JDBFieldMap workFieldMap = null;
                    
                    triggerIterator = triggers.iterator();
                    if( !mIsAggregateFunc ) {
                        workFieldMap = instFieldMap;
                    }
                    else {
                        // For aggregate queries the triggers see only the fields that carry no
                        // field function.
                        workFieldMap = getNonAggregateCols( instFieldMap );
                    }
                    
                    // The metadata and field array are taken once from the map handed to the first
                    // trigger. They are reused for every later trigger in the list and for
                    // addHashMapEntry.
                    JDBFieldMetaData fmd = workFieldMap.getFieldMetaData();
                    
                    jdbFields = getJDBFieldArray( fmd );
                    
                    // Loop over triggers.
                    while( triggerIterator.hasNext() ) {
                        
                        // Each trigger receives the map returned by the previous trigger, so the
                        // triggers for one table are chained in list order.
                        trigger = (JDBTrigger)triggerIterator.next();
                        
                        // Fire the trigger passing in the current table instance field map.
                        workFieldMap = 
                            trigger.call( workFieldMap, true, mSpecMap, fmd, jdbFields );
                        
                        // The trigger failed, so we quit call's to the trigger and
                        // see if we can fetch just the next row.
                        if( workFieldMap == null )
                        {
                            callFailed = true;
                            break;
                        }
                    }
                    
                    // If the call to any trigger failed, we need to bail.
                    if( callFailed )
                    {
                        // Ends the loop over instances of the current table. callFailed stays set,
                        // so the method returns null for this row.
                        break;
                    }
                    
                    // Records this instance's trigger results, keyed by field, to be merged into
                    // the full row at the end.
                    addHashMapEntry( valuesToSet, workFieldMap, instFieldMap, jdbFields );
                }
            } // for:  table instances
        } // while: tables
        
        if( !callFailed )
        {
            // Only rows for which no trigger call returned null are rebuilt.
            return correctJDBFieldMap( fieldMap, valuesToSet );
            
        }
        
        return null;    // May fetch another record in the calling functions.
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchAbsolute(int)
     */
    public JDBFieldMap fetchAbsolute( int rowFromStart ) throws JDBException
    {
        // A row whose trigger reported no data comes back as null; no further row is tried here.
        return callPostFetch( super.fetchAbsolute( rowFromStart ) );
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchAbsolute(int, int)
     */
    public JDBFieldMap[] fetchAbsolute( int offset, int count ) throws JDBException
    {
        JDBFieldMap[] temp = super.fetchAbsolute( offset, count );
        JDBFieldMap[] out = new JDBFieldMap[ temp.length ];
        // Each row is processed on its own, so out keeps the length of the fetched batch and holds
        // null where a row was rejected.
        for ( int i = 0 ; i < temp.length ; i++ )
            out[i] = callPostFetch( temp[i] );
        return out;
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext()
     */
    public JDBFieldMap fetchNext() throws JDBException
    {
        boolean foundFetch = false;
        // A null from the delegate means the result set is exhausted, and that null is returned as
        // is.
        JDBFieldMap outfieldMap = super.fetchNext();
        
        if ( outfieldMap != null )
        {
            // Keeps reading until a row passes its triggers or the delegate runs out. For example,
            // if rows 1 and 2 are rejected and row 3 passes, three delegate rows are read and row
            // 3 is returned.
            do {
                
                outfieldMap = callPostFetch( outfieldMap );
                if( outfieldMap == null ) {
                    
                    // If the trigger on this row didn't succeed, try to fetch the next row.
                    outfieldMap = super.fetchNext();
                    
                    // If the next retrieved row is null, we've run out of data.
                    if( outfieldMap == null ) 
                    {
                        // Ends the loop with outfieldMap null, which tells the caller that no rows
                        // are left.
                        foundFetch = true;
                    }
                }
                else
                {
                    foundFetch = true;
                }
                
            }while ( !foundFetch );
        }
        return outfieldMap;
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.resultset.JDBResultSetDelegate#fetchNext(int)
     */
    public JDBFieldMap[] fetchNext( int count ) throws JDBException
    {
        int curRowCount = 0;
        JDBFieldMap[] tmpArray = null;
        JDBFieldMap[] outArray = null;
        JDBFieldMap   fetchedFieldMap = null;
        
        // Sized for the full request. The outer loop asks the delegate only for the rows still
        // missing, and stops once count rows are kept or the delegate returns an empty batch. For
        // example, with count 5, if 2 of the first 5 rows are rejected, the next call requests 2.
        outArray = new JDBFieldMap[ count ];
        
        // The only time we'll exit is when...
        //   1) We've returned 'count' number of rows.
        //   2) Our last (subsequent) database call retrieves less than or equal to 0 rows.
        
        // Check to see if there's any data left.
        while( ( tmpArray == null || tmpArray.length > 0 ) && curRowCount < count  )
        {
            // Call the delegate's fetchNext(int count).
            tmpArray = super.fetchNext( count - curRowCount );
            
            // Reset the post-fetch index.
            int postFetchIdx = 0;
            
            // Loop over the result set rows that were fetched.
            while( postFetchIdx < tmpArray.length )
            {
                // Fire triggers until one fails, then find a new row.
                do
                {
                    // Skips rejected rows within the batch. If the last rows of a batch all fail,
                    // the loop ends with null and nothing is stored for them.
                    fetchedFieldMap = callPostFetch( tmpArray[postFetchIdx++] );
                }
                while( fetchedFieldMap == null && postFetchIdx < tmpArray.length );
                
                if ( fetchedFieldMap != null ) outArray[ curRowCount++ ] = fetchedFieldMap;
            }
        }
        
        // Trims the result to the rows actually kept, so it may be shorter than count, and empty
        // when no row passes.
        JDBFieldMap[] retArray = new JDBFieldMap[curRowCount];
        
        for( int i=0; i<curRowCount; i++ )
            retArray[i] = outArray[i];
        
        return retArray;
    }   
    
    /**
     * Fills mTableInfo. A single-table object gets instance 0 for a table built from its name.
     * Otherwise each field's table is recorded with the largest instance among its fields.
     */
    private void getTableInfo( JDBFieldMetaData fmd ) throws JDBException
    {
        JDBTable table = null;
        
        if ( mIsSingleTableDatabaseObject )
        {
            table = new JDBTable( mTables[0].getName() );
            mTableInfo.put( table, new Integer( 0 ) );
        }
        else
        {
            for( int i = 0; i < fmd.getFieldCount(); i++ )
            {
                JDBField currField = fmd.getField( i );
                table = (JDBTable) currField.getDatabaseObject();
                int instance  = currField.getInstance();
                
                // The first field seen for a table records its own instance, and later
                // fields raise the maximum; for example, instances 0, 2, 1 give a maximum of 2.
                if ( mTableInfo.get( table ) == null )
                {
                    mTableInfo.put( table, new Integer( instance ) );
                }
                else
                {
                    int maxInstance = Math.max( ( (Integer) mTableInfo.get( table ) ).intValue(), instance );
                    
                    mTableInfo.put( table, new Integer( maxInstance ) );
                }
            }
        }
    }
    
    /**
     * Returns the fields of one table instance. For a single-table object this is the whole row.
     * Otherwise it is a new map holding only the fields whose table and instance match, with their
     * fetched values and lengths.
     */
    private JDBFieldMap getJDBFieldMap( int idx, JDBTable table, JDBFieldMap fieldMap ) throws JDBException
    {
        if( mIsSingleTableDatabaseObject )
        {
            return fieldMap;
        }
        else
        {
            JDBFieldAssignment instFieldMap = new JDBFieldAssignment();
            
            JDBFieldMetaData fmd = fieldMap.getFieldMetaData();
            
            for( int i = 0; i < fmd.getFieldCount(); i++ )
            {
                JDBField currField = fmd.getField( i );
                Object value = fieldMap.getValue( i );
                int length = fmd.getFieldLength( i );
                Class type = fmd.getClass();    //  type is irrelevant?
                JDBTable currTable = (JDBTable) currField.getDatabaseObject();
                int instance  = currField.getInstance();
                
                if( ( currTable.equals( table ) ) && ( idx == instance ) ) {
                    instFieldMap.addField( currField, value, length, type );
                }
            }
            
            return instFieldMap;
        }
    }
    
    /**
     * Copies the trigger output value of each listed field into values. A later table instance
     * writing the same field key replaces the earlier entry.
     */
    private void addHashMapEntry( HashMap values, JDBFieldMap workFieldMap, JDBFieldMap instFieldMap, 
                                  JDBField[] jdbFields ) throws JDBException
    {
        for( int i = 0; i < jdbFields.length; i++ ) 
        {
            JDBField field = jdbFields[i];
            Object value = workFieldMap.getValue( field );
            // A trigger value that is this class's EMPTY_STRING constant is set back to null when
            // the fetched value for that field was null.
            if( value instanceof String && value != null && value == EMPTY_STRING ) 
            {
                Object origValue = instFieldMap.getValue( field );
                if ( origValue == null )
                {
                    value = null;
                }
            }
            
            values.put( field, value );
        }
    }
    
    /**
     * Builds the returned row in the fetched row's field order, with the fetched lengths and
     * types. Fields with no field function that appear in the trigger output take the trigger
     * value; all others keep the fetched value.
     */
    private JDBFieldMap correctJDBFieldMap( JDBFieldMap fieldMap, HashMap triggerValues ) throws JDBException
    {
        JDBFieldAssignment assignment = null;
        
        JDBFieldMetaData metaData = fieldMap.getFieldMetaData();
        int fieldcount = metaData.getFieldCount();
        
        assignment = new JDBFieldAssignment( fieldcount );
        for( int i = 0; i < fieldcount; i++ ) 
        {
            int     length = 0;
            Class   type  = null;
            Object  value = null;
            JDBField field = metaData.getField( i );
            
            length = metaData.getFieldLength( i );
            type  = metaData.getFieldType( i );
            
            // If this is not an aggregate values then use the trigger values if
            // present, otherwise use the FieldMap values.
            if( field.getFieldFunction() == null && triggerValues.containsKey( field ) ) {
                value = triggerValues.get( field );
            }
            else {
                value = fieldMap.getValue( i );
            }
            
            assignment.addField( field, value, length, type );
        }
        
        return assignment;
    }
    
    /**
     * Called only for aggregate queries, so that triggers receive only the fields without a field
     * function.
     */
    private JDBFieldMap getNonAggregateCols( JDBFieldMap fieldMap ) throws JDBException 
    {
        JDBFieldMetaData metaData = fieldMap.getFieldMetaData();
        JDBFieldMap out = null;
        JDBFilteredFieldMetaData filteredMetaData = null;
        List tmp = new ArrayList();
        JDBField[] filteredJDBFields = null;
        for( int i = 0; i < metaData.getFieldCount(); i++ ) 
        {
            JDBField field = metaData.getField( i );
            // Fields that have a field function are listed and then left out by the filter
            // (false keeps the unlisted ones); with none it returns the map unchanged.
            if( field.getFieldFunction() != null ) 
            {
                tmp.add( field );
            }
        }
        if( tmp.size() > 0 ) 
        {
            filteredJDBFields = (JDBField[]) tmp.toArray( new JDBField[0] );
            filteredMetaData = new JDBFilteredFieldMetaData( metaData, filteredJDBFields, false );
            out = new JDBFilteredFieldMap( fieldMap, filteredMetaData );
        }
        else 
        {
            out = fieldMap;
        }
        return out;
    }
    
    /**
     * Lists the metadata's fields in index order. callPostFetch passes this array to every trigger
     * and uses it to choose which output values to keep.
     */
    private JDBField[] getJDBFieldArray( JDBFieldMetaData metaData ) throws JDBException 
    {
        JDBField[] jdbFields = null;
        int fieldCount = metaData.getFieldCount();
        jdbFields = new JDBField[fieldCount];
        for( int i = 0; i < fieldCount; i++ ) 
        {
            jdbFields[i] = metaData.getField( i );
        }
        return jdbFields;
    }
}
