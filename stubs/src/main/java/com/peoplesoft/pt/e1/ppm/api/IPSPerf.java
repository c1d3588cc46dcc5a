/*
 * Stand-in for the performance monitoring API (com.peoplesoft.pt.e1.ppm), outside code that no
 * registry serves. Only the members the program calls; the host program that monitors
 * performance hands in the implementation (through JDBPropertyName.IPS_PERF_MON or
 * CallObject.setPSPerf), so these are interfaces with no implementation here.
 */
package com.peoplesoft.pt.e1.ppm.api;

import com.peoplesoft.pt.e1.ppm.agent.Agent;

/**
 * A performance monitor: starts monitored transactions for a filter level.
 */
public interface IPSPerf {

    /**
     * @return true when the monitor ignores the given filter level
     */
    boolean isMasked(int filterLevel);

    IPSPerfTrans newTransaction(int type, int transactionID, int filterLevel);

    Agent getAgent();

    void setCorrelator(String correlator, int filterLevel, String user);
}
