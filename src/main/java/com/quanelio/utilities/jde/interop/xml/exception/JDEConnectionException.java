package com.quanelio.utilities.jde.interop.xml.exception;

/**
 * Raised when a setting needed to reach the JDE server (server, application, environment, user,
 * password or role) is missing.
 */
public class JDEConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message naming what is missing.
     */
    public JDEConnectionException(String message) {
        super(message);
    }
}
