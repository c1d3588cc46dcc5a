/*
 * Stand-in for the performance monitoring API (com.peoplesoft.pt.e1.ppm), outside code that no
 * registry serves. Only the members the program calls; the host program that monitors
 * performance hands in the implementation (through JDBPropertyName.IPS_PERF_MON or
 * CallObject.setPSPerf), so these are interfaces with no implementation here.
 */
package com.peoplesoft.pt.e1.ppm.api;

/**
 * The numbered context values (context ID and text) of a monitored transaction.
 */
public interface IPSPerfContexts {

    void set(int index, int contextID, String value);

    void set(int contextID1, String value1, int contextID2, String value2, int contextID3, String value3);
}
