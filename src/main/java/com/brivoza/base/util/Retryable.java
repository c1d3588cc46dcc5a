package com.brivoza.base.util;

/**
 * An operation that <code>Retryer</code> can repeat.
 */
public interface Retryable {
    /**
     * Makes one attempt at the operation.
     *
     * @return true when no further attempt should be made, false to try again.
     */
    public boolean attempt();
}
