package com.brivoza.database.base;

/**
 * Represents a table or a text search index.  A BusinessView
 * contains the name and source of a database or text search object.
 * 
 * @see JDBSubquery
 * @see JDBBusinessViewSource
 */
public class JDBBusinessView
    implements JDBDatabaseObject
{
    /**
     * The name of this business-view.
     */
    private String mName;

    /**
     * The source of this business-view.
     */
    private JDBBusinessViewSource mSource;



    /**
     * Constructs a business-view with the specified name and a database source.
     * 
     * @throws NullPointerException if `name` is `null`
     */
    public JDBBusinessView(String name)
    {
        // Every name-only view gets the DATABASE source, so it never equals a TEXT_SEARCH view of
        // the same name.
        this(name, JDBBusinessViewSource.DATABASE);
    }



    /**
     * Constructs a business-view with the specified name and source.
     * The name is normalized to upper case.
     * 
     * @throws NullPointerException if `name` or `source` is `null`
     */
    public JDBBusinessView(String name, JDBBusinessViewSource source)
    {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (source == null) {
            throw new NullPointerException("source");
        }
        // Upper-casing here makes "abc" and "ABC" the same view for equals and hashCode, and
        // getName never returns the caller's casing.
        mName = name.toUpperCase();
        mSource = source;
    }



    /**
     * Returns `true` if this business-view is identical to (or lexically equivalent
     * to) the `obj` argument.  Otherwise it returns the value
     * `false`.
     * Equivalence is determined by checking that the names
     * and sources are equivalent.
     * 
     * @param obj  the business-view object against which to check
     * @return `true` if the business-views are equivalent; 
     *     otherwise `false`
     * 
     * @see #hashCode
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JDBBusinessView)) {
            return false;
        }

        JDBBusinessView t = (JDBBusinessView) obj;
        // Sources are compared by identity, which holds because each source exists once and
        // deserialized copies resolve back to it.
        return (mName.equals(t.mName) && mSource == t.mSource);
    }



    /**
     * Returns the name of this business-view.
     */
    public String getName()
    {
        return mName;
    }



    /**
     * Returns the source of this business-view.
     */
    public JDBBusinessViewSource getSource()
    {
        return mSource;
    }



    /**
     * Returns a hash-code value, suitable for use in hash tables.
     * @return a hash-code value
     *
     * @see #equals
     */
    public int hashCode()
    {
        int hash = 629;

        // Example: a name hashing to 5 gives 634, then 37 * 634 plus the source hash; swapping
        // name and source hashes changes the result.
        hash += mName.hashCode();
        hash = 37 * hash + mSource.hashCode();
        return hash;
    }



    /**
     * Returns the String representation of this business-view.
     */
    public String toString()
    {
        // Gives NAME.SOURCE, for example "F0101.DATABASE".
        StringBuffer buffer = new StringBuffer(mName);
        buffer.append('.');
        buffer.append(mSource);
        return buffer.toString();
    }

}
