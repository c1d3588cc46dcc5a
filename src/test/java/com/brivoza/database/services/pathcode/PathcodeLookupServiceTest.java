/*
 * Tests the pathcode lookup services and the release ranking against an in-memory F00941
 * environment row and F00942 pathcode master row. The environment lookup caches its answer and
 * returns the pathcode with its padding trimmed. The master lookup works with no cache at all. The
 * release test reads the static release flags right after each compareAppsRelease call, so those
 * flags depend on the call order inside it.
 */
package com.brivoza.database.services.pathcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.MemoryDatabaseAccess;

import org.junit.jupiter.api.Test;

class PathcodeLookupServiceTest {

    private final MemoryDatabaseAccess db = new MemoryDatabaseAccess();

    /**
     * The F00941 pathcode is stored padded to "PY920     ", while the F00942 key is stored
     * unpadded. The double compares values exactly, so the master lookup by "PY920" must find an
     * exact match.
     */
    PathcodeLookupServiceTest() throws Exception {
        db.addRow("F00941", new JDBFieldAssignment(
            new JDBField[] { PathcodeLookupService.ENVIRONMENT_FIELD, PathcodeLookupService.PATHCODE_FIELD },
            new Object[] { "JPY920", "PY920     " }));
        db.addRow("F00942", new JDBFieldAssignment(
            new JDBField[] { PathcodeMasterLookupService.PATHCODE_FIELD, PathcodeMasterLookupService.RELEASE_FIELD,
                PathcodeMasterLookupService.XML_FIELD },
            new Object[] { "PY920", "E920 ", "Y" }));
    }

    @Test
    void environmentMapsToCachedPathcode() throws Exception {
        JDBDatabaseAccess access = db.access();
        PathcodeLookupService service = new PathcodeLookupService(access, new JDBServiceCache());
        assertEquals("PY920", service.getPathcodeInformation("JPY920").getPathcode());
        assertEquals("PY920", service.getPathcodeInformation("JPY920").getPathcode());
        // Two lookups of JPY920 led to a single select, so the second answer came from the cache.
        assertEquals(1, db.selects.get("F00941"));
        // An environment with no F00941 row yields null rather than an exception.
        assertNull(service.getPathcodeInformation("JDV920"));

        // A null cache is accepted. The stored release "E920 " comes back trimmed, and the XML
        // flag "Y" reads as true.
        PathcodeMasterEntry master = new PathcodeMasterLookupService(access, null).getPathcodeInformation("PY920");
        assertEquals("E920", master.getRelease());
        assertTrue(master.isXML());
    }

    @Test
    void releaseIsComparedByRankAndUnknownEnvironmentRanksLowest() throws Exception {
        AppsReleaseInfo info = AppsReleaseInfo.getSingleton();
        assertInstanceOf(AppReleaseInfoImpl.class, info);
        // Each db.access() call gives a fresh proxy over the same rows, so this comparison sees
        // the F00941 and F00942 rows set up above.
        assertEquals(0, info.compareAppsRelease(db.access(), "JPY920", "STAGING"));
        assertFalse(AppsReleaseInfo.isPreE91AppsRelease());

        // An unknown environment ranks below every release.
        assertTrue(info.compareAppsRelease(db.access(), "NOSUCH", "B732") < 0);
        // The failed lookup leaves RELEASE_ERROR as the last release fetched, and the static
        // isPreE90AppsRelease check then answers true.
        assertEquals(AppsReleaseInfo.RELEASE_ERROR, info.getLastReleaseFetched());
        assertTrue(AppsReleaseInfo.isPreE90AppsRelease());
    }
}
