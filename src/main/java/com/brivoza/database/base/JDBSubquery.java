package com.brivoza.database.base;

import java.util.Arrays;

/**
 * An instance of this class represents a standalone SQL query.
 *
 */
public class JDBSubquery {

    /**
     * This is the string representation of the SQL statement.
     */    
    private String mAsString = null;
    /**
     * This is the JDBDatabaseObject to use as the result rows source.
     */
    private JDBDatabaseObject mDatabaseObject;

    /**
     * Null means the projection is "*". When this is set, each field without a database object is
     * given this query's database object.
     */
    private JDBField[] mFields;

    /**
     * This is the selection criteria for the query.
     */
    private JDBSelection mSelection;
    
    /**
     * The HAVING criteria. Only the five-argument database-object constructor sets it, and it is
     * rendered after GROUP BY.
     */
    private JDBSelection mHavingSelection;    
    
    /**
     * This is the join specification for the query.
     */
    private JDBJoin mJoin;
    
    private JDBGroupBy mGroupBy;
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in a special
     * SQL query that has a projection of all the fields in the database object.
     * This is similar to the following SQL pattern:
     * <p><code>
     * 'SELECT * FROM t'</code>
     * @param databaseObject the database object to use as the result source.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */
    public JDBSubquery(JDBDatabaseObject databaseObject){
        super ();
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        // Only the database object is set, so the query selects all columns with no WHERE clause.
        mDatabaseObject = databaseObject;
        }

    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to use as the result source.
     * @param fields the array of fields to include in the projection.
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if databaseObject is null
     */
    public JDBSubquery (JDBDatabaseObject databaseObject, String[] fields)
        throws JDBException {
        
        super ();
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        // The database object must be assigned before the fields are created, because
        // checkandSetDatabaseObject copies it into them.
        mDatabaseObject = databaseObject;
        // A null name array keeps the "*" projection and skips the database-object fill-in.
        if (fields == null)
            mFields = null;
            
        else {
            mFields = JDBField.newArray(fields);
            checkandSetDatabaseObject();        
            }
        }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to use as the result source.
     * @param fields the array of fields to include in the projection.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */
    public JDBSubquery (JDBDatabaseObject databaseObject, JDBField[] fields){
        super ();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        // The caller's array is kept as is, and checkandSetDatabaseObject changes the JDBField
        // objects in it, so those fields carry this query's database object afterwards.
        mFields = fields;
        checkandSetDatabaseObject();
            
        }
        
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection of all the fields in the database object.
     * @param databaseObject the database object to defined the result rows.
     * @param selection the selection criteria for the query.
     * @throws NullPointerException  - Thrown if databaseObject is null
     */
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBSelection selection) {
        super ();

        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        // The selection may be null, which means there is no WHERE clause.
        mSelection = selection;
        }

    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */
    public JDBSubquery(JDBDatabaseObject databaseObject, String[] fields,
        JDBSelection selection)
        throws JDBException {
        super ();

        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        // The database object is set before the fields for the same reason as in the other
        // constructors: the fill-in reads it.
        if (fields == null)
            mFields = null;
        else {
            mFields = JDBField.newArray(fields);
            checkandSetDatabaseObject();
            }
        mSelection = selection;
        }

    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.
     * @throws NullPointerException  - Thrown if databaseObject is null
     */
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBField[] fields,
        JDBSelection selection) {
        super ();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        mFields = fields;
        mSelection = selection;
        // Here the fill-in runs last, which is fine because mDatabaseObject is already set. It
        // must never move above the database object assignment.
        checkandSetDatabaseObject();
        }
     
    
    /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.
     * @param join join specification
     * @throws NullPointerException  - Thrown if join is null     
     */
    public JDBSubquery(JDBJoin join)  {
        super ();
        if (join == null)
            throw new NullPointerException("join");
        // Join-based queries leave mDatabaseObject null.
        mJoin = join;
        }
        
        /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that will have a projection of only the fields provided.
     * @param join the join specification
     * @param fields the array of fields to include in the projection.     
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if join is null     
     */
    public JDBSubquery(JDBJoin join, String[] fields)
        throws JDBException {
        super ();
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        if (fields == null)
            mFields = null;
        else {
            mFields = JDBField.newArray(fields);
            // In the join constructors mDatabaseObject is null when the fill-in runs, so fields
            // without a database object are given null.
            checkandSetDatabaseObject();
            }
            
        }   
       
       /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that will have a projection of only the fields provided.
     * @param join join specification
     * @param fields the array of fields to include in the projection.
     * @throws NullPointerException  - Thrown if join is null
     */
    public JDBSubquery(JDBJoin join, JDBField[] fields){
        super ();            
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        mFields = fields;
        // The fields are stored by reference and then passed through the same fill-in, with a null
        // database object.
        checkandSetDatabaseObject();
            
        }           
              
    /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.
     * @param join join specification
     * @param selection selection criteria for the query.
     * @throws NullPointerException  - Thrown if join is null     
     */
    public JDBSubquery(JDBJoin join,
        JDBSelection selection){
        super ();
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        mSelection = selection;
        }
          
    /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that will have a projection of only the fields provided.
     * @param join join specification
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if join is null     
     */
    public JDBSubquery(JDBJoin join, String[] fields,
        JDBSelection selection)
        throws JDBException {
        super ();
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        if (fields == null)
            mFields = null;
        else {
            mFields = JDBField.newArray(fields);
            checkandSetDatabaseObject();
            }    
        mSelection = selection;
        }
        
     /**
     * Creates an instance of the class that will perform a query on the
     * the <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that will have a projection of only the fields provided.
     * @param join join specification
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.     
     * @throws NullPointerException  - Thrown if join is null     
     */
    public JDBSubquery(JDBJoin join, JDBField[] fields,
        JDBSelection selection) {
        
        super ();            
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        mFields = fields;
        mSelection = selection;
        checkandSetDatabaseObject();
            
        }             
        
     /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection of all the fields in the database object.
     * @param databaseObject the database object to defined the result rows.
     * @param groupBy the GROUP BY constraint to append to the query.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBGroupBy groupBy) {
        super();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        // The group-by may be null, which means there is no GROUP BY clause.
        mGroupBy = groupBy;
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */   
    public JDBSubquery(JDBDatabaseObject databaseObject, String[] fields,
        JDBGroupBy groupBy)
        throws JDBException {
        super();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        if (fields == null)
            mFields = null;
        else  {
            mFields = JDBField.newArray(fields);
            checkandSetDatabaseObject();
            }
        mGroupBy = groupBy;
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */       
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBField[] fields,
        JDBGroupBy groupBy) {
        super();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        mFields = fields;
        mGroupBy = groupBy;
        // The fill-in runs after all fields are assigned. Only the field array and mDatabaseObject
        // matter to it.
        checkandSetDatabaseObject();        
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection of all the fields in the database object.
     * @param databaseObject the database object to defined the result rows.
     * @param selection the selection criteria for the query.
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBSelection selection,
        JDBGroupBy groupBy) {
        super ();

        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        mSelection = selection;
        mGroupBy = groupBy;
        }    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.          
     * @param groupBy the GROUP BY constraint to append to the query.          
     * @throws JDBException - Thrown if field creation fails.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */   
    public JDBSubquery(JDBDatabaseObject databaseObject, String[] fields,
        JDBSelection selection, JDBGroupBy groupBy)
        throws JDBException {
        super();
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        if (fields == null)
            mFields = null;
        else  {
            mFields = JDBField.newArray(fields);
            checkandSetDatabaseObject();
            }
        mSelection = selection;
        mGroupBy = groupBy;
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.          
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */       
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBField[] fields,
        JDBSelection selection, JDBGroupBy groupBy) {
        super();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        mFields = fields;
        mSelection = selection;
        mGroupBy = groupBy; 
        checkandSetDatabaseObject();
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * database object provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param databaseObject the database object to defined the result rows.
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.          
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @param havingSelection the HAVING selection criteria for the query.
     * @throws NullPointerException  - Thrown if databaseObject is null     
     */       
    public JDBSubquery(JDBDatabaseObject databaseObject, JDBField[] fields,
        JDBSelection selection, JDBGroupBy groupBy, JDBSelection havingSelection) {
        super();
        
        if (databaseObject == null)
            throw new NullPointerException("databaseObject");
        mDatabaseObject = databaseObject;
        mFields = fields;
        mSelection = selection;
        mGroupBy = groupBy; 
        // HAVING is set only in this constructor. Every other constructor leaves it null.
        mHavingSelection = havingSelection;
        checkandSetDatabaseObject();
        
    }
   
    /**
     * Creates an instance of the class that will perform a query on the
     * <code>JDBJoin</code> provided.
     * @param join the join specification
     * @param groupBy the GROUP BY constraint to append to the query.            
     * @throws NullPointerException  - Thrown if join is null
     */
    public JDBSubquery(JDBJoin join, JDBGroupBy groupBy){
        super();
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        mGroupBy = groupBy;
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param join the join specification     
     * @param fields the array of fields to include in the projection.
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if join is null          
     */   
    public JDBSubquery(JDBJoin join, JDBField[] fields, JDBGroupBy groupBy) {
        super();
        
        if (join == null)
            throw new NullPointerException("join");        
        mJoin = join;
        mFields = fields;
        mGroupBy = groupBy;
        checkandSetDatabaseObject();
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * <code>JDBJoin</code> provided.
     * @param join the join specification     
     * @param selection selection criteria for the query.          
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if join is null          
     */   
    public JDBSubquery(JDBJoin join, JDBSelection selection, JDBGroupBy groupBy) {
        super();
        
        if (join == null)
            throw new NullPointerException("join");
        mJoin = join;
        mSelection = selection;
        mGroupBy = groupBy;
    }
    
    /**
     * Creates an instance of the class that will perform a query on the
     * <code>JDBJoin</code> provided.   This constructor will result in an SQL 
     * query that has a projection on the fields provided.
     * @param join the join specification     
     * @param fields the array of fields to include in the projection.
     * @param selection selection criteria for the query.          
     * @param groupBy the GROUP BY constraint to append to the query.     
     * @throws NullPointerException  - Thrown if join is null               
     */
    public JDBSubquery(JDBJoin join, JDBField[] fields, JDBSelection selection, JDBGroupBy groupBy) {
        super();
        if (join == null)
            throw new NullPointerException("join");           
        mJoin = join;
        mFields = fields;
        mSelection = selection;
        mGroupBy = groupBy;
       
        checkandSetDatabaseObject();
    }     
    
    
    /**
     * Compares the object provided to this subquery, in order to
     * determine if they are equal.
     * @param obj the object to compare.
     * @return true if the object are equal; otherwise, false.
     */
    public boolean equals (Object obj){
        
        //Is it the same object?
        if (obj == this)
            return true;
        
        //Is it the same type of object?
        if (! (obj instanceof JDBSubquery))
            return false;
        
        // Every part is compared, with null equal only to null. The fields array is compared
        // element by element, in order.
        JDBSubquery other = (JDBSubquery) obj;
                      
        if (! nullSensitiveCompare (other.mDatabaseObject, this.mDatabaseObject))
            return false;
            
        if (! nullSensitiveCompare (other.mSelection, this.mSelection))
            return false;           
    
        // Arrays.equals treats two null arrays as equal, so two "*" projections match.
        if (! Arrays.equals(other.mFields, this.mFields))
            return false; 
        
        if (! nullSensitiveCompare (other.mGroupBy, this.mGroupBy))
            return false;

        if (! nullSensitiveCompare (other.mHavingSelection, this.mHavingSelection))
            return false;

        return nullSensitiveCompare(other.mJoin, this.mJoin);       
        
        }
    
    /**
     * Returns the database object that include the records in the result set.
     * @return the <code>JDBDatabaseObject</code> used as the source of result rows.
     */
    public JDBDatabaseObject getDatabaseObject(){
        return mDatabaseObject;
    }
        
    /**
     * Returns an array of JDBField objects that are used to define the fields
     * in the projection of the query.
     * @return an array of JDBField objects that are used as the projection, or
     *         null if all fields should be included.
     */
    public JDBField[] getFields(){
        return mFields;
        }
    
    /**
     * Returns the JDBJoin used for this query.
     * @return the <code>JDBJoin</code> specification, or <code>null</code> if 
     * no specification is provided.
     */
    public JDBJoin getJoin(){
        return mJoin;
        }
    
    /**
     * Returns the selection criteria that are used to specify the result rows
     * to include in the result set.
     * @return the selection criteria.
     */
    public JDBSelection getSelection(){
        return mSelection;
        }
    
    /**
     * Returns the HAVING selection criteria that are used to specify the result entries
     * to include in the query result.
     * @return the HAVING selection criteria.
     */    
    public JDBSelection getHavingSelection() {
    	return mHavingSelection;
    }
    
    /**
     * Returns the GROUP BY constraint of the query.
     * @return the GROUP BY constraint.
     */    
    public JDBGroupBy getGroupBy(){
      	return mGroupBy;
    }
    
    /**
     * Returns the hashcode for this object.
     * @return the hashcode.
     */
    public int hashCode(){
                
        // Null parts are skipped rather than hashed as 0. The parts are mixed in the order
        // database object, join, fields, selection, group by, having.
        int hashcode = 17 * 37;	
                           
        // The database object is added without a multiplier, giving 629 plus its hash.
        if (mDatabaseObject != null)
        	hashcode = hashcode + mDatabaseObject.hashCode();
        
        if (mJoin != null)
            hashcode = 37 * hashcode + mJoin.hashCode();
             
        if (mFields != null) {
            // The fields are folded in order, so the same fields in a different order usually hash
            // differently, which agrees with equals.
            for (int j = 0; j < mFields.length; j++)
                hashcode = 37*hashcode + mFields[j].hashCode();
            }
        if (mSelection != null)
            hashcode = 37 * hashcode + mSelection.hashCode();
        
        if (mGroupBy != null)
            hashcode = 37 * hashcode + mGroupBy.hashCode();  
          
        if (mHavingSelection != null)
        	hashcode = 37 * hashcode + mHavingSelection.hashCode();        
            
        return hashcode;
        }
    
    /**
     * Compares the two objects provide to determine if they are equal to one
     * another.   Null values are considered to be viable values for comparison.
     * Null values are considered to be equal to one another.
     * @param obj1 object to compare
     * @param obj2 object to compare.
     * @return true if the object are equal or null, false otherwise.
     */
    private boolean nullSensitiveCompare (Object obj1, Object obj2){
        // Two nulls count as equal. A null and a non-null never do, and otherwise the first
        // object's equals decides.
        if (obj1 == null)
            return (obj2 == null);
        else if (obj2 == null)
            return false;
        else 
            return obj1.equals(obj2);
        }
    
    /**
     * Returns the SQL text of this subquery.
     * @return the SQL SELECT statement as a String.
     */
    public String toString() {

        // The text is built once and cached. Later changes to the parts, such as the fields, do
        // not show in it.
        if (mAsString == null) {

            StringBuffer retval = new StringBuffer(100);
            retval.append(
                "SELECT ");

            //Include the projection.
            if (mFields == null)
                retval.append('*');
            else {
                // Projected fields are joined with a comma and no space.
                for (int j=0; j<mFields.length; j++){
                    if (j > 0)
                        retval.append (',');
                    retval.append(mFields[j]);
                    }
                }

            //Specify the database object.
            retval.append (" FROM ");
            // The database object, or the join when there is none, is written with its own toString.
            if (mDatabaseObject != null)
                retval.append (mDatabaseObject);
            else
                retval.append (mJoin);

            //Include the selection criteria.
            if (mSelection != null)
                retval
                    .append (" WHERE ")
                    .append(mSelection);


            //Include the group by clause.
            if (mGroupBy != null)
                retval
                    .append (" GROUP BY ")
                    .append(mGroupBy);
              
            // HAVING follows GROUP BY and is written even when there is no group-by.
            if (mHavingSelection != null){
            	retval.append (" HAVING ")
            		.append (mHavingSelection);
            }
            //Convert the SQL SelectStatement to a string and return it.
            return mAsString = retval.toString ();
        }
        return mAsString;
    }
    
    /**
     * This method is used to set Database Object to JDBField
     * when Database Object is not specified in JDBField.
     */    
    private void checkandSetDatabaseObject(){
        
         // Null fields mean "*", so there is nothing to fill in.
         if (mFields == null)
             return;
     
         for(int i = 0; i < this.mFields.length; i++){
            
             // Only fields without a database object are changed. A field that already names one
             // keeps it.
             if(mFields[i].getDatabaseObject() == null)
                mFields[i].setDatabaseObject(mDatabaseObject);
             }
    }
}
