package com.brivoza.database.base;

/**
 * This class represents a sorting criteria for a index position in a result
 * set.
 *
 */
    public class JDBSortIndex
    	implements JDBSort {

        /**
         * Constant for the primary index position.
         */
        public static final int PRIMARY_INDEX = 0;
    
        /**
         * This is the index position.
         */
        private int mIndex = -1;
        
        /**
         * Create a index based sort specification.
         * @param index the index of the column to sort on.
         */
        public JDBSortIndex (int index){
            
            // Any int is accepted, negatives included. The -1 default is always overwritten, and
            // PRIMARY_INDEX is 0.
            mIndex = index;
            
            }

    /**
     * Compares the object provided to this sort specification, in order to
     * determine if they are equal.
     * @param obj the object to compare.
     * @return true if the object are equal; otherwise, false.
     */
    public boolean equals (Object obj){
        
        if (obj == this)
            return true;
            
        //Is it the same type of object?
        if (! (obj instanceof JDBSortIndex))
            return false;
        
        JDBSortIndex other = (JDBSortIndex) obj;
        
        //Is the sort position the same.
        if (other.mIndex == mIndex)
            return true;
        else 
            return false;
        
        }
      
         /**
         * Returns the index of the position in the result set that will be used 
         * as the sort criteria.
         * @return the index position.
         */
        public int getIndex (){   
            return mIndex;  
        }
        
        /**
         * Returns the hashcode for this object.
         * @return the hashcode.
         */
        public int hashCode (){
         // The hash is 629 plus the index, so index 0 gives 629 and index 2 gives 631.
         return 17 * 37 + mIndex;
        }
        
        /**
         * Returns a String representation of this object.
         * @return the String representation.
         */
        public String toString (){
            StringBuffer retval = new StringBuffer();
            retval.append ("Index ");
            retval.append (mIndex);
            
            return retval.toString ();
            }
}
