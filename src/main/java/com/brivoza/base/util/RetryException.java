package com.brivoza.base.util;

/**
 * Thrown by <code>Retryer</code> when every attempt of an operation has failed; the exception of
 * the last attempt, if it threw one, is the cause.
 */
public class RetryException extends Exception {

    public RetryException() {
        super();
    }

    /**
     * The cause is the exception thrown by the last failed attempt.
     */
    public RetryException(Throwable cause) {
        super(cause);
    }
}
