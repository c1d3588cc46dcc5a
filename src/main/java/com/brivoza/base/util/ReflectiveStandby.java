package com.brivoza.base.util;

/**
 * An implementation of a Standby object that uses reflection.
 */
public class ReflectiveStandby implements Standby {
    Invokable invokable;

    Object trueResult;

    /**
     * Creates a Standby object using the Invokable, whose result should be
     * compared to result.
     */
    public ReflectiveStandby(Invokable i, Object result) {
        if (i.getReturnType() == null)
            throw new Error("Invokable object must return a value.");
        invokable = i;
        trueResult = result;
    }

    public boolean isReadyAsStandby(Object obj) {
        // A null object, or any exception from the call, counts as not ready.
        if (obj == null)
            return false;
        try {
            // A null result from invoke throws here, is caught, and gives false.
            return invokable.invoke(obj).equals(trueResult);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set lazily without synchronization, so two threads may each build one; they behave alike.
     */
    static ReflectiveStandby jdbcStandby;

    /**
     * Provides a common implementation for java.sql.Connection objects.
     */
    public static ReflectiveStandby getJDBCConnectionStandby() {
        // Builds a standby that calls Connection.isClosed and is ready when it returns TRUE; this
        // method returns null if the lookup fails.
        try {
            if (jdbcStandby == null)
                jdbcStandby = new ReflectiveStandby(new Invokable(java.sql.Connection.class.getMethod("isClosed",
                        null), null), Boolean.TRUE);
        } catch (Exception e) {
            System.err.println("java.sql.Connection class has changed.");
            e.printStackTrace();
        }
        return jdbcStandby;
    }
}
