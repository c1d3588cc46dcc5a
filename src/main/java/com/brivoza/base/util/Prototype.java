package com.brivoza.base.util;

/**
 * An object that makes copies of itself, e.g. for <code>ObjectDispenser</code>.
 */
public interface Prototype {
    /**
     * @return a new object of the same class, set up like this one.
     */
    public Object newCopy();
}
