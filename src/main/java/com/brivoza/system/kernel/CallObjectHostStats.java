/*
 * Keeps call statistics for one server, one entry per function name. update files each event under
 * its function and creates the entry the first time that name is seen. toString prints the host
 * followed by one indented line per function.
 */
package com.brivoza.system.kernel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The call statistics of one enterprise server ("host:port"), kept per business function.
 */
public class CallObjectHostStats {

    private final String hostName;
    /** business function name -> CallObjectStats */
    private final Hashtable stats = new Hashtable();

    public CallObjectHostStats(String hostName) {
        this.hostName = hostName;
    }

    void update(CallObjectEvent event) {
        CallObjectStats functionStats;
        // The lookup and the insert share one lock, so two threads reporting a new function at
        // once create only one entry for it.
        synchronized (this.stats) {
            functionStats = (CallObjectStats) this.stats.get(event.name);
            if (functionStats == null) {
                functionStats = new CallObjectStats(event.name);
                this.stats.put(event.name, functionStats);
            }
        }
        // This runs after the table lock is released, so events for different functions do not
        // wait on each other here.
        functionStats.update(event.time, event.errCode);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(this.hostName);
        synchronized (this.stats) {
            Enumeration e = this.stats.elements();
            while (e.hasMoreElements()) {
                sb.append("\n  ").append(e.nextElement());
            }
        }
        return sb.toString();
    }
}
