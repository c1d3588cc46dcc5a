package com.brivoza.base.util;

import java.util.List;
import java.util.Set;

/**
 * A map that holds a list of values for each key.
 *
 * @see HashMultiMap
 */
public interface MultiMap {

    /**
     * @return the values of the key, or null when the key was never added.
     */
    public List get(Object key);

    /**
     * Adds the key with no values.
     */
    public void put(Object key);

    /**
     * Adds a value to the values of the key.
     * @return the value
     */
    public Object put(Object key, Object value);

    /**
     * Removes one value from the values of the key.
     * @return true if the value was there
     */
    public boolean remove(Object key, Object value);

    /**
     * Includes keys added by put(key) that hold no values.
     */
    public Set keySet();

    /**
     * Afterwards get treats every key as never added.
     */
    public void clear();
}
