package com.quanelio.utilities.jde.interop.xml.exception;

/**
 * Raised when a business function request has no usable call mapping.
 */
public class BusinessFunctionMappingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause attached.
     */
    public BusinessFunctionMappingException(String message) {
        super(message);
    }
}
