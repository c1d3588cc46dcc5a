/*
 * Puts one entry into a TimedHashMap and checks that its entrySet gives back the key and value as
 * stored. It also checks that removing through the entry iterator leaves the map empty.
 */
package com.brivoza.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimedHashMapTest {

    @Test
    void entrySetHoldsTheStoredValues() {
        TimedHashMap map = new TimedHashMap(60000, 60000);
        map.put("a", "1");

        Iterator entries = map.entrySet().iterator();
        Map.Entry entry = (Map.Entry) entries.next();
        assertEquals("a", entry.getKey());
        assertEquals("1", entry.getValue());
        entries.remove();
        assertEquals(0, map.size());
    }
}
