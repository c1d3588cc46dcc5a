/*
 * Caches key/value pairs in one HashMap while a second HashMap keeps each key's last access time,
 * and a daemon background thread uses those times to drop entries. Reads and view calls refresh
 * access times through storeTime and storeTimeAll, and treat values implementing Expirable as gone
 * once their last load time plus the expiration threshold has passed. Each constructor starts the
 * collector thread. The thread only works while the sleep interval is positive: it clears the
 * whole map once per reset period and removes keys that have been idle for at least the purge
 * threshold. contentsLock guards both maps, and each tuning value has its own lock. A SHUTDOWN
 * notification sets a flag and interrupts the thread so its loop ends.
 */
package com.brivoza.base.util.cache;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeEvent;
import com.brivoza.system.lib.JdeEventListener;
import com.brivoza.system.lib.NotificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheMap implements Map, Cache, JdeEventListener {
    /**
     * Maps each key to its cached value; timeHash maps the same keys to TimeValue holders, and
     * every removal path in this class drops a key from both.
     */
    private HashMap dataHash;
    private HashMap timeHash;
    private Object contentsLock = new Object();
    private Object expirationLock = new Object();
    /**
     * The class object is looked up once through loadClass and kept in the static cacheMapClass,
     * so later instances reuse it.
     */
    private E1Logger sE1Logger =
        JdeLog.getE1Logger((cacheMapClass == null ? (cacheMapClass = loadClass("com.brivoza.base.util.cache.CacheMap")) : cacheMapClass).getName());
    /**
     * Zero means no Expirable value ever expires, because isValueExpired stops at its threshold
     * check.
     */
    private long expirableItemThreshold = 0;
    private CacheMap.GarbageCollector gc = new CacheMap.GarbageCollector();
    /**
     * Set only by notifyEvent; it lets the run loop tell a shutdown interrupt apart from any other
     * interrupt.
     */
    private boolean shutdownJob = false;

    public CacheMap() {
        dataHash = new HashMap();
        timeHash = new HashMap();
        // startThread zeroes every setting, so the collector starts suspended until setSleep is
        // given a positive interval.
        this.startThread();
    }

    public CacheMap(int initialCapacity) throws IllegalArgumentException {
        dataHash = new HashMap(initialCapacity);
        timeHash = new HashMap(initialCapacity);
        this.startThread();
    }


    public CacheMap(int initialCapacity, float loadFactor) throws IllegalArgumentException {
        dataHash = new HashMap(initialCapacity,loadFactor);
        timeHash = new HashMap(initialCapacity,loadFactor);
        this.startThread();
    }


    /**
     * storeTimeAll runs before startThread, while the expiration is still its default 0, so no
     * copied entry is dropped and each key gets the current time.
     */
    public CacheMap(Map map) {
        dataHash = new HashMap(map);
        timeHash = new HashMap();
        this.storeTimeAll();
        this.startThread();
    }

    public void clear() {
        synchronized (contentsLock) {
            dataHash.clear();
            timeHash.clear();
        }
    }

    /**
     * Only the first key whose value equals the argument is checked. If that entry has expired it
     * is removed from both maps and false is returned; otherwise that key's time is refreshed.
     */
    public boolean containsValue(Object value) throws NullPointerException {
        synchronized(contentsLock) {
            boolean result = dataHash.containsValue(value);
            if (result) {
                Object key = this.getKeyFromValue(value);
                if (this.isExpired(key)) {
                    result = false;
                } else {
                    this.storeTime(key);
                }
            }
            return result;       
        }
    }


    public boolean containsKey(Object key) {
        synchronized(contentsLock) {
            // A key stored with a null value reads as absent, the same as a missing or expired
            // key, and an expired entry is not removed here.
            boolean result = (this.getUnexpiredValue(key) != null);
            if (result) {
                this.storeTime(key);
            }
            return result;     
        }
    }               



    /**
     * The returned view is backed by dataHash; its iterator walks a copy taken under the lock, so
     * the collector may remove entries while it runs.
     */
    public Set entrySet(){
        synchronized(contentsLock) {
            // storeTimeAll first deletes expired Expirable entries and then refreshes every
            // remaining key, so handing out a view counts as an access to all keys.
            this.storeTimeAll();
            return new InternalSynchronizedCollection(dataHash.entrySet());      
        }
    }


    public Object get(Object key) {
        synchronized (contentsLock) {
            // Null is returned for a missing key, a null value and an expired value alike; an
            // expired entry stays stored until containsValue, a view call, putAll or the collector
            // removes it.
            Object result = this.getUnexpiredValue(key);
            if (result != null) {
                this.storeTime(key);
            }
            return result;
        }
    }
    
    public boolean isEmpty() {
        synchronized(contentsLock) {
            // No expiry check is made, so entries that have expired but have not yet been removed
            // are still counted; size behaves the same way.
            return dataHash.isEmpty();
        }
    }

    public Set keySet() {
        synchronized(contentsLock) {
            this.storeTimeAll();
            return new InternalSynchronizedCollection(dataHash.keySet());
        }
    }


    public Object put(Object key, Object value) throws NullPointerException {
        synchronized(contentsLock) {
            // The returned previous value is read without an expiry check, and the key's time is
            // refreshed even when an existing value is replaced.
            Object result = dataHash.put(key,value);
            this.storeTime(key);
            return result;
        }
    }


    public void putAll(Map map) {
        synchronized(contentsLock) {
            dataHash.putAll(map);
            // This refreshes every key, not only the added ones, and first drops any expired
            // Expirable entries.
            this.storeTimeAll();
        }
    }

    public int size() {
        synchronized(contentsLock) {
            return dataHash.size();
        }
    }

    /**
     * Dropping the time entry as well keeps the collector from seeing a key that is no longer
     * cached.
     */
    public Object remove(Object key) {
        synchronized (contentsLock) {
            timeHash.remove(key);
            return dataHash.remove(key);
        }
    }

    public Collection values(){
        synchronized(contentsLock) {
            this.storeTimeAll();
            return new InternalSynchronizedCollection(dataHash.values());
        }
    }


    public void setSleep(long sleepInterval) throws IllegalArgumentException {
        if (sleepInterval < 0) {
            throw new IllegalArgumentException("Sleep interval is less then zero.");
        }
        // A positive interval wakes a collector that is suspended in sleepIsZero; 0 suspends it
        // after its current pass.
        gc.setSleep(sleepInterval);
    }


    public long getSleep(){
        return gc.getSleep();
    }

    public void setPurge(long purgeThreshold) throws IllegalArgumentException {
        if (purgeThreshold < 0) {
            throw new IllegalArgumentException("Purge threshold is less then zero.");
        }        
        // The purge threshold is the idle time in milliseconds after which the collector removes a
        // key; 0 turns that pass off.
        gc.setPurge(purgeThreshold);
    }
    public long getPurge() {
        return gc.getPurge();
    }
    public void clearPurge() {
        this.setPurge(0);
    }
    
    public void setReset(long resetInterval) throws IllegalArgumentException {
        if (resetInterval < 0) {
            throw new IllegalArgumentException("Map Reset is less then zero.");
        }
        // The collector's setReset also restarts lastReset, so the first full clear comes one
        // whole interval after this call.
        gc.setReset(resetInterval);
    }
    public long getReset() {
        return gc.getReset();
    }  
    
    public void clearReset(){
        this.setReset(0);
    }    
    
    public void setExpiration(long expirableItemThreshold) throws IllegalArgumentException {
        if (expirableItemThreshold < 0) {
            throw new IllegalArgumentException("Expiration is less then zero");
        }
        // The new threshold applies on the next read, since it is fetched again on every
        // isValueExpired call.
        synchronized(this.expirationLock) {
            this.expirableItemThreshold = expirableItemThreshold;
        }
    }
    
    /**
     * Both the instance monitor and expirationLock are taken here, while setExpiration takes only
     * expirationLock.
     */
    public final synchronized long getExpiration() {
        synchronized(this.expirationLock) {
            return this.expirableItemThreshold;
        }
    }
    
    public void clearExpiration() {
        this.setExpiration(0);
    }
    
    public void removePartialKey(String keyPortion) {
    	synchronized(this.contentsLock) {
    		String key;
    		// Keys are copied to a list first because this.remove changes dataHash, and removing
    		// while iterating its key set would throw ConcurrentModificationException.
    		// contentsLock is reentrant, so the nested remove calls do not block. Every key must
    		// be a String or the cast fails. For example, with keys "user.1", "user.2" and
    		// "order.1", the portion "user." removes two of them.
    		Iterator keySetIter = dataHash.keySet().iterator();
    		List keys = new ArrayList();
    		
    		while (keySetIter.hasNext()) {
    			keys.add(keySetIter.next());
    		}
    		
    		Iterator keysIter = keys.iterator();
    		while(keysIter.hasNext()) {
    			key = (String)keysIter.next();
    			if (key.startsWith(keyPortion)) {
    				this.remove(key);
    			}
    		}
    	}
    }

    /**
     * Every caller holds contentsLock or runs inside a constructor before the collector starts. An
     * existing holder is updated in place, which the collector also sees through its copied
     * entries.
     */
    private void storeTime(Object key) {
        TimeValue currentTime = (TimeValue) timeHash.get(key);
        if (currentTime == null) {
            currentTime = new TimeValue();
            currentTime.mLastAccessTime = System.currentTimeMillis();
            timeHash.put(key, currentTime);
        } else {
            currentTime.mLastAccessTime = System.currentTimeMillis();
        }
    }
    private void storeTimeAll() {
                        
        // The first pass removes through the iterator so dataHash can shrink while it is walked;
        // the second pass then stamps every surviving key.
        Iterator itr = dataHash.entrySet().iterator();
        Map.Entry entry;
        Object key;
        Object value;                        
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            key = entry.getKey();
            value = entry.getValue();        
            if (this.isValueExpired(key,value)) {
                timeHash.remove(entry.getKey());
                itr.remove();
            }
        }    
        long currentTime = System.currentTimeMillis();
        
        itr = dataHash.keySet().iterator();
        while (itr.hasNext()) {            
            this.storeTime(itr.next());
        }
    }  
    
    /**
     * Linear scan over all keys that stops at the first equal value and returns null when none
     * matches.
     */
    private Object getKeyFromValue(Object value) {
        Object key = null;
        Iterator keyItr = dataHash.keySet().iterator();        
        Object currentKey;
        HashMap hm = this.dataHash;
        while (keyItr.hasNext()) {
            currentKey = keyItr.next();
            if (hm.get(currentKey).equals(value)) {
                key = currentKey;
                break;
            }
        }
        return key;        
    }
    
    /**
     * Only hides an expired value; unlike isExpired, it leaves the entry in both maps.
     */
    private Object getUnexpiredValue(Object key){
        Object value = dataHash.get(key);
        if (this.isValueExpired(key,value)) {
            value = null;
        }
        return value;        
    }
    
    private boolean isExpired(Object key) {
        // For an absent key the value is null, which never counts as expired, so nothing is
        // removed.
        Object value = dataHash.get(key);        
        boolean result = this.isValueExpired(key,value);
        if (result) {
            dataHash.remove(key);
            timeHash.remove(key);
        }
        return result;    
    }
    
    private boolean isValueExpired(Object key, Object value) {
        // Only non-null values implementing Expirable can expire. For example, with expiration
        // 60000 and a last load at 1000, the value is expired once the clock passes 61000.
        boolean result = value != null &&
                        this.getExpiration() != 0 &&                                    
                        value instanceof Expirable &&
                        ((Expirable)value).getLastLoadedTimestamp() + this.getExpiration() < System.currentTimeMillis();
        if (result) {
            if (sE1Logger.isDebug()) {                
                StringBuffer sb = new StringBuffer(286);
                sb.append("Object ");
                sb.append(key);
                sb.append(" has expired.  Removing from CacheMap");
                sE1Logger.debug(LogUtils.SYS_BASE, sb.toString(), null, null, null);
            }            
        }
        return result;
    }
            
    /**
     * Starts the CacheMap's garbage collection thread.  Registers this
     * CacheMap as a listener to the jdecore shutdown event.
     * 
     */
    private void startThread() {
        // All four settings go to 0, so the thread parks in sleepIsZero as soon as it runs.
        this.setSleep(0);
        this.setPurge(0);
        this.setReset(0);     
        this.setExpiration(0);
        // As a daemon, the collector does not keep the JVM alive on its own.
        gc.setDaemon(true);
        NotificationManager.add("SHUTDOWN",this);
        gc.start();
    }

    
    /**
     * Sets the CacheMap's internal flag for shutting down the CacheMap's
     * garbage collection thread.  This method is called by the 
     * NotificationManager as a result of a jdecore SHUTDOWN Event.
     */
    public void notifyEvent(JdeEvent event) {
        // The flag is set before the interrupt so the catch block in run sees it and breaks out.
        shutdownJob = true;
        gc.interrupt();
    }

    static Class loadClass(String className) {
        try {
            // A missing class is turned into NoClassDefFoundError, with the lookup failure kept as
            // its cause.
            return Class.forName(className);
        } catch (ClassNotFoundException err) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(err);
        }
    }
  
    /**
     * An inner class, so it uses the outer map's contentsLock, timeHash, clear and remove
     * directly.
     */
    private class GarbageCollector extends Thread {
        private long sleep;
        private long purge;
        private long reset;
        /**
         * The time the reset period was last restarted, either by setReset or by a clear in run.
         */
        private long lastReset;
        private Object resetlock = new Object();
        private Object purgelock = new Object();
        private Object sleepLock = new Object();
        
        GarbageCollector() {
            super("CacheMap " + CacheMap.this + " garbage collector");
        }

        /**
         * notify wakes a thread waiting in sleepIsZero; if the thread is inside Thread.sleep
         * instead, the new value takes effect when that sleep ends.
         */
        public void setSleep(long sleepTime) {
            synchronized(this.sleepLock) {
                this.sleep = sleepTime;
                this.sleepLock.notify();
            }
        }
        public long getSleep(){
            synchronized(this.sleepLock) {
                return this.sleep;
            }
        }
        public void setPurge(long purgeTime){
            synchronized(this.purgelock) {
                this.purge = purgeTime;
            }
        }
        public long getPurge() {
            synchronized(this.purgelock) {
                return this.purge;
            }
        }
        
        public void setReset(long resetTime){
            synchronized(this.resetlock) {
                this.reset = resetTime;
                this.lastReset = System.currentTimeMillis(); 
                
            }
        }
        public long getReset(){
            synchronized(this.resetlock) {
                return this.reset;
            }
        }   
        /**
         * For example, lastReset 5000 with reset 1000 gives 6000, the earliest time of the next
         * clear.
         */
        private long getNextReset(){
            synchronized(this.resetlock) {
                return this.lastReset + this.reset;
            }            
        }
          
        public void run()  {
            if (sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_BASE, "CacheMap thread has been started.", null, null, null);
            }
            // Catching InterruptedException clears the interrupted status, so unless shutdownJob
            // breaks out, this outer loop simply starts again.
            while(!this.isInterrupted()) { 
                try {
                    // sleepIsZero returns true after it has had to wait, which ends this inner
                    // loop once; the outer loop then calls it again and gets false, since sleep is
                    // now positive.
                    while(!this.sleepIsZero()) {
                        // A reset clears the whole map every reset milliseconds after lastReset.
                        // lastReset is restarted after each clear, so the map is cleared once per
                        // period; for example reset=1000 set at time T clears on the first pass
                        // after T+1000, then again a period later.
                        if (this.getReset() > 0 &&  this.getNextReset() < System.currentTimeMillis()) {
                            if (sE1Logger.isDebug()) {
                                sE1Logger.debug(LogUtils.SYS_BASE, "CacheMap is purging all elements.", null, null, null);
                            }                            
                            // clear takes contentsLock itself, so the reset lock is not held while
                            // the maps are emptied.
                            CacheMap.this.clear();
                            synchronized(this.resetlock) {
                                this.lastReset = System.currentTimeMillis();
                            }
                        }   
                        this.yield();
                        
                        long timeOut = this.getPurge(); 
                        
                        if (timeOut > 0) {                           
                            Set entrySet;
                            // The time entries are copied under the lock so the scan runs without
                            // holding it; the copy still refers to the live TimeValue objects.
                            synchronized(contentsLock) { 
                                entrySet = new HashSet(timeHash.entrySet());
                            }                                                
                            Iterator itr = entrySet.iterator();
                            Map.Entry entry;
                            Object key;
                            while (itr.hasNext()) {
                                entry = (Map.Entry)itr.next();    
                                key = entry.getKey();
                                TimeValue value = (TimeValue) entry.getValue();  
                                // For example, with purge 30000 and a last access at 10000, the
                                // key is removed on the first pass at or after 40000.
                                if (value.mLastAccessTime + timeOut <= System.currentTimeMillis()) {                       
                                    // This calls the outer CacheMap.remove, which takes
                                    // contentsLock for each key and clears both maps.
                                    remove(key);
                                    
                                    if (sE1Logger.isDebug()) {  
                                        sE1Logger.debug(LogUtils.SYS_BASE,"CacheMap has purged element " + key, null, null, null);
                                    }                                    
                                }
                                this.yield();
                            }
                        }
                    
                        // Both this sleep and the wait in sleepIsZero end in the catch block below
                        // when interrupted.
                        this.sleep(this.getSleep());
                    }
                                                  
                } catch (InterruptedException err) {
                    if (sE1Logger.isDebug()) { 
                        sE1Logger.debug(LogUtils.SYS_BASE,"CacheMap thread interrupted.", null, null, null);
                    }
                    // Any other interrupt is only logged, and the outer loop resumes.
                    if (shutdownJob) {
                        break;
                    }
                }                   
            } 
            
        }
        private boolean sleepIsZero() throws InterruptedException {
            boolean result = false;
            synchronized (this.sleepLock) {
                // The check repeats after every wake-up, so a spurious wake-up or a notify with a
                // value of 0 keeps the thread parked; getSleep re-enters sleepLock, which is
                // allowed.
                while (this.getSleep() <= 0) {                
                    result = true;
                    if (sE1Logger.isDebug()) { 
                        sE1Logger.debug(LogUtils.SYS_BASE,"CacheMap thread is now suspended, sleep property is 0",null,null,null);
                    }
                    this.sleepLock.wait();
                    if (sE1Logger.isDebug())  { 
                        sE1Logger.debug(LogUtils.SYS_BASE,"CacheMap thread is resuming, sleep property is " + this.getSleep(),null,null,null);
                    }
                }                 
            }
            return result;
        }
    }
    
    /**
     * A mutable holder, so storeTime can update the time without putting a new object into
     * timeHash.
     */
    private static class TimeValue {
        long mLastAccessTime;
    }      
    
    /**
     * Wraps a live view of dataHash so each single call runs under contentsLock; its iterator
     * walks a copy. Changes made through it bypass timeHash, so removed keys keep a time entry
     * until purged.
     */
    private class InternalSynchronizedCollection  implements Collection, Set {
        /**
         * A live view from dataHash: its key set, entry set or values.
         */
        private Collection delegate;
        
        InternalSynchronizedCollection(Collection delegate) {
            this.delegate = delegate;
        }
        
    
        /**
         * HashMap's views reject add with UnsupportedOperationException; addAll behaves the same
         * way.
         */
        public boolean add(Object obj) {
            synchronized(contentsLock) {
                return delegate.add(obj);    
            }
        }
        
        public boolean addAll(Collection c) {
            synchronized(contentsLock) {
                return delegate.addAll(c);
            }
        }
        
        public void clear() {
            synchronized(contentsLock) {
                delegate.clear();    
            }
        }
        
        public boolean contains(Object obj){
            synchronized(contentsLock) {
                return delegate.contains(obj);    
            }
        }
        
        public boolean containsAll(Collection c) {
            synchronized(contentsLock) {
                return delegate.containsAll(c);    
            }
        }
        
        public boolean equals(Object obj) {
            synchronized(contentsLock) {
                return delegate.equals(obj);    
            }
        }
        public int hashCode() {
            synchronized(contentsLock) {
                return delegate.hashCode();    
            }
        }
              
        public boolean isEmpty()  {
            synchronized(contentsLock) {
                return delegate.isEmpty();    
            }
        }
        
        public Iterator iterator() {
            synchronized(contentsLock) {
                // The iterator walks a snapshot taken under the lock, so entries added or removed
                // later are not seen and no ConcurrentModificationException can occur.
                final Iterator itr = new ArrayList(delegate).iterator();
                return new Iterator() {
                    private Object last;

                    public boolean hasNext() {
                        return itr.hasNext();
                    }

                    public Object next() {
                        return last = itr.next();
                    }

                    // The snapshot's own remove runs first, so calling this before next throws
                    // IllegalStateException before the live view is touched; the entry is then
                    // removed from the view under the lock.
                    public void remove() {
                        itr.remove();
                        InternalSynchronizedCollection.this.remove(last);
                    }
                };
            }
        }
        
        public boolean remove(Object obj) {
            synchronized(contentsLock) {
                return delegate.remove(obj);    
            }
        }
        
        public boolean removeAll(Collection c) {
            synchronized(contentsLock) {
                return delegate.removeAll(c);    
            }
        }
        
        public boolean retainAll(Collection c) {
            synchronized(contentsLock) {
                return delegate.retainAll(c);    
            }
        }
        
        public int size() {
            synchronized(contentsLock) {
                return delegate.size();    
            }
        }
        
        public Object[] toArray()  {
            synchronized(contentsLock) {
                return delegate.toArray();    
            }
        }
        
        /**
         * The delegate's rules for the given array apply, including allocating a new one when it
         * is too small.
         */
        public Object[] toArray(Object[] a) {
            synchronized(contentsLock) {
                return delegate.toArray(a);    
            }
        }

    }

     /**
      * Filled on first use by the logger field's initializer and shared by all instances.
      */
     static Class cacheMapClass;

}
