package com.brivoza.database.base;

import com.brivoza.base.util.ChainLink;

/**
 * The rows returned by a select.  Rows are read forward with fetchNext, or by
 * row number with fetchAbsolute when the result set is scrollable.
 *
 * @see JDBDatabaseAccess
 */
public interface JDBResultSet
    extends ChainLink
{
    /**
     * Releases the resources of this result set.
     */
    void close()
        throws JDBException;

    /**
     * Tells whether close has already released this result set.
     */
    boolean isClosed()
        throws JDBException;

    /**
     * Deletes the row fetched last.
     */
    void deleteCurrent()
        throws JDBException;

    /**
     * Returns the row with the given number, or null when there is none.
     */
    JDBFieldMap fetchAbsolute(int rowNumber)
        throws JDBException;

    /**
     * Returns up to <code>size</code> rows starting at the given row number.
     */
    JDBFieldMap[] fetchAbsolute(int rowNumber, int size)
        throws JDBException;

    /**
     * Returns the next row, or null after the last one.
     */
    JDBFieldMap fetchNext()
        throws JDBException;

    /**
     * Returns up to <code>size</code> next rows.
     */
    JDBFieldMap[] fetchNext(int size)
        throws JDBException;

    /**
     * Describes the fields of the rows that the fetch methods return.
     */
    JDBFieldMetaData getFieldMetaData()
        throws JDBException;

    /**
     * Tells whether fetchNext has another row to return.
     */
    boolean hasMoreRows()
        throws JDBException;

    /**
     * The type comment ties fetchAbsolute to a scrollable result set, so check this before calling
     * it.
     */
    boolean isScrollable()
        throws JDBException;

    boolean isUpdatable()
        throws JDBException;

    /**
     * Updates the row fetched last with the values of the field map.
     */
    void updateCurrent(JDBFieldMap fieldMap)
        throws JDBException;
}
