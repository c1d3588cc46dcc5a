package com.brivoza.database.services.spec;

/**
 * The specs cannot be relied on at this moment (discovery or a package deployment is under
 * way, or it failed); the request may be retried later.
 */
public class SpecMapTransientException extends Exception {

    public SpecMapTransientException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause when discovery or deployment failed.
     */
    public SpecMapTransientException(String message, Throwable cause) {
        super(message, cause);
    }
}
