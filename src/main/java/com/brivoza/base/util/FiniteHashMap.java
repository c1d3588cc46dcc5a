package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A FiniteHashMap is a HashMap that will hold up to a specified number of
 * entries. Once full, the oldest entry (entries) will be removed before the
 * next is added. This cycle will continue throughout the lifespan of the
 * FiniteHashMap. This class is not thread safe.
 * The entries that are removed default to the oldest. This can be overwritten
 * in the constructor to a specified number of entries. Any outside
 * synchronization required is to be handled in the classes that use a
 * FiniteHashMap object.
 * 
 */
public class FiniteHashMap {

	/**
	 * Holds the entries; when bounded, list holds the same keys oldest first.
	 */
	private HashMap Map;

	private LinkedList list;

	/**
	 * The largest size that this FiniteHashMap can grow to.
	 */
	private int maxEntries;

	/**
	 * The number of eldest entries to purge out whenever the maxEntries size is
	 * reached.
	 */
	private int purgeOldEntries;

	/**
	 * Used when the developer states they do not wish to have a maximum number
	 * of entries in the Finite Hashmap
	 */
	private final static int INFINTE_MAP_SIZE = 0;

	private static E1Logger sE1Logger = JdeLog.getE1Logger((FiniteHashMap.finiteHashMapClass == null ? (FiniteHashMap.finiteHashMapClass = classForName("com.brivoza.base.util.FiniteHashMap")) : FiniteHashMap.finiteHashMapClass).getName());

	/**
	 * Create a new FiniteHashMap object with a maxEntries size is and defaults
	 * to clearing only the single oldest entry in the map
	 * 
	 * @param maxEntries
	 *          Maximum number of entries in map
	 */
	public FiniteHashMap(int maxEntries) {
		this(maxEntries, 1);
	}

	/**
	 * Creates a new FininteHashMap with a maximum entry size of maxEntries and a
	 * purgeOldEntries size of that passed in
	 * 
	 * @param maxEntries
	 *          Maximum number of entries in map
	 * @param purgeOldEntries
	 *          Number of entries to remove out at a time
	 * 
	 * @throws IllegalArgumentException
	 *           if maxEntries < 0
	 */
	public FiniteHashMap(int maxEntries, int purgeOldEntries) {
		// The bound is stored before validation, but a negative value still throws before the
		// object is usable.
		this.maxEntries = maxEntries;

		// Always being prepared for the worst- bad data consistency
		if (maxEntries < 0) { throw new IllegalArgumentException("maxEntries"); }

		// If developer wishes to purge out more than the list holds
		if (maxEntries >= purgeOldEntries) {
			// purgeOldEntries is capped at maxEntries, so purge 5 with max 3 removes 3.
			this.purgeOldEntries = purgeOldEntries;
		} else {
			this.purgeOldEntries = maxEntries;
		}

		Map = new HashMap();
		list = new LinkedList();
	}

	/**
	 * <p>
	 * This is used to put both the first element in, containing key and value and
	 * any other elements in. In the case that the list is already full, it will
	 * remove the oldest element and then add the new object.
	 * </p>
	 * <p>
	 * The above scenario is the scenario for when the maxEntries is not defined
	 * as an infinite map. It will retain its first behaviors
	 * </p>
	 * 
	 * @return The elements that were removed at the same time as the new one is
	 *         added to the map.. Otherwise this will return null.
	 */
	public Object[] put(Object key, Object value) {
		if (sE1Logger.isDebug()) {
			StringBuffer sb = new StringBuffer(286);
			sb.append("Putting object represented by ");
			sb.append(key);
			sb.append(" into the FiniteHashMap.");
			sE1Logger.debug(LogUtils.SYS_BASE, sb.toString(), null, null, null);
		}

		// This will make the map infinite and do not break anything when the
		// remove is called.
		if (maxEntries == INFINTE_MAP_SIZE) {
			// With size 0 the list is never touched, so removeOldestEntries is never reached.
			Map.put(key, value);
			return null;
		} else {
			// Eviction only fires at exactly maxEntries, even when key is already present;
			// updating an existing key in a full map still evicts entries.
			if (size() == maxEntries) {
				Object[] oldObjects = removeOldestEntries(); // remove eldest entries
				Map.put(key, value); // put in new entry
				// Removing then adding moves an existing key to the end instead of duplicating it.
				list.remove(key);
				list.add(key);
				return oldObjects;
			} else {
				Map.put(key, value);
				list.remove(key);
				list.add(key);
				return null;
			}
		}
	}

	/**
	 * This returns an Object based on the passed in key. Because of the map and
	 * list combination, this is considered an access.
	 */
	public Object get(Object key) {
		if (sE1Logger.isDebug()) {
			StringBuffer sb = new StringBuffer(286);
			sb.append("Retrieving object represented by ");
			sb.append(key);
			sb.append(" from the FiniteHashMap.");
			sE1Logger.debug(LogUtils.SYS_BASE, sb.toString(), null, null, null);
		}

		if (maxEntries == INFINTE_MAP_SIZE) {
			return Map.get(key);
		} else {
			// Getting the object will alter the list. Remove it and add it at end
			if (list.remove(key)) {
				list.add(key);
			}
			return Map.get(key);
		}
	}

	/**
	 * This will remove an element from the HashMap.
	 */
	public Object remove(Object key) {
		if (sE1Logger.isDebug()) {
			StringBuffer sb = new StringBuffer(286);
			sb.append("Removing object represented by ");
			sb.append(key);
			sb.append(" from the FiniteHashMap.");
			sE1Logger.debug(LogUtils.SYS_BASE, sb.toString(), null, null, null);
		}

		if (maxEntries == INFINTE_MAP_SIZE) {
			return Map.remove(key);
		} else {
			list.remove(key);
			return Map.remove(key);
		}
	}

	/**
	 * Returns number of elements in map
	 */
	public int size() {
		return (Map.size());
	}

	/**
	 * Returns a Set containing the keys in the HashMap
	 */
	public Set keySet() {
		return (Map.keySet());
	}

	/**
	 * Returns a Set containing the entries of this map
	 */
	public Set entrySet() {
		return (Map.entrySet());
	}

	/**
	 * Returns true if the map contains the the given key
	 */
	public boolean containsKey(Object key) {
		return (Map.containsKey(key));
	}

	/**
	 * Returns true if the map contains the the given value
	 */
	public boolean containsValue(Object value) {
		return (Map.containsValue(value));
	}

	/**
	 * Removes all elements from the Map and list.
	 */
	public void clear() {
		Map.clear(); // clear HashMap
		list.clear(); // clear list
	}

	/**
	 * This returns an array of the purgeOldEntries Objects that were removed. The
	 * number of elements removed is determined when this object is instantiated.
	 * Only removes when max entries has been met.
	 */
	private Object[] removeOldestEntries() {
		// The array holds purgeOldEntries slots; unused slots stay null if fewer keys exist.
		Object[] eldestObjs = new Object[purgeOldEntries];
		Iterator elements = list.iterator();
		List eldestElements = new LinkedList();

		// pull the purgeOldEntries number of the eldest entries and remove them
		int count = 0;
		while (elements.hasNext() && count < purgeOldEntries) {
			eldestElements.add(elements.next());
			count++;
		}

		// Remove each elements, and add it to the return value
		int objLoc = 0;
		elements = eldestElements.iterator();
		while (elements.hasNext()) {
			// Goes through remove so the list and map stay in step; the keys are copied first to
			// avoid modifying list while iterating it.
			eldestObjs[objLoc] = remove(elements.next());
			objLoc++;
		}

		return eldestObjs;
	}

	// Resolves a class by name for the logger lookup above
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static Class finiteHashMapClass;

}
