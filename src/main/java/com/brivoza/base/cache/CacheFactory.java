package com.brivoza.base.cache;

/**
 * Puts the resources of a pool into Caches.
 */
public interface CacheFactory {

    public Cache createCache(Object obj);
}
