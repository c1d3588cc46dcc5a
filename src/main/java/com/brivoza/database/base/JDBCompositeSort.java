package com.brivoza.database.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A sort clause that is composed of multiple sort clauses.
 * 
 * @see JDBSort
 */
public class JDBCompositeSort
    implements JDBSort
{
    /**
     * A list of sorts in this composite sort.
     */
    private List mSorts = new LinkedList();



    /**
     * Constructs a composite sort without any sorts; use
     * the addSort() method to add sorts.
     */
    public JDBCompositeSort()
    {
    }



    /**
     * Constructs a composite sort with the specified sort.
     * 
     * @throws NullPointerException if `firstSort` is `null`
     */
    public JDBCompositeSort(JDBSort firstSort)
    {
        if (firstSort == null) {
            throw new NullPointerException("firstSort");
        }
        // Null is only rejected here; the array constructor and addSort accept null entries.
        mSorts.add(firstSort);
    }




    /**
     * Constructs a composite sort from the specified array of sorts.
     * 
     * @throws NullPointerException if `sorts` is `null`
     */
    public JDBCompositeSort(JDBSort[] sorts)
    {
        if (sorts == null) {
            throw new NullPointerException("sorts");
        }
        for (int i = 0; i < sorts.length; i++) {
            // A null element is kept, and toString later fails on it.
            mSorts.add(sorts[i]);
        }
    }




    /**
     * Adds the specified sort to this composite sort.
     */
    public void addSort(JDBSort sort)
    {
        // Null is not checked, so a null sort fails only later when the sorts are written out.
        mSorts.add(sort);
    }



    /**
     * Tests this sort (and any nested sorts) to determine if this 
     * sort contains the specified sort.
     * 
     * @param sort  the sort object to locate in this composite sort
     * @return `true` if this sort 
     * contains the sort; otherwise `false`
     */
    public boolean contains(JDBSort sort)
    {
        // Direct match first, then nested composites depth first; a cycle of composites would
        // never end.
        if (mSorts.contains(sort)) {
            return true;
        }
        for (Iterator iter = mSorts.iterator();
            iter.hasNext();
        ) {
            JDBSort nested = (JDBSort) iter.next();
            if (nested instanceof JDBCompositeSort) {
                if (((JDBCompositeSort) nested).contains(sort)) {
                    return true;
                } 
            }
        }
        return false;
    }



    /**
     * Returns `true` if this sort is equivalent to the
     * `obj` argument.  
     * Otherwise it returns `false`.
     * Equivalence is determined by checking that the 
     * constituent compositeSort elements are equivalent.
     * 
     * @param obj  the sort object against which to check
     * @return `true` if the sorts are equivalent; 
     *     otherwise `false`
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JDBCompositeSort)) {
            return false;
        }

        JDBCompositeSort u = (JDBCompositeSort) obj;
        // Equal only with the same sorts in the same order, since order sets the row ordering.
        return (mSorts.equals(u.mSorts));
    }



    /**
     * Returns a hash-code value, suitable for use in hash-tables.
     * @return a hash-code value
     *
     * @see #equals
     */
    public int hashCode()
    {
        int hash = 629;

        // Tracks the list contents, so a composite sort must not be changed while used as a hash
        // key.
        hash += mSorts.hashCode();
        return hash;
    }




    /**
     * Obtains an iterator over the sorts.
     */
    public Iterator sorts()
    {
        return mSorts.iterator();
    }



    /**
     * Returns the String representation of this sort.
     */
    public String toString()
    {
        int count = mSorts.size();
        StringBuffer buf = new StringBuffer(30 * count);

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(',');
            }
            // A null entry throws a NullPointerException here.
            buf.append(((JDBSort) mSorts.get(i)).toString());
        }
        return buf.toString();
    }

}
