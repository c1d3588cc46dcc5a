package com.brivoza.base.spec.manifest;

import java.io.Serializable;
import java.util.Date;

/**
 * Who brought the serialized objects in line with a deployment, and when: the time, the host of
 * this server, the enterprise server port and the user of the session.
 */
public class SerializedAuditTrack implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored manifests readable after compatible changes to the
     * class.
     */
    static final long serialVersionUID = 1L;

    private final Date time;
    private final String host;
    private final int port;
    private final String user;

    public SerializedAuditTrack(Date time, String host, int port, String user) {
        this.time = time;
        this.host = host;
        this.port = port;
        this.user = user;
    }

    /**
     * Package-private. SOManifestFactory uses this as the manifest's update time.
     */
    Date getTime() {
        return this.time;
    }

    public String toString() {
        return this.time + " by " + this.user + " on " + this.host + " (enterprise server port " + this.port + ")";
    }
}
