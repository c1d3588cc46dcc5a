package com.quanelio.utilities.jde.interop.xml.exception;

/**
 * Wraps the failure of a business function call that ran on another thread.
 */
public class CallMethodRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * With only a cause given, getMessage returns the cause's toString.
     */
    public CallMethodRuntimeException(Throwable cause) {
        super(cause);
    }
}
