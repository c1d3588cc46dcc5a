/*
 * Stand-in for the performance monitoring API (com.peoplesoft.pt.e1.ppm), outside code that no
 * registry serves. Only the members the program calls; the host program that monitors
 * performance hands in the implementation (through JDBPropertyName.IPS_PERF_MON or
 * CallObject.setPSPerf), so these are interfaces with no implementation here.
 */
package com.peoplesoft.pt.e1.ppm.api;

/**
 * The numbered measured values of a monitored transaction.
 */
public interface IPSPerfParams {

    void setNumeric(int index, long value);

    void setString(int index, String value);
}
