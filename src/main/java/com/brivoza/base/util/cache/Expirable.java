package com.brivoza.base.util.cache;

/**
 * A cached value that expires some time after it was loaded.
 */
public interface Expirable {
    /**
     * @return the time the value was loaded, in milliseconds
     */
    public long getLastLoadedTimestamp();
}
