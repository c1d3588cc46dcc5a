/*
 * Drives the SOManifestFactory singleton through three synchronisations of one serialized-object
 * manifest, each against a fake spec manifest from the helper below, and collects stale entries in
 * one shared list. The test clears that list before the third call so that the last assertion sees
 * only that call's entries.
 */
package com.brivoza.base.spec.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.peoplesoft.pt.e1.base.metadata.manifest.IObjectRef;
import com.peoplesoft.pt.e1.base.metadata.manifest.ISpecManifest;
import com.peoplesoft.pt.e1.base.metadata.manifest.PackageObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which serialized objects a deployment makes stale, as the spec map discovery applies it.
 */
class SOManifestFactoryTest {

    /**
     * The one table reference every fake update reports, so any stale entry caused by a new update
     * is this object.
     */
    private static final IObjectRef F0101 = new IObjectRef() {
        public String getObjectName() {
            return "F0101";
        }

        public PackageObjectType getObjectType() {
            return PackageObjectType.TABLE;
        }
    };

    /**
     * Builds a spec manifest with the given package name and update names; every update, whatever
     * its name, lists F0101 as its only object.
     */
    private static ISpecManifest manifest(final String name, final String... updates) {
        return new ISpecManifest() {
            public String getPackageName() {
                return name;
            }

            public String[] getUpdatePackageNames() {
                return updates;
            }

            public IObjectRef[] getUpdatedObjects(String update) {
                return new IObjectRef[] { F0101 };
            }
        };
    }

    @Test
    void newUpdatesStaleTheirObjectsAndAnotherPackageStalesAll() {
        SOManifestFactory factory = SOManifestFactory.getInstance();
        SerializedAuditTrack track = new SerializedAuditTrack(new Date(), "web1", 6015, "JDE");
        SerializedObjectManifest live = factory.createSOManifest("PD920", manifest("PKG1", "UPD1"), track);

        List stale = new ArrayList();
        // Same package and same update list: the factory hands back the very manifest it was given
        // and reports nothing stale.
        assertSame(live, factory.synchSOManifest(live, manifest("PKG1", "UPD1"), track, stale));
        assertEquals(List.of(), stale);

        // UPD2 is the one update not yet in the live manifest, so its single object F0101 is
        // reported, and the result lists both updates under the original path code.
        SerializedObjectManifest updated = factory.synchSOManifest(live, manifest("PKG1", "UPD1", "UPD2"), track, stale);
        assertEquals(List.of(F0101), stale);
        assertEquals(2, updated.getPackage().getUpdates().length);
        assertEquals("PD920", updated.getPathCode());

        stale.clear();
        // A different package name yields the ALL_OBJECTS marker instead of per-object entries,
        // and PKG2 has no updates, so the replacement lists none.
        SerializedObjectManifest replaced = factory.synchSOManifest(updated, manifest("PKG2"), track, stale);
        assertEquals(List.of(SOManifestFactory.ALL_OBJECTS), stale);
        assertEquals(0, replaced.getPackage().getUpdates().length);
    }
}
