/*
 * A Map that forwards all reads and writes to a delegate map (a new HashMap unless one is
 * supplied) while keeping two CachedArray snapshots, one over the delegate's keys and one over its
 * entries. put, putAll, remove and clear call markChange on both caches before forwarding. The
 * keySet and entrySet views nest two CachedArraySet wrappers, each tied to one cache, so changes
 * made through a view also reach both. values() is built on entrySet(), and getCachedValueArray
 * derives a typed value array from the cached entries.
 */
package com.brivoza.base.util;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Caches key and entry arrays separately; every mutator must invalidate both.
 */
public class CachedArrayMap
  implements Map
{
  private Map delegate;
  private CachedArray cachedKeyArray;
  private CachedArray cachedEntryArray;
  private Class valueType;
/**
 * Shared by all instances: it is loaded on the first typed construction and reused by later ones.
 */
static Class mapEntryClass;

  public CachedArrayMap()
  {
    // valueType stays null in the untyped constructors, so getCachedValueArray throws
    // NullPointerException for them.
    this.valueType = null;

    this.delegate = new HashMap();
    this.cachedKeyArray = new CachedArray(this.delegate.keySet());
    this.cachedEntryArray = new CachedArray(this.delegate.entrySet());
  }

  public CachedArrayMap(Class keyType, Class valueType) {
    // valueType is assigned only at the end, after both null checks and the cache setup have
    // passed.
    this.valueType = null;

    if (keyType == null) {
      throw new NullPointerException("keyType");
    }

    if (valueType == null) {
      throw new NullPointerException("valueType");
    }

    this.delegate = new HashMap();
    this.cachedKeyArray = new CachedArray(this.delegate.keySet(), keyType);
    // Entries are cached as a Map.Entry[] so getCachedValueArray can cast them and read their
    // values.
    this.cachedEntryArray = new CachedArray(this.delegate.entrySet(), mapEntryClass == null ? (mapEntryClass = loadClass("java.util.Map$Entry")) : mapEntryClass);

    this.valueType = valueType;
  }

  /**
   * The given map is stored, not copied, so changes made directly to it go through no markChange
   * call here.
   */
  public CachedArrayMap(Map delegate) {
    this.valueType = null;

    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    this.delegate = delegate;
    this.cachedKeyArray = new CachedArray(delegate.keySet());
    this.cachedEntryArray = new CachedArray(delegate.entrySet());
  }

  public CachedArrayMap(Map delegate, Class keyType, Class valueType) { this.valueType = null;

    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (keyType == null) {
      throw new NullPointerException("keyType");
    }

    if (valueType == null) {
      throw new NullPointerException("valueType");
    }

    this.delegate = delegate;
    this.cachedKeyArray = new CachedArray(delegate.keySet(), keyType);
    // Uses the same lazily loaded entry type as the two-argument typed constructor.
    this.cachedEntryArray = new CachedArray(delegate.entrySet(), mapEntryClass == null ? (mapEntryClass = loadClass("java.util.Map$Entry")) : mapEntryClass);

    this.valueType = valueType;
  }

  /**
   * Builds a new value array on each call from the cached entries; it is not cached itself.
   */
  public Object[] getCachedValueArray()
  {
    // The cast needs the entry cache to hold a Map.Entry[], which the typed constructors request
    // explicitly.
    Map.Entry[] entry = (Map.Entry[])this.cachedEntryArray.getContents();
    // For example, three cached entries with a valueType of String give a String[3], filled in
    // entry order.
    Object[] value = (Object[])Array.newInstance(this.valueType, entry.length);

    for (int i = 0; i < value.length; i++) {
      value[i] = entry[i].getValue();
    }

    return value;
  }

  public Object[] getCachedKeyArray() {
    return this.cachedKeyArray.getContents();
  }

  public Class getValueType() {
    return this.valueType;
  }

  public Class getKeyType() {
    // The key type is not stored separately; it is read back from the key cache.
    return this.cachedKeyArray.getType();
  }

  public void clear() {
    // Both caches are marked before forwarding, so a delegate call that throws still leaves them
    // flagged.
    this.cachedKeyArray.markChange();
    this.cachedEntryArray.markChange();
    this.delegate.clear();
  }

  /**
   * Read methods here skip markRead, since neither array can be primed through this class.
   */
  public boolean containsKey(Object key) {
    return this.delegate.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return this.delegate.containsValue(value);
  }

  /**
   * The returned view shares cachedEntryArray and wraps a view sharing cachedKeyArray, so edits
   * through it invalidate both caches.
   */
  public Set entrySet() {
    return new CachedArraySet(new CachedArraySet(this.delegate.entrySet(), this.cachedKeyArray), this.cachedEntryArray);
  }

  public boolean equals(Object obj) {
    return this.delegate.equals(obj);
  }

  public Object get(Object key) {
    return this.delegate.get(key);
  }

  public int hashCode() {
    return this.delegate.hashCode();
  }

  public boolean isEmpty() {
    return this.delegate.isEmpty();
  }

  public Set keySet() {
    // Mirrors entrySet: the inner wrapper is tied to the entry cache and the outer one to the key
    // cache, so edits through either view mark both.
    return new CachedArraySet(new CachedArraySet(this.delegate.keySet(), this.cachedEntryArray), this.cachedKeyArray);
  }

  public Object put(Object key, Object value)
  {
    this.cachedKeyArray.markChange();
    this.cachedEntryArray.markChange();
    return this.delegate.put(key, value);
  }

  public void putAll(Map t) {
    this.cachedKeyArray.markChange();
    this.cachedEntryArray.markChange();
    this.delegate.putAll(t);
  }

  public Object remove(Object key) {
    this.cachedKeyArray.markChange();
    this.cachedEntryArray.markChange();
    return this.delegate.remove(key);
  }

  public int size() {
    return this.delegate.size();
  }

  /**
   * values() walks entrySet(), so removals through it invalidate both cached arrays.
   */
  public Collection values() {
    return new AbstractCollection() {
      public Iterator iterator() {
        final Iterator it = entrySet().iterator();
        return new Iterator() {
          public boolean hasNext() {
            return it.hasNext();
          }

          public Object next() {
            // Each step unwraps one entry from the entry view and returns only its value.
            return ((Map.Entry)it.next()).getValue();
          }

          public void remove() {
            // Removal goes through the entry view's iterator, which is how it reaches the caches.
            it.remove();
          }
        };
      }

      public int size() {
        // Reports the map's size directly instead of counting by iteration.
        return CachedArrayMap.this.size();
      }
    };
  }
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // A missing class becomes a NoClassDefFoundError that keeps the ClassNotFoundException as
      // its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
