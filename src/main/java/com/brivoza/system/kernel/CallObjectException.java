package com.brivoza.system.kernel;

/**
 * A business function call, or the environment or transaction work around it, failed. Use
 * getMessage for the reason; CallObjectSystemException adds the system error code.
 */
public class CallObjectException extends Exception {

    public CallObjectException() {
        super();
    }

    public CallObjectException(String message) {
        super(message);
    }

    /**
     * The cause comes first, the reverse of the Exception constructor it calls.
     */
    public CallObjectException(Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * @return the system error code; -1 (unknown) here, as only system errors carry one
     */
    public int getErrorCode() {
        return -1;
    }
}
