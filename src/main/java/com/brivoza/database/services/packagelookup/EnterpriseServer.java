/*
 * Immutable pair of an enterprise server's host name and port, built by PackageLookupService from
 * the OCM mapping.
 */
package com.brivoza.database.services.packagelookup;

/**
 * An enterprise server, by host name and JDENet port.
 */
public class EnterpriseServer {

    private final String hostname;
    private final int port;

    public EnterpriseServer(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * e.g. host srv1 with port 6017 prints as srv1:6017.
     */
    public String toString() {
        return this.hostname + ":" + this.port;
    }
}
