package com.brivoza.util.exception;

/**
 * One error, warning or information message.
 */
public interface Message {

    /**
     * Error and warning are separate flags, and information has no method of its own.
     */
    public boolean error();

    public boolean warning();
}
