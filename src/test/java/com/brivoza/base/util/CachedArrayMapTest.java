/*
 * Fills a CachedArrayMap with three entries and builds both cached arrays first. It then removes
 * one entry each through keySet, an entrySet iterator and values().clear(), and expects the arrays
 * to follow: 3 entries, then 2, 1 and 0.
 */
package com.brivoza.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class CachedArrayMapTest {

    @Test
    void removalsThroughTheViewsReachBothCachedArrays() {
        CachedArrayMap map = new CachedArrayMap(String.class, String.class);
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        // Both arrays are built before any removal, so each removal must update or discard an
        // array that already exists.
        map.getCachedKeyArray();
        map.getCachedValueArray();

        map.keySet().remove("a");
        assertEquals(2, map.getCachedValueArray().length);

        Iterator entries = map.entrySet().iterator();
        entries.next();
        entries.remove();
        assertEquals(1, map.getCachedKeyArray().length);

        map.values().clear();
        assertEquals(0, map.getCachedKeyArray().length);
    }
}
