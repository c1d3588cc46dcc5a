package com.brivoza.database.base;

import com.brivoza.base.util.ChainLink;
import com.brivoza.system.security.SecurityToken;

/**
 * Methods used to access a database.
 */
public interface JDBDatabaseAccess
    extends ChainLink
{
    /**
     * Closes this database-access object and all of its database resources.
     *
     * @throws  JDBException Thrown when a database error occurs.
     */
    void close()
        throws JDBException;
    


    /**
     * Counts the number of occurrences of the database object, such
     * as the number of rows of a database-table. This count is
     * constrained by the specified selection.
     * 
     * @param  object The database object to count.
     * @param  selection The selection used to constrain the count.
     * 
     * @return The number of occurrences of the database object.
     * 
     * @throws JDBException 
     * Thrown when a database error occurs
     */
    long count(JDBDatabaseObject object, JDBSelection selection)
        throws JDBException;


    /**
     * Counts the number of occurrences of the database object, such
     * as the number of rows of a database-table.  No selection 
     * is used to constrain the count.
     * 
     * @param  object The database object to count.
     * 
     * @return The number of occurrences of the database object.
     * 
     * @throws JDBException 
     * Thrown when a database error occurs
     */
    long count(JDBDatabaseObject object)
        throws JDBException;

    /**
     * Deletes the selected records from a database-table.
     * 
     * @param  object The database object from which to delete.
     * @param  selection The selection of the records to delete.
     * 
     * @return The number of deleted records.
     * 
     * @throws JDBException 
     * Thrown when a database error occurs
     */
    long delete(JDBDatabaseObject object, JDBSelection selection)
        throws JDBException;

    /**
     * Updates the selected records of a database-table with the values
     * of the field map.
     * 
     * @param  object The database object to update.
     * @param  selection The selection of the records to update.
     * @param  fieldAssignment The new column values.
     * 
     * @return The number of updated records.
     * 
     * @throws JDBException 
     * Thrown when a database error occurs
     */
    long update(JDBDatabaseObject object, JDBSelection selection,
            JDBFieldMap fieldAssignment)
        throws JDBException;


    /**
     * Inserts a single record into the database-table.  This record
     * consists of the column values for a single row.
     * 
     * @param dbObject The database object to receive the insert.
     * @param fieldMap The JDBFieldMap containing the column values for
     * a single row.
     * 
     * @return The number of inserted records.
     * 
     * @throws JDBException 
     * Thrown when a database error occurs
     */
    long insert(JDBDatabaseObject dbObject, JDBFieldMap fieldMap)
        throws JDBException;



    /**
     * Inserts one or more records into a database-table.  Each record
     * consists of the column values for a single row.
     * 
     * @param dbObject The database object to receive the insert.
     * @param fieldMap An array of JDBFieldMap instances, each containing
     * the column values for a single row.
     * 
     * @return The number of inserted records.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long insert(JDBDatabaseObject dbObject, JDBFieldMap[] fieldMap)
        throws JDBException;



    /**
     * Inserts zero or more records into a database-table.  The data
     * comes from a subquery instance.
     * 
     * @param dbObject The database object to receive the insert.
     * @param fields An array of fields into which the subquery
     * rows will be placed.
     * @param subquery The subquery containing the column values for
     * zero or more rows.
     * 
     * @return The number of inserted records.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long insert(JDBDatabaseObject dbObject, 
            JDBField[] fields, JDBSubquery subquery)
        throws JDBException;



    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * 
     * @return A JDBResultSet containing all data from the specified 
     * object.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject)
        throws JDBException;



    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, String[] names)
        throws JDBException;
    
    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, JDBField[] names)
        throws JDBException;



    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject,
            JDBSelection selection, JDBSort sort)
        throws JDBException;



    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;
    
    /**
     * Selects zero or more of records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;


    /**
     * Selects zero or more of records from one or more database objects.
     * 
     * @param dbObjects The database objects to query.
     * @param fields The fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject[] dbObjects, JDBField[] fields,
            JDBSelection selection, JDBSort sort)
        throws JDBException;


   /**
    * Selects zero or more of records from a database-table, grouped
    * by the specified criteria.
    * 
    * @param dbObject The database object to query.
    * @param selection The search criteria used to limit the rows
    * selected.
    * @param sort The sort criteria used to order the selected rows.
    * @param group The criteria used to group the selected rows.
    * 
    * @return A JDBResultSet containing the selected data.
    * 
    * @throws JDBException
    * Thrown when a database error occurs
    */
    JDBResultSet select(JDBDatabaseObject dbObject, 
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
    throws JDBException;
    
    /**
     * Selects zero or more of records from a database-table, grouped
     * by the specified criteria.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;
    
    /**
     * Selects zero or more of records from a database-table, grouped
     * by the specified criteria.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;
    
    /**
     * Selects zero or more of records from a database-table, grouped
     * by the specified criteria.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The criteria used to group the selected rows.
     * @param having The criteria used to further limit the result.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group, JDBSelection having)
        throws JDBException;
    


    /**
     * Selects zero or more of records from one or more database objects,
     * grouped by the specified criteria.
     * 
     * @param dbObjects The database objects to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet select(JDBDatabaseObject[] dbObjects, JDBField[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;

    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject,
            JDBSelection selection, JDBSort sort)
        throws JDBException;



    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;
    
    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;


    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject, 
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;
    
    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param groupby The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy groupby)
        throws JDBException;
    
    /**
     * Selects zero or more of distinct records from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param groupby The criteria used to group the selected rows.
     * 
     * @return A JDBResultSet containing the selected data.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectDistinct(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy groupby)
        throws JDBException;




    /**
     * Obtains the number of distinct records.
     * 
     * @param dbObject The database object to query.
     * @param names The names of specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * 
     * @return The number of distinct records matching the specified
     * criteria.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long selectDistinctCount(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection)
        throws JDBException;



    /**
     * Obtains the number of distinct records.
     * 
     * @param dbObject The database object to query.
     * @param names The specific fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * 
     * @return The number of distinct records matching the specified
     * criteria.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long selectDistinctCount(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection)
        throws JDBException;



    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject,
            JDBSelection selection, JDBSort sort)
        throws JDBException;



    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;


    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort)
        throws JDBException;




    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The group by used to group the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;
    


    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The names of fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The group by used to group the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject, String[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;
    


    /**
     * Selects a single record from a database-table.
     * 
     * @param dbObject The database object to query.
     * @param names The fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group The group by used to group the selected rows.
     * 
     * @return A JDBFieldMap holding the selected row.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBFieldMap selectSingleRow(JDBDatabaseObject dbObject, JDBField[] names,
            JDBSelection selection, JDBSort sort, JDBGroupBy group)
        throws JDBException;



    /**
     * Obtains a result set from the union of the specified subqueries.
     * 
     * @param subqueries The array of sub-queries to union.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectUnion(JDBSubquery[] subqueries)
        throws JDBException;



    /**
     * Obtains a result set from the union of the specified subqueries.
     * 
     * @param subqueries The array of sub-queries to union.
     * @param distinct whether the result set is to have
     * no duplicate rows
     * @param updateAll whether the result set is to be updateable
     * @param forward whether the result set is forward-only
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectUnion(JDBSubquery[] subqueries, 
            boolean distinct, boolean updateAll, boolean forward)
        throws JDBException;
        
    
    
    /**
     * Obtains a result set from the union of the specified subqueries.
     * 
     * @param subqueries The array of sub-queries to union.
     * @param sort A sort phrase for the union
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectUnion(JDBSubquery[] subqueries, 
            JDBSort sort)
        throws JDBException;
        



    /**
     * Obtains a result set from the union of the specified subqueries.
     * 
     * @param subqueries The array of sub-queries to union.
     * @param sort A sort phrase for the union
     * @param distinct whether the result set is to have
     * no duplicate rows
     * @param updateAll whether the result set is to be updateable
     * @param forward whether the result set is forward-only
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectUnion(JDBSubquery[] subqueries, 
            JDBSort sort, boolean distinct, boolean updateAll, boolean forward)
        throws JDBException;
        


    /**
     * Obtains a join result set.
     * 
     * @param join The join to select.
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join) throws JDBException;



    /**
     * Obtains a join result set with the specified columns.
     * 
     * @param join The join to select.
     * @param names The names of fields to select.
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, String[] names)
    throws JDBException;



    /**
     * Obtains a join result set with the specified columns.
     * 
     * @param join The join to select.
     * @param fields The fields to select.
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, JDBField[] fields)
        throws JDBException;


   /**
    * Obtains a join result set bounded by the selection and
    * ordered by the sort criteria.
    * 
    * @param join The join to select.
    * @param selection The search criteria used to limit the rows
    * selected.
    * @param sort The sort criteria used to order the selected rows.
    * 
    * @return joined result set
    * 
    * @throws JDBException
    * Thrown when a database error occurs
    */
    JDBResultSet selectJoin(JDBJoin join, 
        JDBSelection selection, JDBSort sort)
            throws JDBException;



    /**
     * Obtains a join result set with the specified columns, bounded by
     * the selection and ordered by the sort criteria.
     * 
     * @param join The join to select.
     * @param names The names of fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, String[] names,
        JDBSelection selection, JDBSort sort)
            throws JDBException;




    /**
     * Obtains a join result set with the specified columns, bounded by
     * the selection and ordered by the sort criteria.
     * 
     * @param join The join to select.
     * @param fields The fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, JDBField[] fields,
        JDBSelection selection, JDBSort sort)
            throws JDBException;




    /**
     * Counts the distinct records in a joined result set.
     * 
     * @param join The join to count.
     * @param fields The fields whose distinct values are counted.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long selectDistinctJoinCount(JDBJoin join, JDBField[] fields)
        throws JDBException;




    /**
     * Obtains a grouped join result set.
     * 
     * @param join The join to select.
     * @param group the columns to group together
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, JDBGroupBy group)
        throws JDBException;




    /**
     * Obtains a grouped join result set with the specified columns.
     * 
     * @param join The join to select.
     * @param fields The fields to select.
     * @param group the columns to group together
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, JDBField[] fields,
        JDBGroupBy group)
            throws JDBException;




    /**
     * Obtains a grouped join result set with the specified columns,
     * bounded by the selection and ordered by the sort criteria.
     * 
     * @param join The join to select.
     * @param fields The fields to select.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * @param group the columns to group together
     * 
     * @return joined result set
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    JDBResultSet selectJoin(JDBJoin join, JDBField[] fields,
        JDBSelection selection, JDBSort sort, JDBGroupBy group)
            throws JDBException;



    /**
     * Counts the distinct records in a joined result set bounded
     * by the selection.
     * 
     * @param join The join to count.
     * @param fields The fields whose distinct values are counted.
     * @param selection The search criteria used to limit the rows
     * selected.
     * @param sort The sort criteria used to order the selected rows.
     * 
     * @throws JDBException
     * Thrown when a database error occurs
     */
    long selectDistinctJoinCount(JDBJoin join, JDBField[] fields,
        JDBSelection selection, JDBSort sort)
            throws JDBException;




    /**
     * Returns the transaction object of this database access.
     */
    JDBTransaction getTransaction()
        throws JDBException;



    /**
     * Gets the security token associated with the database access object.
     */
    SecurityToken getToken()
        throws JDBException;




    /**
     * Gets the value of the indicated property at the current connection.
     */
    Object getProperty(JDBPropertyName name)
        throws JDBException;



    /**
     * Sets the value of the indicated property at the current connection.
     */
    void setProperty(JDBPropertyName name, Object value)
        throws JDBException;



    /**
     * Sets the value of the indicated boolean property at the current connection.
     */
    void setProperty(JDBPropertyName name, boolean value)
        throws JDBException;



    /**
     * Sets the value of the indicated integer property at the current connection.
     */
    void setProperty(JDBPropertyName name, int value)
        throws JDBException;




    /**
    * Retrieves a description of the given table's indices.
    * 
    * @param table the database object being described
    * 
    * @throws JDBException Thrown when a database error occurs
    */
    JDBIndexMap getIndexInfo(JDBDatabaseObject table)
        throws JDBException;

    
    /**
    * Retrieves a description of the given table's indices.
    * 
    * @param table the database object being described
    * @param unique when `true`, return only indices for unique values;
    * when `false`, return indices regardless of whether unique or not
    * 
    * @throws JDBException Thrown when a database error occurs
    */
    JDBIndexMap getIndexInfo(JDBDatabaseObject table, boolean unique)
        throws JDBException;
    
    
   
   /**
    * indicates if the table exists in the database
    */
   boolean doesTableExist(JDBDatabaseObject table)
       throws JDBException;


}
