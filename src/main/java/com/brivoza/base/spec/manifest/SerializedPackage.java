/*
 * Holds the name of the package the serialized objects were built from, its audit track and its
 * own copy of the applied update packages, kept in the order they were applied.
 */
package com.brivoza.base.spec.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The package the serialized objects were built from, and the update packages applied since.
 */
public class SerializedPackage implements Serializable {

    static final long serialVersionUID = 1L;

    private final String name;
    private final SerializedAuditTrack auditTrack;
    private final List updates;

    SerializedPackage(String name, SerializedAuditTrack auditTrack, List updates) {
        this.name = name;
        this.auditTrack = auditTrack;
        // Copies the list so that later changes to the caller's list, such as the applied list
        // that synchSOManifest keeps growing, do not change this package.
        this.updates = new ArrayList(updates);
    }

    String getName() {
        return this.name;
    }

    SerializedAuditTrack getAuditTrack() {
        return this.auditTrack;
    }

    public SerializedUpdatePackage[] getUpdates() {
        return (SerializedUpdatePackage[]) this.updates.toArray(new SerializedUpdatePackage[this.updates.size()]);
    }

    public boolean equals(Object o) {
        if (!(o instanceof SerializedPackage)) {
            return false;
        }
        SerializedPackage other = (SerializedPackage) o;
        // Audit tracks are not compared, because update packages compare by name only, so two
        // packages are equal when their names and update name sequences match.
        return this.name.equals(other.name) && this.updates.equals(other.updates);
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    public String toString() {
        return this.name + ", serialized " + this.auditTrack + ", " + this.updates.size() + " update(s)";
    }
}
