package com.brivoza.database.services.packagelookup;

/**
 * The enterprise server, its deployment status or the deployed package could not be found.
 */
public class PackageLookupServiceException extends Exception {

    public PackageLookupServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure shows in the stack trace.
     */
    public PackageLookupServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
