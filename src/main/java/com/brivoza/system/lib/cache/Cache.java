package com.brivoza.system.lib.cache;

/**
 * 
 * This class is used to hold the object and time at which a cached object was last used
 *
 */

public class Cache
{
    private Object  cache ;
    private long    firstAccessTime ;
    private long    lastAccessTime ;
    protected boolean isExternal = false;
    protected String currentOwner_ = null;
    protected boolean isUserSessionCache = false;
    private long    hits ;
  
    
    /**
     * Constructor
     * @param obj the object to cache
     */
    public Cache( final Object obj )
    {
        cache = obj ;
        this.firstAccessTime = System.currentTimeMillis() ;
        lastAccessTime =  firstAccessTime ;
        hits = 0;
    }

    /**
     * Return the timestamp of the last access
     * @return lastaccesstime
     */
    public final long getLastAccessTime ()
    {
        return lastAccessTime;
    }
    
    /**
     * Check to see if this cache item has expired.
     * @param timeToLive maximum milliseconds to keep a cache item before throwing it away
     * @return true if has expired and should be discarded
     */
    
    public final boolean isExpired( final long timeToLive )
    {
        // Disabled entries hold -1 here; this check must come before the age test, or they would
        // look ancient and expire at once.
        if (lastAccessTime <=0)
            return false; // never-expiring
        // Strictly greater: an entry idle exactly timeToLive ms is kept until the next cleanup
        // pass.
        if ((System.currentTimeMillis() - lastAccessTime) > timeToLive)
            return true ;
        return false ;
    }
    /**
     * Set the flage if this Cache object is UserSessionCache. 
     * @param :boolean
     */    
    public final void setUserSessionCache( final boolean usercache )
    {
    	isUserSessionCache = usercache;
    }
    /**
     * Get the flag to check if this Cache object is UserSessionCache. 
     * @return :boolean
     */
    public final boolean isUserSessionCache()
    {
        return isUserSessionCache;
    }

    /**
     * Return the number of accesses through getObject
     * @return hits
     */
    public final long getHits()
    {
    	return hits;
    }
    
    /**
     * Set a new value to the cache
     * @param obj
     */
    public final void setObject( final Object obj )
    {
        cache = obj ;
    }
    
    /**
     * Get the current value of the cache object
     * @return Object
     */
    public final Object getObject()
    {
        // Only this getter refreshes the idle clock and counts a hit; getObjectNoUpdate leaves
        // both untouched, so reading through it does not keep an entry alive.
        if (this.lastAccessTime > 0)
            this.lastAccessTime = System.currentTimeMillis();
        hits++;
        return cache ;
    }
    /**
     * Get the cache object but don't update the last access time
     * @return Object
     */
    public final Object getObjectNoUpdate()
    {
        return cache ;
    }
    /**
     * Get the first time this object was accessed in milliseconds
     * @return time
     */
    public final long getFirstAccessTime ()
    {
        return this.firstAccessTime;
    }
    /** 
     * set the cache into disabled state - the cache object never expires
     */
    public final void disableCache()
    {
        // A non-positive last access time marks the entry as never expiring, so isExpired returns
        // false regardless of the time to live.
        lastAccessTime = -1 ;
    }
    /**
     * set the cache into enabled state - cache opjects will behave normaly
     */
    public final void enableCache()
    {
        // Re-enabling restarts the idle clock from now, so an entry disabled for hours is not
        // removed at the next cleanup.
        lastAccessTime = System.currentTimeMillis();
    }
    /**
     * This method is called by the garbage collection daemon when dereferencing the object
     * @see Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        if( cache != null )
            cache = null ;
    }
    /**
     * dispose method
     */
    public final void dispose()
    {
        if( cache != null )
        {
            if( cache instanceof IDisposeable )
                ((IDisposeable)cache).dispose();
            // Entries supplied by callers (external) keep their object after dispose, so the
            // caller's reference still works; internal wrappers drop it.
            if (!isExternal)
                cache = null ;
        }
    }
    /**
     * dispose method used when the cache object has timed out
     */
    public final void disposeByTimeout()
    {
        if( cache != null )
        {
            if( cache instanceof IDisposeable )
                ((IDisposeable)cache).disposeByTimeout();
            // Same rule as dispose: external entries keep their object reference after the timeout
            // callback.
            if (!isExternal)
                cache = null ;
        }
    }
        
    /**
     * @return Returns the currentOwner.
     */
    public String getCurrentOwner() {
        return currentOwner_;
    }
    /**
     * @param o The currentOwner to set.
     */
    public void setCurrentOwner(String o) {
        currentOwner_ = o;
    }
    /**
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
	{
		return "Cache@" + String.valueOf(hashCode()) + ": " + cache;
	}
	
}
