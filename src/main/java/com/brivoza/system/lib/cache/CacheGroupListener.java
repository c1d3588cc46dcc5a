package com.brivoza.system.lib.cache;

/**
 * Told by a CacheGroup each time it removes (cleans) a cached object.
 */
public interface CacheGroupListener
{
    /**
     * Called once for each object the group removes, with its key.
     */
    public void cacheCleaned( CacheGroupListenerEvent event );
}
