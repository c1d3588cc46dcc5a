/*
 * Takes a key iterator from a CacheMap, lets the map's own purge empty the map, and expects that
 * iterator to still yield both keys it held when it was created.
 */
package com.brivoza.base.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CacheMapTest {

    @Test
    void keyIteratorSurvivesTheCollectorPurgingTheMap() {
        CacheMap map = new CacheMap();
        map.put("a", "1");
        map.put("b", "2");
        Iterator keys = map.keySet().iterator();

        map.setPurge(1);
        map.setSleep(1);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the purge, yielding instead of sleeping; if the map never
        // empties, the assertTrue below fails.
        while (!map.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        map.setSleep(0);
        assertTrue(map.isEmpty());

        Set seen = new HashSet();
        // The map is empty by now, yet both keys are expected from the iterator taken earlier.
        keys.forEachRemaining(seen::add);
        assertEquals(Set.of("a", "b"), seen);
    }
}
