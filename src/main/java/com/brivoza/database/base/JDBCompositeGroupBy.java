package com.brivoza.database.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A group by clause that is composed of multiple group-by clauses.
 * 
 * @see JDBGroupBy
 */
public class JDBCompositeGroupBy
    implements JDBGroupBy
{
    /**
     * A list of group-bys in this composite group-by.
     */
    private List mGroupBys = new LinkedList();



    /**
     * Constructs a composite group-by without any group-bys; use
     * the addGroupBy() method to add group-bys.
     */
    public JDBCompositeGroupBy()
    {
    }



    /**
     * Constructs a composite group-by with the specified group-by.
     * 
     * @throws NullPointerException if `firstGroupBy` is `null`
     */
    public JDBCompositeGroupBy(JDBGroupBy firstGroupBy)
    {
        if (firstGroupBy == null) {
            throw new NullPointerException("firstGroupBy");
        }
        // Only this path and the array and add paths reject null, so the list never holds a null
        // group-by.
        mGroupBys.add(firstGroupBy);
    }



    /**
     * Constructs a composite groupBy from the specified array of group-bys.
     * 
     * @throws NullPointerException if `groupBys` or any of the elements 
     * in `groupBys` is `null`
     */
    public JDBCompositeGroupBy(JDBGroupBy[] groupBys)
    {
        if (groupBys == null) {
            throw new NullPointerException("groupBys");
        }
        for (int i = 0; i < groupBys.length; i++) {
            if (groupBys[i] == null) {
                // Group-bys added before the null element stay in the list, but the half-built
                // object is discarded by the throw.
                throw new NullPointerException("groupBy");
            }
            mGroupBys.add(groupBys[i]);
        }
    }



    /**
     * Adds the specified group-by to this composite group-by.
     * 
     * @throws NullPointerException if `groupBy` is `null`
     */
    public void addGroupBy(JDBGroupBy groupBy)
    {
        if (groupBy == null) {
            throw new NullPointerException("groupBy");
        }
        mGroupBys.add(groupBy);
    }



    /**
     * Tests this group-by (and any nested group-bys) to determine if this 
     * group-by contains the specified group-by.
     * 
     * @param groupBy  the group-by object to locate in this composite group-by
     * @return `true` if this group-by 
     * contains the group-by; otherwise `false`
     */
    public boolean contains(JDBGroupBy groupBy)
    {
        // Looks at direct members first, then searches nested composites depth first; a composite
        // that contains itself would recurse without end.
        if (mGroupBys.contains(groupBy)) {
            return true;
        }
        for (Iterator iter = mGroupBys.iterator();
            iter.hasNext();
        ) {
            JDBGroupBy nested = (JDBGroupBy) iter.next();
            // Only composite members are searched further; plain group-bys were already checked by
            // the direct contains above.
            if (nested instanceof JDBCompositeGroupBy) {
                if (((JDBCompositeGroupBy) nested).contains(groupBy)) {
                    return true;
                } 
            }
        }
        return false;
    }



    /**
     * Returns `true` if this group-by is equivalent to the
     * `obj` argument.  
     * Otherwise it returns `false`.
     * Equivalence is determined by checking that the 
     * constituent compositeGroupBy elements are equivalent.
     * 
     * @param obj  the group-by object against which to check
     * @return `true` if the group-bys are equivalent; 
     *     otherwise `false`
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JDBCompositeGroupBy)) {
            return false;
        }

        JDBCompositeGroupBy u = (JDBCompositeGroupBy) obj;
        // Order matters: the same group-bys in a different order are not equal, matching the order
        // they are written out.
        return (mGroupBys.equals(u.mGroupBys));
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

        // Follows the list hash, so it changes when group-bys are added; do not change a composite
        // while it is a hash key.
        hash += mGroupBys.hashCode();
        return hash;
    }



    /**
     * Obtains an iterator over the group-bys.
     */
    public Iterator groupBys()
    {
        return mGroupBys.iterator();
    }



    /**
     * Returns the String representation of this group-by.
     */
    public String toString()
    {
        int count = mGroupBys.size();
        // Capacity is only a guess of 30 characters for each entry; an empty composite gives an
        // empty string.
        StringBuffer buf = new StringBuffer(30 * count);

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(',');
            }
            // Indexed get on a linked list walks from the head each time, so the output grows
            // quadratically with the count.
            buf.append(((JDBGroupBy) mGroupBys.get(i)).toString());
        }
        return buf.toString();
    }

}
