package com.brivoza.database.base;

/**
 * A subquery expression that tests for the existence (or nonexistence) of
 * any rows in the subquery.
 */
public class JDBExistsSubquery
    implements JDBSubquerySelection
{
    /**
     * The subquery for this selection.
     */
    private JDBSubquery mSubquery;

    /**
     * The String representation of this subquery selection.
     */
    private String mAsString = null;

    /**
     * `true` if the test is negated.
     */
    private boolean mNegated = false;



    /**
     * Constructs a JDBExistsSubquery for the specified subquery,
     * not negated.
     * 
     * @throws NullPointerException if `subquery` is `null`
     */
    public JDBExistsSubquery(JDBSubquery subquery)
    {
        if (subquery == null) {
            throw new NullPointerException("subquery");
        }
        mSubquery = subquery;
    }



    /**
     * Constructs a JDBExistsSubquery for the specified subquery,
     * with the specified negation.
     * 
     * @throws NullPointerException if `subquery` is `null`
     */
    public JDBExistsSubquery(JDBSubquery subquery, boolean negated)
    {
        if (subquery == null) {
            throw new NullPointerException("subquery");
        }
        mSubquery = subquery;
        mNegated = negated;
    }



    /**
     * Returns `true` if this select is equivalent to the
     * `obj` argument.  
     * Otherwise it returns `false`.
     * Equivalence is determined by checking that the 
     * constituent subquery objects and negation state are equivalent.
     * 
     * @param obj  the select object against which to check
     * @return `true` if the selects are equivalent; 
     *     otherwise `false`
     * 
     * @see #hashCode
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JDBExistsSubquery)) {
            return false;
        }

        JDBExistsSubquery s = (JDBExistsSubquery) obj;
        // Compares negation and subquery, so EXISTS and NOT EXISTS of the same subquery are never
        // equal.
        return (s.mSubquery.equals(mSubquery)
            && s.mNegated == mNegated);
    }



    /**
     * Returns the subquery of this subquery selection.
     */
    public JDBSubquery getSubquery()
    {
        return mSubquery;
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

        hash += mSubquery.hashCode();
        // Negation changes the hash through the extra 1, so EXISTS and NOT EXISTS of one subquery
        // hash apart.
        if (mNegated) {
            hash *= 37;
        } else {
            hash = (hash * 37) + 1;
        }
        return hash;
    }



    /**
     * Returns `true` if this selection is negated.
     */
    public boolean isNegated()
    {
        return mNegated;
    }

    /**
     * Returns the String representation of this subquery selection.
     */
    public String toString()
    {
        // The text is built once and cached, so later changes inside the subquery do not show in
        // it.
        if (mAsString == null) {
            StringBuffer buf = new StringBuffer(100);

            if (mNegated) {
                // The text starts with a space, for example " NOT EXISTS (...)", so it can follow
                // other text directly.
                buf.append(" NOT");
            }
            buf.append(" EXISTS (");
            buf.append(mSubquery);
            buf.append(')');
            mAsString = buf.toString();
        }
        return mAsString;
    }
}
