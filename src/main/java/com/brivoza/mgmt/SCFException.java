package com.brivoza.mgmt;

/**
 * <p>Checked exception raised by the management agent and its targets.</p>
 *
 * The numeric code names the failure (for example 30004 for a scripts directory that
 * cannot be created); it is shown with the message when the exception is printed.
 */
public class SCFException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The error code, or -1 when none was given.
     */
    private final long errorCode;

    public SCFException(String message) {
        this(-1L, message);
    }

    public SCFException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SCFException(long errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String toString() {
        // Without a code the standard Throwable text is kept. With code 30004 and message "x", the
        // result is the class name followed by " [30004]: x".
        if (errorCode == -1L) {
            return super.toString();
        }
        return getClass().getName() + " [" + errorCode + "]: " + getLocalizedMessage();
    }
}
