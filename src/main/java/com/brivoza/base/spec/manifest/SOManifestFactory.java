package com.brivoza.base.spec.manifest;

import com.peoplesoft.pt.e1.base.metadata.manifest.IObjectRef;
import com.peoplesoft.pt.e1.base.metadata.manifest.ISpecManifest;
import com.peoplesoft.pt.e1.base.metadata.manifest.PackageObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes serialized object manifests from a deployed package's manifest, and works out which
 * serialized objects a new deployment makes stale.
 */
public class SOManifestFactory {

    /**
     * Stands for every object: a different package makes all serialized objects stale.
     */
    public static final IObjectRef ALL_OBJECTS = new IObjectRef() {
        // getObjectType returns null for this reference, so callers must check for ALL_OBJECTS
        // before they use the type.
        public String getObjectName() {
            return "*ALL";
        }

        public PackageObjectType getObjectType() {
            return null;
        }

        public String toString() {
            return "all objects";
        }
    };

    private static final SOManifestFactory sInstance = new SOManifestFactory();

    private SOManifestFactory() {
    }

    public static SOManifestFactory getInstance() {
        return sInstance;
    }

    /**
     * A manifest for serialized objects built from the deployed package, with all its updates.
     */
    public SerializedObjectManifest createSOManifest(String pathCode, ISpecManifest specManifest,
            SerializedAuditTrack auditTrack) {
        List updates = new ArrayList();
        String[] names = specManifest.getUpdatePackageNames();
        // The update names keep the order the spec manifest gives. synchSOManifest compares them
        // position by position.
        for (int i = 0; i < names.length; i++) {
            updates.add(new SerializedUpdatePackage(names[i], auditTrack));
        }
        SerializedPackage serializedPackage = new SerializedPackage(specManifest.getPackageName(), auditTrack, updates);
        // The manifest's update time is the time of the audit track.
        return new SerializedObjectManifest(pathCode, serializedPackage, auditTrack.getTime());
    }

    /**
     * Compares the stored manifest with the deployed package. The objects whose serialized form
     * is stale are added to listOfUpdates: ALL_OBJECTS when the package is another one (or its
     * updates no longer start with the stored ones), else the objects of each update package not
     * applied yet.
     *
     * @return the manifest after the deployment; the stored one when nothing changed
     */
    public SerializedObjectManifest synchSOManifest(SerializedObjectManifest liveSoManifest, ISpecManifest specManifest,
            SerializedAuditTrack auditTrack, List listOfUpdates) {
        SerializedPackage live = liveSoManifest.getPackage();
        // Copied into an ArrayList because the Arrays.asList view has a fixed size and more
        // updates are appended below.
        List applied = new ArrayList(Arrays.asList(live.getUpdates()));
        String[] deployed = specManifest.getUpdatePackageNames();
        // The deployed list must be at least as long as the applied one; a shorter list cannot
        // start with the applied updates.
        boolean samePackage = live.getName().equals(specManifest.getPackageName()) && deployed.length >= applied.size();
        // Checks that the applied updates form a prefix of the deployed ones. Applied [U1, U2]
        // with deployed [U1, U2, U3] still counts as the same package. Deployed [U1, U3] does not.
        for (int i = 0; samePackage && i < applied.size(); i++) {
            samePackage = ((SerializedUpdatePackage) applied.get(i)).getName().equals(deployed[i]);
        }
        if (!samePackage) {
            listOfUpdates.add(ALL_OBJECTS);
            // The rebuilt manifest starts over with every deployed update, and the stored audit
            // track is replaced.
            return createSOManifest(liveSoManifest.getPathCode(), specManifest, auditTrack);
        }
        if (deployed.length == applied.size()) {
            // No new updates: listOfUpdates is left untouched and the same instance is returned.
            return liveSoManifest;
        }
        for (int i = applied.size(); i < deployed.length; i++) {
            // Only the objects of update packages not yet applied become stale.
            listOfUpdates.addAll(Arrays.asList(specManifest.getUpdatedObjects(deployed[i])));
            applied.add(new SerializedUpdatePackage(deployed[i], auditTrack));
        }
        // The package keeps its original audit track. Only the newly applied updates carry the
        // current one.
        SerializedPackage updated = new SerializedPackage(live.getName(), live.getAuditTrack(), applied);
        return new SerializedObjectManifest(liveSoManifest.getPathCode(), updated, auditTrack.getTime());
    }
}
