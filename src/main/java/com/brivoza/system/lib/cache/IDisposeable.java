package com.brivoza.system.lib.cache;

/**
 * A cached object that releases its resources when its cache entry is removed (dispose) or
 * expires (disposeByTimeout).
 */
public interface IDisposeable
{
    public void dispose();

    /**
     * Lets an implementation treat expiry apart from an explicit removal.
     */
    public void disposeByTimeout();
}
