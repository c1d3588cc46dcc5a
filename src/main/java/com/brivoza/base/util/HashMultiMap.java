/*
 * Keeps each key's values in a LinkedList inside a HashMap, plus a running total of values across
 * all keys in size. Each add or remove path adjusts that total, so size() and isEmpty() never walk
 * the lists. A key can also exist with an empty list.
 */
package com.brivoza.base.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link MultiMap} that maps each key to a list
 * of values, allowing multiple values per key.
 *
 * @see MultiMap
 */
public class HashMultiMap implements MultiMap {
    private Map contents;
    /**
     * Total number of values over all keys, not the number of keys.
     */
    private int size;

    public HashMultiMap() {
        contents = new HashMap();
        size = 0;
    }

    public void clear() {
        contents.clear();
        size = 0;
    }

    public boolean containsKey(Object key) {
        return contents.containsKey(key);
    }

    public boolean containsValue(Object value) {
        Set keys = contents.keySet();
        for (Iterator itr = keys.iterator(); itr.hasNext();) {
            List li = (List) contents.get(itr.next());
            if (li.contains(value)) return true;
        }
        return false;
    }

    public List get(Object key) {
        List li = (List) contents.get(key);
        // Unmodifiable view, so callers cannot add or remove values without going through the size
        // counter.
        if (li == null) return null;
        else return Collections.unmodifiableList(li);
    }

    public Object get(Object key, int index) {
        List li = (List) contents.get(key);
        if (li == null) return null;
        else return li.get(index);
    }

    public boolean isEmpty() {
        return (size == 0) ? true : false;
    }

    public Set keySet() {
        return contents.keySet();
    }

    public void put(Object key) {
        // Registers the key with an empty list and leaves size unchanged; an existing key keeps
        // its values.
        if (!contents.containsKey(key)) contents.put(key, new LinkedList());
    }

    public Object put(Object key, Object value) {
        List li = null;
        if (contents.containsKey(key)) li = (List) contents.get(key);
        else {
            li = new LinkedList();
            contents.put(key, li);
        }
        // LinkedList.add always returns true, so duplicate values are stored and counted again.
        boolean newlyAdded = li.add(value);
        if (newlyAdded) size++;
        return value;
    }

    public List remove(Object key) {
        List list = (List) contents.remove(key);
        if (list != null) size -= list.size();
        return list;
    }

    public Object remove(Object key, int index) {
        List li = (List) contents.get(key);
        if (li == null) return null;
        else {
            // An out-of-range index throws here, before size is decremented, so the count stays
            // consistent. A primitive int argument selects this overload; an Integer object
            // selects the value overload below.
            Object object = li.remove(index);
            size--;
            return object;
        }
    }

    public boolean remove(Object key, Object value) {
        List li = (List) contents.get(key);
        if (li == null) return false;
        else {
            boolean removed = li.remove(value);
            if (removed) size--;
            return removed;
        }
    }

    public int size() {
        return size;
    }

    public int size(Object key) {
        if (!contents.containsKey(key)) return 0;
        else return ((List) contents.get(key)).size();
    }
}
