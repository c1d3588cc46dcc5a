package com.brivoza.database.base;

/**
 * This interface is intended to denote those <code>JDBSelection</code> objects
 * that are based on subquery selections.
 *
 */
public interface JDBSubquerySelection extends JDBSelection {

    /**
     * Returns the subquery that will be used as the basis for the selection.
     * @return the subquery used as the basis for the selection.
     */
    public abstract JDBSubquery getSubquery();

}
