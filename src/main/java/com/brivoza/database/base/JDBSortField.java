package com.brivoza.database.base;

/**
 * This class represents a sorting criteria.
 * <p>
 * This will result in an <code>ORDER BY</code> statement on the relational database,
 * specifying that the resultset produced should be sorted based on the field
 * provided.  The order can be ascending or descending.
 */
public class JDBSortField
    implements JDBSort {

    /**
     * This is the field to perform the sorting on.
     */
    private JDBField mField = null;

    /**
     * This is the sort direction.
     */
    private JDBSortDirection mDirection = JDBSortDirection.ASCENDING; // Default

    /**
     * Create a sort field for the provided field name.
     * <P>
     * Sort is performed in ascending sequence.
     * @param fieldName the name of the field to sort on.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSortField (String fieldName)
        throws JDBException {
        // The field name is turned into a JDBField first, so a bad name fails with JDBException,
        // and the sort is ascending.
        this (JDBField.newField(fieldName));        
    }

    /**
     * Create a sort field for the provided field name
     * @param fieldName the name of the field to sort on.
     * @param direction the direction to sort the resultset rows in.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSortField (String fieldName, JDBSortDirection direction)
        throws JDBException {
        this (JDBField.newField(fieldName), direction);        
    }
    
    /**
     * Create a sort field for the provided field.
     * <P>
     * Sort is performed in ascending sequence.
     * @param field the field to sort on.
     * @throws NullPointerException - Thrown if the field is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField     
     */
    public JDBSortField (JDBField field){
        super ();

        // A null field is reported before a function-based field is refused.
        if (field == null)
            throw new NullPointerException("field");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSortField");

        mField = field;
    }
    /**
     * Create a sort field for the provided field.
     * @param field the field to sort on.
     * @param direction the direction to sort the resultset rows in.
     * @throws NullPointerException - Thrown if the field or direction is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField     
     */
    public JDBSortField (JDBField field, JDBSortDirection direction) {
        super ();

        if (field == null)
            throw new NullPointerException("field");
        // A null direction is refused rather than falling back to ascending, so mDirection is
        // never null.
        if (direction == null)
            throw new NullPointerException("direction");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSortField");

       mField = field;
       mDirection = direction;
    }

    /**
     * Compares the object provided to this sort specification, in order to
     * determine if they are equal.
     * @param obj the object to compare.
     * @return true if the object are equal; otherwise, false.
     */
    public boolean equals (Object obj){

        //Is it the same object?
        if (obj == this)
            return true;
        
        //Is it the same type of object?
        if (! (obj instanceof JDBSortField))
            return false;
        
        JDBSortField other = (JDBSortField) obj;
        
        //Are the field and direction the same?
        if (other.mField.equals(mField) && (other.mDirection == mDirection))
            return true;
        else 
            return false;
        
        }
    
    /**
     * Returns the direction that the result rows should be sorted in.
     * @return the sort direction.
     */
    public JDBSortDirection getDirection (){
        return mDirection;
        }
    
    /**
     * Returns the field that will be used for the sorting.
     * @return the sort field.
     */
    public JDBField getField(){
        return mField;
        }
    
    /**
     * Returns the hashcode for this object.
     * @return the hashcode.
     */
    public int hashCode(){
        
        // The hash is 37 * (37 * 17 + field hash) + direction hash, combining the same two parts
        // that equals compares.
        int hashcode = 17;
        hashcode = 37 * hashcode + this.mField.hashCode();
        // JDBSortDirection does not override hashCode, so this is the hash of the shared constant,
        // which is fixed for the run.
        hashcode = 37 * hashcode + this.mDirection.hashCode();
            
    return hashcode;
    }

    /**
     * Returns a String representation of this object.
     * @return the String representation.
     */
    public String toString (){
        // The buffer is only presized. The text looks like "<field> Ascending" or "<field>
        // Descending".
        StringBuffer retval = new StringBuffer(25);
        
        retval.append(mField);
        retval.append(' ');
        retval.append(mDirection);
        return retval.toString ();
        }
}
