package com.brivoza.database.services.spec;

import com.brivoza.base.spec.manifest.SerializedObjectManifest;

import java.util.Date;

/**
 * The SpecMapControler's state: its status and when it was set, the serialized object manifest
 * the specs are in sync with, and when the last waiting message was logged.
 */
class SpecMapControlerState implements SpecMapInfo {

    private SpecMapControlerStatus status = SpecMapControlerStatus.UNDEFINED;
    /**
     * Starts at construction time, so getStateTimestamp never returns null even before the first
     * setStatus.
     */
    private Date stateTimestamp = new Date();
    /**
     * Starts at the epoch rather than now, so it reads as older than any real log time.
     */
    private Date lastLogTimestamp = new Date(0L);
    /**
     * Null until setSOManifest is called.
     */
    private SerializedObjectManifest soManifest;

    public SpecMapControlerStatus getStatus() {
        return this.status;
    }

    /**
     * Sets the status; the state timestamp becomes now.
     */
    void setStatus(SpecMapControlerStatus status) {
        this.status = status;
        // Updated on every call, even when the status does not change, so it marks the last set
        // rather than the last change.
        this.stateTimestamp = new Date();
    }

    public Date getStateTimestamp() {
        // Returns the stored Date itself, so a caller that changes it changes this state.
        return this.stateTimestamp;
    }

    Date getLastLogTimestamp() {
        return this.lastLogTimestamp;
    }

    void setLastLogTimestamp(Date lastLogTimestamp) {
        this.lastLogTimestamp = lastLogTimestamp;
    }

    SerializedObjectManifest getSOManifest() {
        return this.soManifest;
    }

    void setSOManifest(SerializedObjectManifest soManifest) {
        this.soManifest = soManifest;
    }
}
