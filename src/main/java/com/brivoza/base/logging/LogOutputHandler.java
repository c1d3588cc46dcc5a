package com.brivoza.base.logging;

/**
 * A destination for log records (file, console, remote host, text area). The name ties a user
 * handler to the log context it was added for.
 *
 */
public interface LogOutputHandler {

    String getName();

    /**
     * JdeLogManagerImpl overwrites this name with the context when the handler is added as a user
     * handler.
     */
    void setName(String name);
}
