package com.brivoza.base.logging;

import java.util.Properties;

/**
 * The log manager behind JdeLog: hands out the loggers, configures their handlers and keeps the
 * user specific handlers.
 *
 */
public interface JdeLogManager {

    E1Logger getE1Logger(String name);

    void configure(String configurationFile);

    void configure(Properties props);

    void configureAndWatch(String configFileName);

    /**
     * In the shown implementation a timedelay of 0 configures once without a watch, and any other
     * value is passed to the watch unchanged.
     */
    void configureAndWatch(String configFileName, long timedelay);

    void addUserLogOutputHandler(String context, LogOutputHandler handler);

    void addUserLogOutputHandler(String context, LogOutputHandler handler, LogLevel level);

    void removeUserLogOutputHandler(String context);

    boolean isRootDebugEnabled();

    void configureUserHandler(Properties props, String userLogContext);

    void changeHandlerSetting(Properties props);
}
