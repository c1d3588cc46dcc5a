package com.brivoza.system.kernel;

/**
 * The enterprise server did not answer a call object request within the request timeout.
 */
public class CallObjectTimeoutException extends CallObjectSystemException {

    /**
     * Always carries the TIMEOUT code, which CallObjectStats counts as a timeout error, not a
     * system error.
     */
    public CallObjectTimeoutException(String message) {
        super(TIMEOUT, message);
    }
}
