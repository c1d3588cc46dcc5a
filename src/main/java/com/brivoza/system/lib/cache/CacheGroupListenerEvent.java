package com.brivoza.system.lib.cache;

import java.util.EventObject;

/**
 * A cached object a CacheGroup (the event source) removed, with its key.
 */
public class CacheGroupListenerEvent extends EventObject
{
    private final Object key;
    /**
     * Zero marks a cleaned object; the constructor passes any other value through unchecked.
     */
    private final int type;
    private final Object object;

    /**
     * @param type the kind of removal; 0 when the object was cleaned
     */
    public CacheGroupListenerEvent( CacheGroup source, Object key, int type, Object object )
    {
        // The group becomes the event source, returned by getSource.
        super( source );
        this.key = key;
        this.type = type;
        this.object = object;
    }

    public Object getKey()
    {
        return key;
    }

    public int getType()
    {
        return type;
    }

    public Object getObject()
    {
        return object;
    }
}
