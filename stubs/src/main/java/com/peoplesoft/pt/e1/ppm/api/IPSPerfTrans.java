/*
 * Stand-in for the performance monitoring API (com.peoplesoft.pt.e1.ppm), outside code that no
 * registry serves. Only the members the program calls; the host program that monitors
 * performance hands in the implementation (through JDBPropertyName.IPS_PERF_MON or
 * CallObject.setPSPerf), so these are interfaces with no implementation here.
 */
package com.peoplesoft.pt.e1.ppm.api;

/**
 * A kind of monitored transaction; start begins one instance of it.
 */
public interface IPSPerfTrans {

    IPSPerfParams newParams();

    IPSPerfContexts newContexts();

    IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String text);
}
