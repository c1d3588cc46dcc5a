package com.brivoza.base.spec.manifest;

import java.io.Serializable;

/**
 * An update package whose changes the serialized objects take into account, with the audit track
 * of when that happened.
 */
public class SerializedUpdatePackage implements Serializable {

    static final long serialVersionUID = 1L;

    private final String name;
    private final SerializedAuditTrack auditTrack;

    SerializedUpdatePackage(String name, SerializedAuditTrack auditTrack) {
        this.name = name;
        this.auditTrack = auditTrack;
    }

    String getName() {
        return this.name;
    }

    public boolean equals(Object o) {
        // Equality is by name only, so the same update applied at different times compares equal.
        return o instanceof SerializedUpdatePackage && this.name.equals(((SerializedUpdatePackage) o).name);
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    public String toString() {
        return this.name + ", applied " + this.auditTrack;
    }
}
