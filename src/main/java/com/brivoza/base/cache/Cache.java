package com.brivoza.base.cache;

/**
 * Holds one resource of a pool, with the state that decides when the pool drops it.
 */
public interface Cache {

    /**
     * @return the resource held
     */
    public Object peek();

    /**
     * @return false if the resource can no longer be used
     */
    public boolean isValid();

    /**
     * @return true if the resource has been idle too long
     */
    public boolean isExpired();

    /**
     * Marks the resource as used now.
     */
    public void touch();
}
