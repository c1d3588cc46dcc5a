package com.brivoza.base.logging;

/**
 * Logger handed out by JdeLog. Each message names the component it comes from, an optional
 * error id (guid), and either the debug information alone or a base description with its
 * corrective action.
 *
 */
public interface E1Logger {

    /**
     * Of each pair, the four-argument form carries no resource key, and the five-argument form
     * adds one before the message.
     */
    void debug(int component, String guid, Object msg, Throwable t);

    void debug(int component, String guid, String resourceKey, Object msg, Throwable t);

    /**
     * app has only the resource-key form. isApp reports whether such calls reach a handler, so
     * message building can be skipped.
     */
    void app(int component, String guid, String resourceKey, Object msg, Throwable t);

    void warn(int component, String guid, Object msg, Throwable t);

    void warn(int component, String guid, String resourceKey, Object msg, Throwable t);

    void severe(int component, String guid, Object msg, Throwable t);

    void severe(int component, String guid, String resourceKey, Object msg, Throwable t);

    /**
     * Logs whatever the level and the enabled state of the logger.
     */
    void mandatory(int component, String guid, String resourceKey, Object msg, Throwable t);

    /**
     * @return true if APP (INFO) messages reach a handler
     */
    boolean isApp();

    /**
     * @return true if DEBUG messages reach a handler
     */
    boolean isDebug();
}
