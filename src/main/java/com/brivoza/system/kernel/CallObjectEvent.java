package com.brivoza.system.kernel;

/**
 * One completed enterprise server request (a business function call or a remote environment
 * initialization) as reported to the CallObjectStatsManager: where it ran, what it called, how
 * long it took and its error code (0 when it succeeded).
 */
public class CallObjectEvent {

    final String host;
    final int port;
    final String name;
    /**
     * time and errCode feed the statistics of the function named by name on this host.
     */
    final long time;
    final int errCode;

    public CallObjectEvent(String host, int port, String name, long time, int errCode) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.time = time;
        this.errCode = errCode;
    }
}
