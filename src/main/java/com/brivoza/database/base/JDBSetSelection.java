package com.brivoza.database.base;

import java.util.Arrays;

/**
 * This class represents the IN selection predicate.  When used in a query
 * this selection will result in a IN predicate.
 *
 */
public class JDBSetSelection implements JDBFieldSelection {

    /**
     * This is the field on which to perform the selection.
     */
    private JDBField mField;

    /**
     * These are the values to use for the selection.
     */
    private Object[] mValues;

    /**
     * Indicates whether the selection is negated (NOT IN).
     */
    private boolean mNegated = false; // default is positive selection    

    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param fieldName the String representation of the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSetSelection(String fieldName, int[] selectionValue)
        throws JDBException {
        // The field name is turned into a JDBField first, so a bad name fails with JDBException
        // before any value is checked.
        this(JDBField.newField(fieldName), selectionValue);        
    }
    
    /**
     * Same as the two-argument form, but a true negated flag renders the predicate as NOT IN.
     */
    public JDBSetSelection(String fieldName, int[] selectionValue, boolean negated)
        throws JDBException {
        this(JDBField.newField(fieldName), selectionValue, negated);        
    }    

    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param fieldName the String representation of the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSetSelection(String fieldName, double[] selectionValue)
        throws JDBException {
        // The field name is turned into a JDBField first, so a bad name fails with JDBException
        // before any value is checked.
        this(JDBField.newField(fieldName), selectionValue);        
    }
    
    /**
     * Same as the two-argument form, but a true negated flag renders the predicate as NOT IN.
     */
    public JDBSetSelection(String fieldName, double[] selectionValue, boolean negated)
        throws JDBException {
        this(JDBField.newField(fieldName), selectionValue, negated);        
    }    

    /**
     * Create a set selection predicate for the provided field and values.
     * @param fieldName the String representation of the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSetSelection(String fieldName, Object[] selectionValue)
        throws JDBException {
        // The field name is turned into a JDBField first, so a bad name fails with JDBException
        // before any value is checked.
        this(JDBField.newField(fieldName), selectionValue);
        
    }
    /**
     * Same as the two-argument form, but a true negated flag renders the predicate as NOT IN.
     */
    public JDBSetSelection(String fieldName, Object[] selectionValue, boolean negated)
        throws JDBException {
        this(JDBField.newField(fieldName), selectionValue, negated);
        
    }
    
    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, int[] selectionValue) {
        super();
        
        // The checks run in the order field, values, function usage, so a null field is reported
        // before a null array.
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        // A field built with a function is refused here, so every stored field is a plain column
        // reference.
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        // The ints are boxed into a new Integer array, so later changes to the caller's array do
        // not reach this selection. An empty array is accepted and gives an empty IN list.
        mValues = new Integer[selectionValue.length];
        for (int i=0; i <selectionValue.length; i++){
            mValues[i] = new Integer(selectionValue[i]);
        }
    }
   
    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @param negated indicates the negation of selection value
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, int[] selectionValue, boolean negated) {
        super();
        
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        mValues = new Integer[selectionValue.length];
        // The flag is set before the copy, but nothing in the loop reads it, so this order carries
        // no meaning.
        this.mNegated = negated;
        for (int i=0; i <selectionValue.length; i++){
            mValues[i] = new Integer(selectionValue[i]);
        }
    }
      
    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, double[] selectionValue) {
        super();
        
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        // The doubles are boxed into a new Double array, so the caller's array is not shared.
        // Because the values are Numbers, toString prints them without quotes.
        mValues = new Double[selectionValue.length];
        for (int i=0; i <selectionValue.length; i++){
            mValues[i] = new Double(selectionValue[i]);
        }
    }
   
    /**
     * Create a numeric set selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @param negated indicates the negation of selection value
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, double[] selectionValue, boolean negated) {
        super();
        
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        // The values are copied here as well, so only the negated flag differs from the
        // two-argument form.
        mValues = new Double[selectionValue.length];
        this.mNegated = negated;
        for (int i=0; i <selectionValue.length; i++){
            mValues[i] = new Double(selectionValue[i]);
        }
    }
      
    /**
     * Create a set selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, Object[] selectionValue) {
        super();
        
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        // The caller's array is stored as is, not copied. Changing its elements later changes
        // equals, hashCode and toString for this selection.
        mValues = selectionValue;
    }
   
    /**
     * Create a set selection predicate for the provided field and values.
     * <p>
     * @param field the field to use for the selection.
     * @param selectionValue the values to use for the selection predicate.
     * @param negated indicates the negation of selection value
     * @throws NullPointerException - Thrown if field or selectionValue is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBSetSelection(JDBField field, Object[] selectionValue, boolean negated) {
        super();
        
        if (field == null)
            throw new NullPointerException("field");
        if (selectionValue == null)
            throw new NullPointerException("values");
        if (field.isBadFunctionUsage())
        	throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBSetSelection");

        mField = field;

        // The array is kept by reference here too, unlike the int and double forms, which copy.
        mValues = selectionValue;
        this.mNegated = negated;
    }
           
    /**
     * Compares the object provided to this to determine if they are equal.
     * @param obj the object to compare.
     * @return true if the object are equal; otherwise, false.
     */
    public boolean equals (Object obj){
    
        //Is it the same object?
        if (obj == this)
            return true;
        
        //Is it the same type of object?
        if (! (obj instanceof JDBSetSelection))
            return false;
        
        // The constructors refuse a null field, so mField can be dereferenced without a check.
        JDBSetSelection other = (JDBSetSelection) obj;
        
        //Is the field's the same?
        if (! other.mField.equals(mField))
            return false;
        
        // Arrays.equals compares element by element and in order, so {1,2} and {2,1} are not
        // equal, and IN and NOT IN over the same values differ.
        return 	   Arrays.equals(other.mValues, mValues) &&
        		   (other.mNegated == this.mNegated);
        
        }
    
   /**
     * Returns the field that this selection predicate will be performed on.
     * @return the <code>JDBField</code> that is the field to perform the
     *         set selection on.
     */
    public JDBField getField(){
        // This returns the stored field itself, not a copy.
        return mField;
        }
    
    /**
     * Returns the values to use for the set selection.
     * @return the <code>Object[]</code> values to use for the set selection.
     */
    public Object[] getValues(){
        // This returns the internal array, so a change made through it alters this selection.
        return mValues;
        }
    
    /**
     * Returns the hashcode for this object.
     * @return the hashcode.
     */
    public int hashCode (){

        // This starts at 629 and uses the same inputs as equals: the field, the values in order,
        // and the negated flag.
        int hashcode = 17 * 37;
        hashcode = (hashcode + mField.hashCode());
        hashcode = 37 * hashcode + Arrays.hashCode(this.mValues);
        // A negated selection adds 0 and a positive one adds 1, so that for the same field and
        // values the two hashes usually differ by 1.
        if (this.mNegated)
        	hashcode = 37 * hashcode;
        else 
        	hashcode = 37 * hashcode + 1;
        
		return hashcode;
        }
    
    /**
     * True means the predicate renders as NOT IN.
     */
    public boolean isNegated (){
    	return mNegated;
    }
    
    /**
     * Returns a String representation of this object.
     * @return the String representation.
     */
    public String toString (){

        // The buffer is sized at 25 plus about 10 characters per value. It only presizes and grows
        // as needed, so 3 values start it at 55.
        StringBuffer retval = new StringBuffer(25 + (mValues.length * 10));
        retval.append(mField);
        if (this.mNegated)
        	retval.append(" NOT");
        retval.append (" IN (");

        for (int j=0; j < mValues.length; j++){
            if (j > 0)
                retval.append (", ");
            // Any value that is not a Number is put in single quotes, strings and null included. A
            // quote inside a value is not escaped. For example {"A", 5} gives IN ('A', 5).
            boolean isWrapping = ! (mValues[j] instanceof Number);
            if (isWrapping)
                retval.append('\'');
            retval.append(mValues[j]);
            if (isWrapping)
                retval.append('\'');
        }
        
        // An empty value array still gives a closed list, "IN ()".
        retval.append(')');
        return retval.toString();
        }
}
