package com.brivoza.database.base;

/**
 * This class represents the BETWEEN selection predicate: the field lies
 * between the from and through values, both included.  A negated range
 * results in a NOT BETWEEN predicate.
 */
public class JDBRangeSelection implements JDBFieldSelection {

    /**
     * This is the field on which to perform the selection.
     */
    private JDBField mField;

    /**
     * Lower bound, included in the range. It may be null and is stored as given.
     */
    private Object mFromValue;

    /**
     * Upper bound, included in the range. Like the lower bound it may be null and is stored as
     * given.
     */
    private Object mThroughValue;

    /**
     * Indicates whether the selection is negated (NOT BETWEEN).
     */
    private boolean mNegated;

    /**
     * Create a range selection predicate for the provided field and values.
     * @param field the field to use for the selection.
     * @param fromValue the lowest value of the range.
     * @param throughValue the highest value of the range.
     * @param negated true selects the values outside the range.
     * @throws NullPointerException - Thrown if field is null
     * @throws IllegalArgumentException - Thrown if JDBFieldFunction is used in JDBField
     */
    public JDBRangeSelection(JDBField field, Object fromValue, Object throughValue, boolean negated) {
        if (field == null)
            throw new NullPointerException("field");
        // The null test comes first because this check calls a method on the field.
        if (field.isBadFunctionUsage())
            throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBRangeSelection");

        mField = field;
        mFromValue = fromValue;
        mThroughValue = throughValue;
        mNegated = negated;
    }

    public JDBField getField() {
        return mField;
    }

    public Object getFromValue() {
        return mFromValue;
    }

    public Object getThroughValue() {
        return mThroughValue;
    }

    /**
     * True means the predicate renders as NOT BETWEEN.
     */
    public boolean isNegated() {
        return mNegated;
    }

    /**
     * Returns a String representation of this object, quoting values that are
     * not numbers as JDBSetSelection does.
     * @return the String representation.
     */
    public String toString() {
        StringBuffer retval = new StringBuffer(64);
        retval.append(mField);
        if (mNegated)
            retval.append(" NOT");
        retval.append(" BETWEEN ");
        appendValue(retval, mFromValue);
        retval.append(" AND ");
        appendValue(retval, mThroughValue);
        return retval.toString();
    }

    private static void appendValue(StringBuffer buffer, Object value) {
        // Only Number values are written bare. Strings, other objects and null are wrapped in
        // quotes, so null renders as 'null'. For example, 5 and "z" give "BETWEEN 5 AND 'z'".
        boolean isWrapping = ! (value instanceof Number);
        if (isWrapping)
            buffer.append('\'');
        buffer.append(value);
        if (isWrapping)
            buffer.append('\'');
    }
}
