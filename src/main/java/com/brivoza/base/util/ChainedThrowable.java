package com.brivoza.base.util;

/**
 * An exception that keeps the exception that caused it.
 */
public interface ChainedThrowable {

    /**
     * @return the exception that caused this one, or null
     */
    public Throwable getCause();
}
