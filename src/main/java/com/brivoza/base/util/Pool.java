package com.brivoza.base.util;

import com.brivoza.base.Event;
import com.brivoza.base.EventListener;
import com.brivoza.base.cache.Cache;
import com.brivoza.base.cache.CacheFactory;
import com.brivoza.base.timer.Timer;
import com.brivoza.base.timer.TimerQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Data structure for managing a resource pool. Access to resources is provided
 * through the get and checkIn methods. The pool handles the creation of
 * resources on demand, and recycles them. Pools may be static, or may grow to
 * accomodate demand.
 */

public class Pool implements EventListener {
    /**
     * Logger for all pools, registered as a child named "Pool".
     */
    private static Logs logs = Logs.get().addChild(new Logs("Pool", (byte) 20));

    /**
     * These events are shared by every pool instance; eventPerformed tells them apart by identity,
     * not by which pool sent them.
     */
    private static final Event evtGenerate = new Event("PoolGenerate", null);

    private static final Event evtCheckSize = new Event("CheckSize", null);

    static Event evtCleanup = new Event("PoolCleanup", null);

    /**
     * The Factory that generates objects for this pool.
     */
    Factory factory;

    /**
     * The CacheFactory that creates the caches into which the objects for this
     * pool are placed.
     */
    CacheFactory cacheFactory;

    /**
     * The collection of Cache objects available for use.
     */
    ArrayList pool = new ArrayList();

    /**
     * The minimum pool size.
     */
    int minPool = 0;

    /**
     * The maximum pool size.
     */
    int maxPool = Integer.MAX_VALUE;

    /**
     * The number of resources that have been created/dereferenced from this
     * pool.
     */
    int created = 0;

    /**
     * A timer for periodically removing expired entries
     */
    Timer cleanTimer;

    /**
     * A semaphore for growing the pool; positive if currently growing
     */
    int growing = 0;

    /**
     * The synchronizing object for growing.
     */
    Object growSync = new Object();

    /**
     * Whether to create new elements in a separate thread when growing the pool
     */
    boolean simulFabricate = true;

    /**
     * A FIFO queue for requests that occur when we have no available resources
     * and cannot grow the pool.
     */
    LinkedList reqQ = new LinkedList();

    /**
     * A map for tracking which caches correspond to which objects
     */
    HashMap refMap = new HashMap();

    /**
     * Starts a threaded cleanup timer that runs every 60000 ms, that is once a minute, until
     * setCleanupFrequency changes it.
     */
    protected Pool(boolean simulFabricate) {
        this.simulFabricate = simulFabricate;

        // Create the cleanup timer
        cleanTimer = new Timer(TimerQueue.getTimerQueue(), this, evtCleanup);
        setCleanupFrequency(60000);
        cleanTimer.setExecuteThreaded(true);
        cleanTimer.start();
    }

    /**
     * Construct a pool with the specified CacheFactory and Factory object.
     * 
     * @param cf
     *            the CacheFactory to set
     * @param f
     *            the Factory to set
     */
    public Pool(CacheFactory cf, Factory f) {
        this(true, cf, f);
    }

    /**
     * Construct a pool with the specified CacheFactory and Factory object.
     * 
     * @param simulFabricate
     *            whether fabricating objects should be concurrent with growing
     *            the pool
     * @param cf
     *            the CacheFactory to set
     * @param f
     *            the Factory to set
     */
    public Pool(boolean simulFabricate, CacheFactory cf, Factory f) {
        // The cleanup timer is already running before the factories are set, so a null factory
        // throws after the timer has started.
        this(simulFabricate);
        setFactory(f);
        setCacheFactory(cf);
    }

    /**
     * Sets the minimum pool size, generating resources if necessary. If ms is
     * negative, the minimum size is set to 0.
     * 
     * @param ms
     *            the minimum size for the pool.
     */
    public void setMinSize(int ms) {
        if (ms < 0)
            ms = 0;

        minPool = ms;
        // Growth toward the new minimum happens asynchronously, so the pool may still be below
        // minPool when this returns.
        evtCheckSize.dispatchAsync(this);
    }

    /**
     * Sets the maximum pool size. If ms is negative or zero, the maximum size
     * is set to Integer.MAX_VALUE.
     * 
     * @param ms
     *            the maximum size for the pool.
     */
    public void setMaxSize(int ms) {
        // Zero or a negative value means no upper limit.
        if (ms <= 0)
            ms = Integer.MAX_VALUE;

        maxPool = ms;
    }

    /**
     * Set the number of milliseconds between cleanup operations.
     */
    public void setCleanupFrequency(long ms) {
        cleanTimer.setRepeatDelay(ms);
    }

    /**
     * Sets the Factory for this pool. If the factory is null, an error is
     * thrown.
     * 
     * @param f
     *            the Factory to set
     */
    protected void setFactory(Factory f) {
        if (f == null)
            throw new Error("Factory cannot be null.");
        factory = f;
    }

    /**
     * Gets the Factory for this Pool.
     * 
     * @return Factory
     */
    protected Factory getFactory() {
        return factory;
    }

    /**
     * Sets the CacheFactory object that will be used to generate caches for
     * objects produced by the Factory.
     */
    protected void setCacheFactory(CacheFactory cf) {
        if (cf == null)
            throw new Error("CacheFactory cannot be null.");
        cacheFactory = cf;
    }

    /**
     * Requests an object from the Pool. If the pool does not contain a valid
     * unallocated resource, a new one is created if allowed; otherwise this
     * method waits for one to be checked in. Returns null if the timeout
     * expires first.
     * 
     * @param timeout
     *            how long to wait for an object before giving up.
     * @see #get()
     */
    public Object get(long timeout) {
        Cache cache = null;
        int index;

        // Obtain a cache from the pool if there is one available
        synchronized (pool) {
            // Takes caches from the end of the list; invalid ones are removed and dereferenced as
            // it goes, so each call also prunes the pool.
            for (index = pool.size() - 1; index >= 0; index--) {
                cache = (Cache) pool.remove(index);

                // check the cache
                if (cache.isValid())
                    break;
                else
                    deReference(cache);
            }
        }

        // if if there was no valid cache, get one now.
        if (index < 0) {
            cache = getNext(timeout);
        } else {
            // check the pool size.
            checkSize();
        }

        if (cache != null) {
            // Get the pure object
            Object obj = cache.peek();

            // add it to the map for checkIn
            synchronized (refMap) {
                // The object is mapped to its cache so checkIn can find the cache again; if the
                // same object is handed out twice, the earlier mapping is overwritten.
                refMap.put(obj, cache);
            }
            return obj;
        }
        return null;
    }

    /**
     * Returns a pooled object, even if the request must wait for another one to
     * be checked in.
     */
    public Object get() {
        // A timeout of 0 makes getNext wait with no time limit.
        return get(0);
    }

    /**
     * Obtains a new Cache, creating one if allowed, otherwise queueing a
     * request and waiting for a Cache to be checked in.
     */
    private Cache getNext(long timeout) {
        Cache cache;

        // If we are expanding, then create a new Cache
        if (maxPool <= 0 || created < maxPool) {
            cache = createCache();
            if (cache != null) {
                return cache;
            }
        }

        QRequest request = null;

        try {
            // The request is locked before it is queued, so iCheckIn's notify cannot arrive before
            // this thread starts waiting.
            synchronized (request = new QRequest()) {
                // enqueue the request at the tail
                synchronized (reqQ) {
                    reqQ.add(request);
                }

                // check the size of everything
                checkSize();

                // Now do the waiting
                if (logs.enabled)
                    logs.println("Enqueueing");
                if (timeout <= 0)
                    request.wait();
                else
                    request.wait(timeout);
            }
        } catch (InterruptedException ie) {
            cache = null;
        }

        // clean up, if necessary
        synchronized (reqQ) {
            // Under the reqQ lock, either iCheckIn already removed and filled this request, or it
            // is still queued and is removed here; a cache cannot be delivered after the waiter
            // gives up.
            cache = request.get();
            if (cache == null) // release wasn't received
                reqQ.remove(request);
        }
        return cache;
    }

    /**
     * Checkin the object, placing it back into an internal queue. Notifies
     * <B>one</B> listening thread in the request queue (FIFO).
     */
    public void checkIn(Object obj) {
        Cache cache = null;

        synchronized (refMap) {
            cache = (Cache) refMap.remove(obj);
        }
        // Objects not obtained from get, or already checked in, are not in refMap and are only
        // reported.
        if (cache != null)
            iCheckIn(cache);
        else
            System.out.println("Invalid checkin attempt on " + obj);
    }

    private void iCheckIn(Cache cache) {

        // If the cache isnt valid, don't bother returning it to the pool
        if (!cache.isValid()) {
            deReference(cache);
            // Go ahead and check the size... we just recovered from an error,
            // so
            // we have no idea what went wrong.
            checkSize();
            return;
        }

        // Touch the cache to make sure that it doesn't immediately expire.
        cache.touch();

        QRequest request = null;
        synchronized (reqQ) {
            if (reqQ.size() > 0) {
                request = (QRequest) reqQ.removeFirst();
                request.set(cache);
            }
        }

        // If we got an outstanding request, hook it up
        if (request != null) {
            // The cache is set before notify, so the woken thread reads a non-null cache.
            synchronized (request) {
                request.notify();
            }
        } else { // No request, check it back on the pool
            // add the cache to the pool
            synchronized (pool) {
                pool.add(cache);
            }
        }
    }

    /**
     * Create a new Cache-encapsulated resource.
     */
    private Cache createCache() {
        Cache cache;

        try {
            Object obj;
            synchronized (pool) {
                // created is counted before fabricate runs, so other threads see the slot as taken
                // and stop at maxPool; it is taken back if fabrication fails.
                if (maxPool > 0 && created >= maxPool)
                    return null;
                created++;
            }
            obj = factory.fabricate();

            cache = cacheFactory.createCache(obj);

            if (logs.enabled)
                logs.println("Created " + cache.peek() + " in " + this);
            return cache;
        } catch (Exception e) {
            synchronized (pool) { // Failed creation...
                created--;
            }
            logs.println("Creation failed in " + this);
            e.printStackTrace(logs);
            return null;
        }
    }

    /**
     * Dereference a cache, handling all necessary cleanup of an expired cache.
     */
    private void deReference(Cache cache) {
        synchronized (pool) {
            // Each dereferenced cache releases one count taken in createCache, keeping created
            // equal to the number of live resources.
            created--;
            if (logs.enabled)
                logs.println("Destroy " + cache.peek() + " in " + this);
            if (cache.peek() instanceof ReusableThread) {
                //.. Shutdown of the thread in an orderly manner.
                ((ReusableThread) cache.peek()).kill();
            }
        }
    }

    /**
     * Check the size of the pool, and grow if necessary. This will continue to
     * grow the size of the pool until the min is satisfied. Note that growing
     * is nearly transparent to users of the pool: a Cache containing a free
     * resource is allocated, and then replaced with a new one in another
     * thread.
     */
    private void checkSize() {
        int needed;

        // Test to dispatch whether growing is necessary
        if (growing != 0 || pool.size() >= minPool || created >= maxPool)
            return;

        // These are now synchronized.
        synchronized (growSync) {
            // The first one to grab this synchronized block will start the
            // growing to occur. Otherwise, DON'T go ahead, simply return.

            if (growing > 0)
                return;

            growing = 1;
        }
        // Set the needed value
        needed = minPool - pool.size();

        if (needed > 0) {
            // growing counts outstanding generate calls; the last one to finish re-checks the
            // size. Example: minPool 5 with 2 free starts 3 generates.
            growing = needed;
            while (needed-- > 0) {
                if (simulFabricate)
                    evtGenerate.dispatchAsync(this);
                else
                    generate();
            }
        } else
            growing = 0;
    }

    /**
     * Generate a new resource, and add it to the pool
     */
    private void generate() {
        Cache cache = createCache();

        if (cache != null)
            iCheckIn(cache);
        synchronized (growSync) {
            growing--;
        }
        // This read is outside growSync, so two threads may both see 0; checkSize still lets only
        // one of them start growing.
        if (growing == 0)
            checkSize();
    }

    /**
     * Handle generation Events.
     */
    public void eventPerformed(Event e) {
        if (e == evtGenerate) {
            generate();
        } else if (e == evtCleanup) {
            cleanup();
        } else if (e == evtCheckSize) {
            checkSize();
        }
    }

    /**
     * Scan the pool and check all the objects. Expired or invalid caches are
     * removed and dereferenced. The pool is locked for one entry at a time,
     * keeping any one pool operation from taking too long.
     */
    private void cleanup() {
        int i = 0;
        Cache cache;

        do {
            synchronized (pool) {
                if (i < pool.size()) {
                    cache = (Cache) pool.get(i);// get
                    // if this cache is expired, dereference the resource
                    if (pool.size() > minPool && cache.isExpired()
                            || !cache.isValid()) {
                        // i is not advanced after a removal, because the next entry has moved into
                        // slot i.
                        pool.remove(i);
                        deReference(cache);
                    } else
                        i++;
                } else
                    cache = null;
            }
        } while (cache != null);
        checkSize();
    }

    /**
     * Returns a descriptive string of this Pool. The string takes the
     * following format: Pool@&lt;<I>hash code</i>>(size:<i>min size</i>-<i>
     * max size</i> free:&lt;<i>available </i>>/&lt;<i>allocated </i>>)
     */
    public String toString() {
        return "Pool@" + Integer.toHexString(hashCode()) + "(size:" + minPool
                + "-" + maxPool + " free:" + pool.size() + "/" + created + ")";
    }

    /**
     * Private class that represents a requested object. It is through this
     * class that synchronous requests are handled.
     */
    private final class QRequest {
        Cache cache;

        public void set(Cache ca) {
            cache = ca;
        }

        public Cache get() {
            return cache;
        }

        // provided so that the queue can find its request
        public boolean equals(Object o) {
            // Identity equality lets reqQ.remove find this exact request.
            return o == this;
        }

        public int hashCode() {
            final int PRIME = 37;
            int result = 17;
            result = PRIME * result + super.hashCode();
            return result;
        }

    }
}
