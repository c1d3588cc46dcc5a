package com.brivoza.system.lib.cache;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// ------------------------------------------------------------------------------------
/**
 * 
 * In-Memory cache group. Objects are wrapped in Cache entries and removed once
 * they have not been accessed for the group's time to live. Cleanup is driven
 * by the CacheMonitor owned by the CacheManager, with which every group registers.
 * Listeners are notified when an object has been cleaned.
 * 
 * Allowing caches to implement the IDisposable interface
 * 
 */

public class CacheGroup
{
    // -------------------------------------------------------------------------
    // --- Constants
    // -------------------------------------------------------------------------
    private static E1Logger        sE1Logger= JdeLog.getE1Logger ( CacheGroup.class.getName() );
    // Never expire 
    public static final long NEVER_EXPIRE = 0 ;
    public static final long NEVER_CLEAN = 0 ;
    public static final long SHORTEST= 60*1000             ;  //Time before mark an entry as expired 1  minute 
    public static final long SHORT   = 5*60*1000           ;  //Time before mark an entry as expired 5  minutes
    public static final long LONG    = 10*1000*60          ;  //Time before mark an entry as expired 10  minutes 
    public static final long LONGER  = 15*60*10*1000       ;  //Time before mark an entry as expired 150 minutes
    public static final long LONGEST = 20*1000*60          ;  //time before mark an entry as expired 20 minutes
    // Cache Mgr Priorities
    public static final int LOWEST = 5;
    public static final int LOWER = 4;
    public static final int NORMAL = 3;
    public static final int HIGHER = 2;
    public static final int HIGHEST  = 1;
    private String 	cacheGroupName ;
    Vector		cacheListeners ;
    long		timeToLive ;		// ms - assume no one is silly enough to set 292471 years here (long max)
    long 		timeToClean ;		// ms - time between cleanup since last.
    boolean useFuzzy = false; // fuzzy cleaning flag
    int threshHole = Integer.MAX_VALUE; // cache size used by getFuzzyTime
    int priority = NORMAL;
    Hashtable myCache ;
    private Object beingCleaned ;
    private long timeCleanupStarted;
    private long timeCleanupEnded;
    private boolean wasUnclean = false;
    /**
     * CacheGroup
     * @param groupname
     */
    public CacheGroup( final String groupname )
    {
        this (groupname,SHORT,SHORT, CacheGroup.NORMAL);
    }
    /**
     * CacheGroup default will register group for cache, to change garbage collection intervals
     * @param groupname
     * @param liveMs time to live
     * @param cleanMs clean interval
     * @param priority
     */
    public CacheGroup( final String groupname , final long liveMs , final long cleanMs, final int priority )
    {
        this.cacheGroupName = groupname;
        this.timeToLive = liveMs;
        this.timeToClean = cleanMs ;
        this.priority = priority;
        this.timeCleanupStarted = System.currentTimeMillis();
        this.timeCleanupEnded = timeCleanupStarted;
        myCache = new Hashtable() ;
        CacheManager.getInstance().registerCacheGroup(this, priority);
		if(E1Agent.getAgent().getInstanceName()!=null)
		{
			Hashtable tags = new Hashtable();
			tags.put("cacheGroupName", groupname);
			Server.getServer().registerRuntimeMetric(this, tags, "cache_group");
		}

    }

    /**
     * Get the object from the cache group if it exists.
     *
     * @param  key the key for the object to be retrieved.
     *
     * @return the object or null if it doesn't exist.
     */
    public final Object getCacheObject( final Object key )
    {
        Cache c = (Cache) myCache.get( key );
	if( c != null )
        {
            // External entries are returned as the Cache wrapper itself, without refreshing its
            // access time; internal ones return the wrapped object and count as an access.
            if (c.isExternal)
                return c;
            else
                return c.getObject();
        }
        
	return null;
    }


    
    
    /**
     * CacheGroup name
     * @return name
     */
    public final String getCacheGroupName()
    {
        return this.cacheGroupName;
    }
    /**
     * This method change the default cache live interval to the one specified by the user
     * @param :long
     */
    public final void setCacheLiveTime( final long liveTime )
    {
        timeToLive = liveTime;
    }
    /**
     * This method sets the time counted towards the next cleanup
     * @param :time 
     */
    public final void setCacheExpireTime( final long expireTime )
    {
        timeToClean = expireTime;
    }
    
    /**
     * Does this cache use fuzzy clean or not
     * @return :boolean
     */
    public final boolean getUseFuzzy()
    {
        return this.useFuzzy;  
    }
    
    /**
     * Turn on or off the fuzzy Cleaning
     * @param :boolean
     */
    public final void setUseFuzzy(boolean use)
    {
        useFuzzy = use;
    }
    
    /**
     * set the thresh hole cache size
     * @param :int
     */
    public final void setThreshHole(int threshhole)
    {
        threshHole = threshhole;
    }
        
    /**
     * cache group cleanup
     */
    public void cacheGroupCleanup()
    {     
        // A time to live of 0 disables cleanup for the whole group, so no entry here ever expires.
        if( this.timeToLive == NEVER_EXPIRE )
        {
            sE1Logger.debug(LogUtils.SYS_BASE,"Cache never expire... "+cacheGroupName,null,null,null);
            return; // my life duration span zero goes on for ever
        }
         
        // Recording the start before scanning lets isMonitorBlocked see an unfinished pass as
        // timeCleanupEnded < timeCleanupStarted.
        timeCleanupStarted = System.currentTimeMillis();
        long ttl = this.timeToLive;
        if (useFuzzy) {}
        Enumeration en = myCache.keys();
        while( en.hasMoreElements() )
        {
            Object key = en.nextElement();
            Cache c = (Cache) myCache.get ( key );
            // Hashtable enumerations do not fail on concurrent change, so removing the current key
            // while enumerating is allowed here.
            if( c != null && c.isExpired( ttl ) )
		{
				// User session entries are not removed: the object is told of the timeout and
				// stays in the table, so it is checked again on each later pass.
				if (c.isUserSessionCache())
				{
					if (sE1Logger.isDebug())
						sE1Logger.debug(
							LogUtils.SYS_BASE,
							"Expired User start ForceLogout CacheGroup "+
							cacheGroupName,
							null,
							null,
							null);
					// Cache ObjRef to UserSession is expired here. 
					// Flag this object to ForceLogout
					c.disposeByTimeout();
					continue;
				}		  		
				if (sE1Logger.isDebug())
					sE1Logger.debug(LogUtils.SYS_BASE,"ENTER:  remove() CacheGroup "+cacheGroupName,null,null,null); 
				remove ( key );
				if (sE1Logger.isDebug())
					sE1Logger.debug(LogUtils.SYS_BASE,"RETURN: remove() CacheGroup "+cacheGroupName,null,null,null); 
				continue ;
		}  
        }
        // Reached only when the whole pass completes; a pass that hangs inside dispose or a
        // listener leaves the end time behind the start time.
        timeCleanupEnded = System.currentTimeMillis();
        wasUnclean = false;
    } 
    /**
     * is the cache in the process of cleaning up
     * @return is in midst cleaning
     */ 
 	
    public boolean isMonitorBlocked() {
        boolean expiredElement = false;
        // Only while a pass is unfinished does this scan for expired entries; otherwise
        // expiredElement stays false.
        if ( this.timeCleanupEnded < this.timeCleanupStarted )
        { // indicates cache monitor is not done yet !!
            // At this point must head out for cache cleaning determination, to determine
            // Whether monitor has been blocked or not
            // Could lead to performance problems though - so use carefully 
            // If only used in cache manager, then we dont get these.
            Enumeration en = myCache.keys();
            long ttl = this.timeToLive;
            while( en.hasMoreElements() && !expiredElement )
            {
                Object key = en.nextElement();
                Cache c = (Cache) myCache.get ( key );
                if( c != null && c.isExpired( ttl ) )
                    expiredElement = true;
            }   
        }
        // Blocking is reported only on the second consecutive call that finds expired entries
        // mid-pass, so one slow pass does not trigger a restart.
        if (wasUnclean)
        {
            if (expiredElement) // after second cycle cache cat be unclean and we need to 
                            // cleanup, so head for error handling,
                return true;
            else // all objects cleaned up this time around
                return false;
        }
        wasUnclean = expiredElement;
        return false;
    } 
    /**
     * Fuzzy timer scales the time to live by the fill ratio of the cache
     * against the thresh hole
     * @return time 
     */
    
    public long getFuzzyTime() {
        long fuzzyTimeToLive = timeToLive;
        // f is the fill ratio, e.g. 100 entries against a threshold of 1000 gives 0.1.
        float f = (float)(long)myCache.size() / threshHole;
        // as size of cache grows, f=(0-1)
        if (f < 0.5)
            fuzzyTimeToLive = ((long)(f + 1  ) * 100 * timeToLive);
        return fuzzyTimeToLive ;
    }
    /**
     * Return the time to live for this cache group.  A value of 0
     * means "never expire".
     *
     * @return timeToLive (in millis)
     *
     */
    public long getTimeToLive()
    {
        return timeToLive;
    }
    
    /**
     * Notify any interested listeners that a cache has been cleaned,
     * and give that listener the chance to do something with the object.
     *
     * @param  key the key for the object that was removed.
     * @param  obj the object that was removed.
     */
    public void fireCacheCleaned( Object key, Object obj )
    {
	// Listeners run on the cleaning thread inside remove, so a listener that blocks stalls the
	// whole cleanup pass.
	if( cacheListeners != null )
        {
            for( int i = 0 ; i < cacheListeners.size() ; i++ )
            {
                ((CacheGroupListener)cacheListeners.elementAt(i)).cacheCleaned(
                    new CacheGroupListenerEvent(this,key,0,obj ) );
            }
        }
    }
    /**
     * 
     * @param cgl
     */
    public final void addCacheGroupListener( final CacheGroupListener cgl )
    {
        if( cacheListeners == null )
            cacheListeners = new Vector( 2 , 2 );
        if( cacheListeners.contains( cgl ) == false )
            cacheListeners.addElement( cgl );
    }

    /**
     * 
     * @param cgl
     */
    public final void removeCacheGroupListener( final CacheGroupListener cgl )
    {
        if( cacheListeners != null )
            cacheListeners.removeElement( cgl );
    }

    /**
     * Return the object being cleaned 
     * @return Object
     */
    public Object getObjectBeingCleaned()
    {
        return beingCleaned ;
    }

    /**
     * Remove the object from the cache.
     *
     * @param  key the key for the object to be removed.
     *
     * @return the object removed or null if it wasn't found.
     */
    public final Object remove( final Object key )
    {
        Object obj = null;
        if( key != null )
	{
            Cache cache = (Cache)myCache.remove( key );
	    if( cache != null )
            {
                // Reading through getObject refreshes the access time and hit count of a wrapper
                // already taken out of the table.
                obj = cache.getObject();
		if( obj != null )
                {
                    if (sE1Logger.isDebug())
                    {
                        StringBuffer logbuf = new StringBuffer(2*143);
                        logbuf.append("In CacheGroup.remove() before calling dispose(), CacheGroup ");
                        logbuf.append(cacheGroupName );
                        logbuf.append(" ");
                        logbuf.append (obj.getClass());
                        logbuf.append (" Object ID ");
                        logbuf.append (obj.hashCode());
                        sE1Logger.debug(LogUtils.SYS_BASE,logbuf.toString(),null,null,null); 
                    }
                    // Held during dispose and listener calls so the monitor can report which
                    // object a stuck pass was working on.
                    beingCleaned = obj;
                    cache.dispose();
                    if (sE1Logger.isDebug())
                    {
                        StringBuffer logbuf = new StringBuffer(2*143);
                        logbuf.append("In CacheGroup.remove(), before fireCacheCleaned, CacheGroup ");
                        logbuf.append(cacheGroupName );
                        logbuf.append(" ");
                        logbuf.append (obj.getClass());
                        logbuf.append (" Object ID ");
                        logbuf.append (obj.hashCode());
                        sE1Logger.debug(LogUtils.SYS_BASE,logbuf.toString(),null,null,null); 
                    }
                    // External entries hand listeners the Cache wrapper, internal ones the wrapped
                    // object, matching what getCacheObject returns.
                    if (cache.isExternal)
                        fireCacheCleaned( key , cache );
                    else
                        fireCacheCleaned( key , obj );
					beingCleaned = null;
                }
            }
        }
        return obj;
    }

    /**
     * Remove the object from the cache. Returns the Object only
     *
     * @param  key the key for the object to be removed.
     *
     * @return the object removed or null if it wasn't found.
     */
    public final Object removeObject( final Object key )
    {
        Object obj = null;
        if( key != null )
	{
            Cache cache = (Cache)myCache.remove( key );
	    if( cache != null )
            {
                obj = cache.getObject();
		if( obj != null )
                {
                    beingCleaned = obj;
                    cache.dispose();
					beingCleaned = null;
                }
            }
        }
        return obj;
    }
    
    /**
     * 
     * @param key
     * @param obj
     */
    public final Object put( final Object key , final Object obj )
    {
        return put(key, obj, false);
    }

   
    /**
     * 
     * @param key
     * @param o
     * @param usersessionflag
     */
    public final Object put (final Object key , Object o, 
    		boolean usersessionflag)
    {
        // A caller-supplied Cache is stored as is and flagged external, which changes what
        // getCacheObject returns and what listeners receive on removal.
        if (!(o instanceof Cache)){
        	o= new Cache( o );
        }
        else
        {
        	((Cache)o).isExternal = true;
        }
        ((Cache) o).setUserSessionCache (usersessionflag);
        // Replacing a key returns the previous wrapper without disposing it or notifying
        // listeners.
        return myCache.put( key , o );
    }
    
    /**
     * Get this object from the cache
     * @param key
     * @return cache object
     */
    public final Object get( final Object key )
    {
        Cache c = (Cache) myCache.get( key );
        if( c != null )
            return c.getObject();
        return null ;
    }

    /**
     * Get the Cache wrapper stored for this key
     * @param key
     */
    public final Cache getCacheWrapper( final Object key )
    {
        return (Cache) myCache.get( key );
    }

    /**
     * Return the keys in the cache
     */
    public final Enumeration keys()
    {
        return myCache.keys();
    }

    public final Vector getCacheElements()
    {
        Vector retval = new Vector(myCache.size());
        Enumeration elements = myCache.elements();
        while (elements.hasMoreElements())
        {
            retval.addElement(elements.nextElement());
        }
        return retval;
    }
    
    /**
     * Return the elements that extend cache
     * 
     */
    public final Enumeration elements()
    {
    	// Objects become keys of a Hashtable, so duplicates collapse to one and a null object
    	// throws; every object also gets a getObject access.
    	Hashtable retval = new Hashtable(myCache.size());
        Enumeration elements = myCache.elements();
        while (elements.hasMoreElements())
        {
        	retval.put(((Cache)elements.nextElement()).getObject(),String.valueOf(""));
        }
        return retval.keys();
    }
   
    /** 
     * Will remove all cache items from their cache
     */
    public final void removeAll() {
        Enumeration keys = keys();
        while ( keys.hasMoreElements() ) {
            Object cacheItem = keys.nextElement() ;
            remove(cacheItem);
        }
    }
/**
 *  Return the number of cached objects
 * @return size
 */
    public int size()
    {
        return myCache.size();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("CacheGroup@");
        buffer.append (Integer.toHexString(hashCode())).append("[" ).append(cacheGroupName );
        buffer.append("]");
        return buffer.toString() ;
    }
    
    /** 
     * Is the cache ready to be cleaned up by its manager
     * @return readyflag
     */
    public boolean ready( long checkTime )
    {
        // timeToClean doubles as an accumulator; e.g. with timeToLive 300000 ms and checks every
        // 300000 ms, the first call adds, the second finds 300000 >= 150000, resets to 0 and
        // cleans.
        if (timeToClean >= timeToLive * 0.5 )
        {
            // Resetting overwrites the interval set through the constructor or setCacheExpireTime;
            // from then on it only counts elapsed check time.
            timeToClean = 0;
            return true;
        }
        timeToClean += checkTime;
        return false;
    }

}
