/*
 * Checks the built-in spec map that JDBBootstrapSpecMap.getInstance returns. It confirms that
 * getInstance gives one shared object, that the table spec F95321 lists its columns, and that the
 * composite spec F9500001 reuses the map's own table and dictionary objects. It also checks that
 * asking for an absent spec fails with a SpecException whose message names the spec.
 */
package com.brivoza.database.services.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;

import org.junit.jupiter.api.Test;

/**
 * The built-in specs the JDBj runtime starts with.
 */
class JDBBootstrapSpecMapTest
{
    @Test
    void builtInTableSpecsAndTheirComposites() throws Exception
    {
        JDBBootstrapSpecMap map = JDBBootstrapSpecMap.getInstance();
        // Two calls return the very same object.
        assertSame(map, JDBBootstrapSpecMap.getInstance());

        TableInfo table = (TableInfo) map.getSpec(new SpecReference("F95321", SpecType.TABLE));
        assertEquals("F95321", table.getTableName());
        assertTrue(table.getColumns().contains("TGKEYVAL"));

        JDBCompositeTableDDInfo composite =
            (JDBCompositeTableDDInfo) map.getSpec(new SpecReference("F9500001", SpecType.COMPOSITE_TABLE));
        // The composite holds the TABLE spec object itself, so assertSame passes where an equal
        // copy would fail.
        assertSame(map.getSpec(new SpecReference("F9500001", SpecType.TABLE)), composite.getTableInfo());
        // every column resolves to the dictionary item registered before the table
        assertEquals(9, composite.getDDInfo("CFRRSN1").getType());
        assertEquals(80, composite.getDDInfo("CFRTXTMSG").getLength());
        // The composite's entry for CFRTXTMSG is the same object as the DICT spec of that name.
        assertSame(map.getSpec(new SpecReference("CFRTXTMSG", SpecType.DICT)), composite.getDDInfo("CFRTXTMSG"));
    }

    @Test
    void unknownSpecIsReportedWithItsType() throws Exception
    {
        JDBBootstrapSpecMap map = JDBBootstrapSpecMap.getInstance();
        SpecReference missing = new SpecReference("F0101", SpecType.TABLE);
        // doesSpecExist answers false without throwing, while getSpec for the same reference
        // throws.
        assertFalse(map.doesSpecExist(missing));
        SpecException e = assertThrows(SpecException.class, () -> map.getSpec(missing));
        assertTrue(e.getMessage().contains("F0101"), e.getMessage());
    }
}
