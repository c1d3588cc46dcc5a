package com.brivoza.system.security;

/**
 * The security server could not be reached or could not process a request.
 */
public class SecurityServerException extends Exception {

    public SecurityServerException(String message) {
        super(message);
    }

    public SecurityServerException(Throwable cause) {
        super(cause);
    }

    /**
     * Note the argument order: cause first, then message.
     */
    public SecurityServerException(Throwable cause, String message) {
        super(message, cause);
    }
}
