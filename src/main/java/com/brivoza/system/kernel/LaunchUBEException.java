package com.brivoza.system.kernel;

/**
 * Submitting a batch job (UBE), or reaching one of its files on the enterprise server, failed.
 */
public class LaunchUBEException extends Exception {

    public LaunchUBEException(String message) {
        super(message);
    }

    public LaunchUBEException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the cause first and the message second, the reverse of the order used by Exception's
     * own two-argument constructor.
     */
    public LaunchUBEException(Throwable cause, String message) {
        super(message, cause);
    }
}
