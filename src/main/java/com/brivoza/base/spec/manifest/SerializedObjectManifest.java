package com.brivoza.base.spec.manifest;

import java.io.Serializable;
import java.util.Date;

/**
 * What the stored serialized objects of a path code were built from: the path code, the package
 * with its applied updates, and when the manifest was last updated. SOManifestFactory makes them.
 */
public class SerializedObjectManifest implements Serializable {

    static final long serialVersionUID = 1L;

    private final String pathCode;
    private final SerializedPackage serializedPackage;
    private final Date updated;

    /**
     * Package-private, so manifests are made only within this package, by SOManifestFactory.
     */
    SerializedObjectManifest(String pathCode, SerializedPackage serializedPackage, Date updated) {
        this.pathCode = pathCode;
        this.serializedPackage = serializedPackage;
        this.updated = updated;
    }

    public String getPathCode() {
        return this.pathCode;
    }

    public SerializedPackage getPackage() {
        return this.serializedPackage;
    }

    public Date getUpdated() {
        return this.updated;
    }

    /**
     * Two manifests are equal when they describe the same path code, package and updates.
     */
    public boolean equals(Object o) {
        // null and other types give false.
        if (!(o instanceof SerializedObjectManifest)) {
            return false;
        }
        SerializedObjectManifest other = (SerializedObjectManifest) o;
        // The update time is left out, so a manifest rebuilt from the same package and updates
        // equals the stored one.
        return this.pathCode.equals(other.pathCode) && this.serializedPackage.equals(other.serializedPackage);
    }

    public int hashCode() {
        // Built from the same fields as equals, so equal manifests hash alike.
        return this.pathCode.hashCode() ^ this.serializedPackage.hashCode();
    }

    public String toString() {
        return "path code " + this.pathCode + ", updated " + this.updated;
    }
}
