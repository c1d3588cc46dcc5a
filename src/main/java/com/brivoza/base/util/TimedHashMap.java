package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timed HashMap will automatically remove entries from the HashMap
 * once an elapsed time has been reached on the entry.
 */

public class TimedHashMap
{
  private RunnableMap runnableMap;
  /**
   * One daemon timer thread is shared by every instance, so sweeps of all maps run one after
   * another on it and never keep the JVM alive.
   */
  private static Timer timer = new Timer(true);
  private int timeout;

    private static E1Logger sE1Logger = JdeLog.getE1Logger(TimedHashMap.class.getName());

  /**
   * Instantiate the TimedHashMap
   *
   * @param timeout  - how long, in milliseconds, that a key:value pair
   *                   can be held in memory; unchanged since last check, it
   *                   is released
   * @param interval - how long, in milliseconds, between complete
   *                   sweeps of the <code>Map</code>
   */
  public TimedHashMap(int timeout, int interval)
  {
    this.timeout = timeout;
    runnableMap = new RunnableMap();
    runnableMap.timeout = timeout;

    // The first sweep runs after one interval and then every interval; schedule throws
    // IllegalArgumentException if interval is negative and the task stays unscheduled.
    timer.schedule(runnableMap, interval, interval);
  }



  /**
   * Associate the specified value with the specified key in this map.
   * If the map previously contained a mapping for this key, the old
   * value is replaced.
   *
   * @param key - <code>Object</code> that is a key into the <code>Map</code>
   * @param obj - <code>Object</code> to be stored in the <code>Map</code>
   */
  public void put(Object key, Object obj)
  {
      runnableMap.put(key, obj);
  }

  /**
   * Returns the value to which this map maps the specified key. Returns
   * <code>null</code> if the map contains no mapping for this key. A return
   * value of <code>null</code> does not necessarily indicate that the
   * map contains no mapping for the key; it is also possible that the
   * map explicitly maps the key to <code>null</code>. The containsKey
   * operation may be used to distinguish these two cases.
   *
   * @param key - <code>Object</code> that is a key into the <code>Map</code>
   * @return Object - the <code>Object</code> associated with the key,
   *          <code>null</code> otherwise
   */
  public Object get(Object key)
  {
      return runnableMap.get(key);
  }

  /**
   * Removes the mapping for this key from this map if present.
   *
   * @param key - <code>Object</code> that is a key into the <code>Map</code>
   * @return Object - the <code>Object</code> associated with the key,
   *          <code>null</code> otherwise
   */
  public Object remove(Object key)
  {
      return runnableMap.remove(key);
  }

  /**
   * Returns the number of key-value mappings in this map.
   *
   * @return int - number of key-value mappings in this map
   */
  public int size()
  {
      return runnableMap.size();
  }

  /**
   * Returns a set view of the keys contained in this map.
   * <p/>
   * The set is backed by the map, so changes to the map are reflected
   * in the set, and vice versa. If the map is modified while an
   * iteration over the set is in progress, the results of the iteration
   * are undefined. The set supports element removal, which removes the
   * corresponding mapping from the map, via the Iterator.remove,
   * Set.remove, removeAll, retainAll and clear operations. It does
   * not support the add or addAll operations.
   *
   * @return a set view of the keys contained in this map
   */
  public Set keySet()
  {
      return runnableMap.keySet();
  }

  /**
   * Returns a set view of the mappings contained in this map. Each element
   * in the returned set is a Map.Entry. The set is backed by the map, so
   * changes to the map are reflected in the set, and vice versa. If the
   * map is modified while an iteration over the set is in progress, the
   * results of the iteration are undefined. The set supports element
   * removal, which removes the corresponding mapping from the map, via the
   * Iterator.remove, Set.remove, removeAll, retainAll and clear operations.
   * It does not support the add or addAll operations.
   *
   * @return a set view of the mappings contained in this map
   */
  public Set entrySet()
  {
      return runnableMap.entrySet();
  }

  /**
   * Returns <code>true</code> if this map contains a mapping for the
   * specified key.  More formally, returns <code>true</code> if and only if
   * this map contains at a mapping for a key <code>k</code> such that
   * <code>(key==null ? k==null : key.equals(k))</code>.  (There can be
   * at most one such mapping.)
   *
   * @param key key whose presence in this map is to be tested.
   * @return <code>true</code> if this map contains a mapping for the
   *          specified key.
   */
  public boolean containsKey(Object key)
  {
    return runnableMap.containsKey(key);
  }

  /**
   * Compares against the values held inside the stored TimedObject wrappers, so a value that was
   * put matches its entry.
   */
  public boolean containsValue(Object value)
  {
    return runnableMap.containsValue(value);
  }

  /*
 * Removes all mappings from this map.
 *
 */
  public void clear()
  {
      runnableMap.clear();
  }

  /**
   * Cancels the periodic sweep task once this map is garbage collected.
   */
  protected void finalize()
      throws Throwable
  {
      super.finalize();

      // Guarded because finalize may run more than once; cancel stops future sweeps, but the task
      // stays queued in the shared timer until its next due time.
      if (runnableMap != null)
      {
          runnableMap.cancel();
          runnableMap = null;
      }
  }


  /**
   * An extension of TimerTask that runs at a set interval.
   * Upon run, it will call the <code>cleanup()</code> method to
   * remove items from the <code>Map</code> that have not been
   * accessed in a specified elapsed time.
   */
  private static class RunnableMap extends TimerTask
  {
    private int timeout;

    /**
     * A plain HashMap guarded by this task's lock; it is read and written by callers and by the
     * timer thread during a sweep.
     */
    private HashMap Map = new HashMap();

    /**
     * Associate the specified value with the specified key in this map.
     * If the map previously contained a mapping for this key, the old
     * value is replaced.
     *
     * @param key - <code>Object</code> that is a key into the <code>Map</code>
     * @param obj - <code>Object</code> to be stored in the <code>Map</code>
     */
    synchronized void put(Object key, Object obj)
    {
        if ( sE1Logger.isApp())
        {
            StringBuffer debugMsg = new StringBuffer(286);
            debugMsg.append( "Putting object represented by " )
                    .append( key )
                    .append( " into the TimedHashMap.");
            sE1Logger.app(LogUtils.SYS_BASE, debugMsg.toString(), null, null, null);
        }
        // Wrapping on put starts the entry's age at the time of this call; a second put under the
        // same key replaces the wrapper and so restarts the age.
        Map.put(key, new TimedObject(obj));
    }

    /**
     * Returns the value to which this map maps the specified key. Returns
     * <code>null</code> if the map contains no mapping for this key. A return
     * value of <code>null</code> does not necessarily indicate that the
     * map contains no mapping for the key; it is also possible that the
     * map explicitly maps the key to <code>null</code>. The containsKey
     * operation may be used to distinguish these two cases.
     *
     * @param key - <code>Object</code> that is a key into the <code>Map</code>
     * @return Object - the <code>Object</code> associated with the key,
     *         <code>null</code> otherwise
     */
    synchronized Object get(Object key)
    {
      // A key mapped to a null value still has a non-null wrapper, so only a missing key takes the
      // early return.
      TimedObject tObj = (TimedObject) Map.get(key);

      if ( tObj == null)
      {
          return tObj;
      }

      if ( sE1Logger.isApp())
      {
          StringBuffer debugMsg = new StringBuffer(286);
          debugMsg.append( "Retrieving object represented by " )
                  .append( key )
                  .append( " from the TimedHashMap.");
          sE1Logger.app(LogUtils.SYS_BASE, debugMsg.toString(), null, null, null);
      }
      
      // Only the time recorded by TimedObject counts for expiry; whether reading through getObject
      // refreshes that time depends on TimedObject.
      return tObj.getObject();
    }

    /**
     * Removes the mapping for this key from this map if present.
     *
     * @param key - <code>Object</code> that is a key into the <code>Map</code>
     * @return Object - the <code>Object</code> associated with the key,
     *         <code>null</code> otherwise
     */
    synchronized Object remove(Object key)
    {
        TimedObject obj = (TimedObject) Map.remove(key);
        if ( sE1Logger.isApp())
        {
            StringBuffer debugMsg = new StringBuffer(286);
            debugMsg.append( "Removing object represented by " )
                    .append( key )
                    .append( " from the TimedHashMap.");
            sE1Logger.app(LogUtils.SYS_BASE, debugMsg.toString(), null, null, null);
        }
        // Unwraps the stored value so callers never see the TimedObject wrapper.
        return obj == null ? null : obj.getObject();
    }

    /**
     * Returns the number of key-value mappings in this map.
     *
     * @return int - number of key-value mappings in this map
     */
    synchronized int size()
    {
        return Map.size();
    }

    /**
     * Returns a set view of the keys contained in this map.
     * <p/>
     * The set is backed by the map, so changes to the map are reflected
     * in the set, and vice versa. If the map is modified while an
     * iteration over the set is in progress, the results of the iteration
     * are undefined. The set supports element removal, which removes the
     * corresponding mapping from the map, via the Iterator.remove,
     * Set.remove, removeAll, retainAll and clear operations. It does
     * not support the add or addAll operations.
     *
     * @return a set view of the keys contained in this map
     */
    Set keySet()
    {
        return Map.keySet();
    }

    /**
     * Returns a set view of the mappings contained in this map. Each element
     * in the returned set is a Map.Entry. The set is backed by the map, so
     * changes to the map are reflected in the set, and vice versa. If the
     * map is modified while an iteration over the set is in progress, the
     * results of the iteration are undefined. The set supports element
     * removal, which removes the corresponding mapping from the map, via the
     * Iterator.remove, Set.remove, removeAll, retainAll and clear operations.
     * It does not support the add or addAll operations.
     *
     * @return a set view of the mappings contained in this map
     */
    Set entrySet()
    {
        // The entries carry the values that were put, unwrapped from their TimedObject.
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                final Iterator iter = Map.entrySet().iterator();
                return new Iterator()
                {
                    public boolean hasNext()
                    {
                        return iter.hasNext();
                    }

                    public Object next()
                    {
                        java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
                        return new AbstractMap.SimpleImmutableEntry(entry.getKey(), ((TimedObject) entry.getValue()).getObject());
                    }

                    public void remove()
                    {
                        iter.remove();
                    }
                };
            }

            public int size()
            {
                return Map.size();
            }
        };
    }

    /**
     * Returns <code>true</code> if this map contains a mapping for the
     * specified key.  More formally, returns <code>true</code> if and only if
     * this map contains at a mapping for a key <code>k</code> such that
     * <code>(key==null ? k==null : key.equals(k))</code>.  (There can be
     * at most one such mapping.)
     *
     * @param key key whose presence in this map is to be tested.
     * @return <code>true</code> if this map contains a mapping for the
     *         specified key.
     */
    synchronized boolean containsKey(Object key)
    {
        return Map.containsKey(key);
    }

    synchronized boolean containsValue(Object value)
    {
      Iterator iter = Map.values().iterator();
      while (iter.hasNext())
      {
        Object obj = ((TimedObject) iter.next()).getObject();
        if (value == null ? obj == null : value.equals(obj))
        {
          return true;
        }
      }
      return false;
    }


    /**
     * Removes all mappings from this map.
     *
     */
    synchronized void clear()
    {
        Map.clear();
    }


    /**
     * This method is to remove items based on a supplied <code>List</code>
     * of keys.
     *
     * @param clearList - <code>List</code> of keys to be cleared from the map.
     */
    void clear(List clearList)
    {
      Iterator iter = clearList.iterator();
      while (iter.hasNext())
      {
        Object key = iter.next();
        remove(key);
      }
    }

    /**
     * This method loops through the HashMap to look for entries
     * that have not been accessed in <code>timeout</code> milliseconds.
     * If found, the keys are added to a <code>List</code> of
     * <code>Objects</code> that will be removed from the HashMap.
     */
    synchronized void cleanup()
    {
      // Keys are collected first and removed afterwards, because removing from the map while
      // walking its keySet iterator would throw ConcurrentModificationException.
      List clearList = new LinkedList();

      Iterator iter = Map.keySet().iterator();
      while (iter.hasNext())
      {
        Object key = iter.next();

        TimedObject tObj = (TimedObject) Map.get(key);

        if ( tObj != null)
        {
          long objTime = tObj.getTime();
          long currentTime = System.currentTimeMillis();
          // An entry expires when its time is older than now minus timeout; with timeout 60000 and
          // now 1000000, entries stamped before 940000 are removed.
          long invalidTime = currentTime - timeout;

          if (objTime < invalidTime)
          {
            clearList.add(key);
          }
        }
      }

      clear(clearList);
    }


    /**
     * Runs on the shared timer thread; an unchecked exception here ends that thread and stops
     * sweeps for every TimedHashMap.
     */
    public void run()
    {
      if ( sE1Logger.isApp())
      {
          sE1Logger.app(LogUtils.SYS_BASE, "Looping through the TimedHashMap to look for entries that have not been accessed", null, null, null);
      }
      cleanup();
    }
  }
}
