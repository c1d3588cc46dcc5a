package com.brivoza.system.kernel;

/**
 * A kernel process on an enterprise server that is marked for recycling, as the server reported
 * it: the server's host and port, the kernel's process ID, its recycle flags and its ID.
 */
public class KernelRecycleInfo {

    /**
     * The fields are final and set only here, so an entry never changes once built. The class does
     * not override equals, so two entries with the same values are still different objects.
     */
    private final String host;
    private final int port;
    private final long pid;
    private final long flags;
    private final long id;

    public KernelRecycleInfo(String host, int port, long pid, long flags, long id) {
        this.host = host;
        this.port = port;
        this.pid = pid;
        this.flags = flags;
        this.id = id;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public long getPID() {
        return this.pid;
    }

    /**
     * This is the only place that exposes flags and id; no getter returns them.
     */
    public String toString() {
        return this.host + ":" + this.port + " PID:" + this.pid + " flags:" + this.flags + " ID:" + this.id;
    }
}
