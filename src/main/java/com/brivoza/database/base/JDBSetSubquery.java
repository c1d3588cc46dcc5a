package com.brivoza.database.base;

/**
 * This is an IN or NOT IN predicate whose values come from a JDBSubquery rather than from a fixed
 * list.
 */
public class JDBSetSubquery
        implements JDBSubquerySelection {

    /**
     * This caches the text from toString. It is built on first use and never rebuilt, so it
     * reflects the field and subquery text at that moment.
     */
    private String mAsString = null;

    /**
     * This is the field on which to perform the selection.
     */
    private JDBField mField;

    /**
     * This is the subquery providing the values for the selection.
     */
    private JDBSubquery mSubquery;

    /**
     * Indicates whether the selection is negated (NOT IN).
     */
    private boolean mNegated = false; // default is positive selection    

    /**
     * Create a set selection predicate for the provided field and subquery.
     * @param fieldName the field to use for the selection.
     * @param subquery the subquery to use for the selection predicate.
     * @throws JDBException - Thrown if field creation fails.
     */
    public JDBSetSubquery(String fieldName, JDBSubquery subquery)
            throws JDBException {
        // The field name is turned into a JDBField first, so a bad name fails with JDBException
        // before the subquery is checked.
        this(JDBField.newField(fieldName), subquery);
    }

    /**
     * Same as the two-argument form, but a true negated flag renders the predicate as NOT IN.
     */
    public JDBSetSubquery(String fieldName, JDBSubquery subquery, boolean negated)
            throws JDBException {
        this(JDBField.newField(fieldName), subquery, negated);
    }

    /**
     * Create a set selection predicate for the provided field and subquery.
     * @param field the field to use for the selection.
     * @param subquery the subquery to use for the selection predicate.
     * @throws NullPointerException - Thrown if field or subquery is null
     */
    public JDBSetSubquery(JDBField field, JDBSubquery subquery) {
        super();

        // Unlike JDBSetSelection, a field built with a function is not refused here.
        if (field == null) {
            throw new NullPointerException("field");
        }
        if (subquery == null) {
            throw new NullPointerException("subquery");
        }

        mField = field;

        mSubquery = subquery;
    }

    /**
     * Create a set selection predicate for the provided field and subquery.
     * <p>
     * @param field the field to use for the selection.
     * @param subquery the subquery to use for the selection predicate.
     * @param negated indicates the negation of selection value
     * @throws NullPointerException - Thrown if field or subquery is null
     */
    public JDBSetSubquery(JDBField field, JDBSubquery subquery, boolean negated) {
        super();

        if (field == null) {
            throw new NullPointerException("field");
        }
        if (subquery == null) {
            throw new NullPointerException("subquery");
        }

        mField = field;

        mSubquery = subquery;
        mNegated = negated;
    }

    /**
     * Compares the object provided to this to determine if they are equal.
     * @param obj the object to compare.
     * @return true if the object are equal; otherwise, false.
     */
    @Override
    public boolean equals(Object obj) {

        //Is it the same object?
        if (obj == this) {
            return true;
        }

        //Is it the same type of object?
        if (!(obj instanceof JDBSetSubquery)) {
            return false;
        }

        JDBSetSubquery other = (JDBSetSubquery) obj;

        //Is the field's the same?
        if (!other.mField.equals(mField)) {
            return false;
        }

        // The subquery is compared with JDBSubquery.equals, which compares its parts rather than
        // its identity.
        return other.mSubquery.equals(mSubquery) && (other.mNegated == mNegated);

    }

    /**
     * Returns the field that this selection predicate will be performed on.
     * @return the <code>JDBField</code> that is the field to perform the
     *         set selection on.
     */
    public JDBField getField() {
        return mField;
    }

    /**
     * Returns the subquery used for the set selection.
     * @return the <code>JDBSubquery</code> used for the set selection.
     */
    @Override
    public JDBSubquery getSubquery() {
        return mSubquery;
    }

    /**
     * Returns the hashcode for this object.
     * @return the hashcode.
     */
    @Override
    public int hashCode() {

        int hashcode = 17 * 37;
        hashcode = (hashcode + mField.hashCode());
        // The subquery hash depends on its parts, so changing a field passed to that subquery
        // after this object sits in a hashed collection moves its bucket.
        hashcode = 37 * hashcode + this.mSubquery.hashCode();
        // A negated selection adds 0 and a positive one adds 1, matching the rule in
        // JDBSetSelection.
        if (mNegated) {
            hashcode = 37 * hashcode;
        } else {
            hashcode = 37 * hashcode + 1;
        }

        return hashcode;
    }

    public boolean isNegated() {
        return mNegated;
    }

    /**
     * Returns a String representation of this object.
     * @return the String representation.
     */
    @Override
    public String toString() {

        // The cached text is reused on later calls. This is not synchronized, but two threads
        // racing here build equal strings.
        if (mAsString == null) {

            StringBuffer retval = new StringBuffer(100);
            retval.append(mField);
            if (mNegated) {
                retval.append(" NOT");
            }
            retval.append(" IN (");
            // The subquery supplies its own SELECT text, and this line wraps it in parentheses.
            retval.append(mSubquery);

            retval.append(')');
            mAsString = retval.toString();
        }
        return mAsString;
    }
}
