/*
 * Type-safe set of controller states built from constant instances; the private constructor lets
 * no other instances be made, so states can be compared by reference, and each pairs a short code
 * with a display name.
 */
package com.brivoza.database.services.spec;

/**
 * The states of the SpecMapControler. toShort gives the codes its switches use.
 */
public final class SpecMapControlerStatus {

    /**
     * Codes run 0 to 7 in declaration order; UNDEFINED is the status a new SpecMapControlerState
     * starts with.
     */
    public static final SpecMapControlerStatus UNDEFINED = new SpecMapControlerStatus(0, "UNDEFINED");
    public static final SpecMapControlerStatus UNSYNCHRONIZED = new SpecMapControlerStatus(1, "UNSYNCHRONIZED");
    public static final SpecMapControlerStatus DISCOVERING = new SpecMapControlerStatus(2, "DISCOVERING");
    public static final SpecMapControlerStatus SYNCHRONIZED = new SpecMapControlerStatus(3, "SYNCHRONIZED");
    public static final SpecMapControlerStatus DEPLOYMENT = new SpecMapControlerStatus(4, "DEPLOYMENT");
    public static final SpecMapControlerStatus SYNCHRONIZING = new SpecMapControlerStatus(5, "SYNCHRONIZING");
    public static final SpecMapControlerStatus PRE_DEPLOYMENT = new SpecMapControlerStatus(6, "PRE_DEPLOYMENT");
    public static final SpecMapControlerStatus ERROR = new SpecMapControlerStatus(7, "ERROR");

    private final short code;
    private final String name;

    /**
     * The int code is cast to short; every code used here, 0 to 7, fits without loss.
     */
    private SpecMapControlerStatus(int code, String name) {
        this.code = (short) code;
        this.name = name;
    }

    public short toShort() {
        return this.code;
    }

    /**
     * Returns the name given at construction, for example SYNCHRONIZED.
     */
    public String toString() {
        return this.name;
    }
}
