package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLogManager;
import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogOutputHandler;

import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class is used by JDbg framework. Its the main class which implements
 * the method to interact with framework. This class does the following:-
 *
 * 1. Creating different loggers for each context.
 *
 * 2. To configure properties for logging handlers for those loggers.
 *
 * 3. to dynamically add a user specific handler.
 *
 *
 */
public class JdeLogManagerImpl extends LogManager implements JdeLogManager {

    /**
     * The default delay in seconds passed to the property file watch.
     */
    private static final int DEFAULT_DELAY = 60;
    private PropertyFileWatch mWatch;
    public static String sPathtofile = null;
    private static long sLoadtime = 0;
    /**
     * JDE context Logger is held in JdeRootLogger instance.
     */
    private E1Logger mE1RootLogger = new JdeRootLogger(LogLevel.ERROR);

    /**
     * Constructor - The JdeLogmanager class is a subclass of the java LogManager class.
     * The JdeLogManager manages the tree of loggers for JDE.
     *
     */
    public JdeLogManagerImpl() {
        // The E1 root logger is registered at construction, so lookups through this manager can
        // find it.
        addLogger((Logger) mE1RootLogger);
    }

    /**
     * Configures from properties.
     *
     * @param configurationFile name
     */
    public void configure(String configurationFile) {
        Properties fileProps = LogUtils.getProperties(configurationFile);
        if (fileProps != null) {
            // A value of -1 means no reload. A new watch starts only when the interval differs
            // from the last one, so the same interval does not start a second watch. sLoadtime is
            // static and shared across instances.
            long newtime = LogUtils.getReloadInterval();
            configure(fileProps);
            if (newtime != -1) {
                if (sLoadtime != newtime) {
                    sLoadtime = newtime;
                    configureAndWatch(configurationFile, newtime);
                }
            }
            URL url = LogUtils.getUrl(configurationFile);
            if (url != null) {
                sPathtofile = url.toString();
                int index = sPathtofile.indexOf(":");
                sPathtofile = sPathtofile.substring(index + 1);
                if (sPathtofile.indexOf(":") == 2) {
                    sPathtofile = sPathtofile.substring(1);
                }
            }
        }
    }

    /**
     * Configures from java.util properties.
     *
     * @param props properties
     */
    public void configure(Properties props) {
        // Clears the logger handlers before reset, and this happens even when props is null.
        LogUtils.clearLogComponents();
        LogUtils.clearLogFiles();
        //remove the handlers from each logger
        Enumeration e = getLoggerNames();
        while (e.hasMoreElements()) {
            // getE1Logger replaces a logger with a JdeLogger when it is not an E1Logger, so the
            // cast below does not fail.
            Logger curr = (Logger) getE1Logger((String) e.nextElement());
            if (curr != null) {
                ((JdeLogger) curr).removeAllHandlers();
            }
        }
        if (props != null) {
            // reset runs only with non-null props; it drops the manager's state before LogUtils
            // rebuilds the configuration from props.
            super.reset();
            LogUtils.configureRoot(props, this);
        }
    }

    /**
     * Continuously watches for changes made to configuration file
     * with the default delay of 60.
     *
     * @param configFileName name
     */
    public void configureAndWatch(String configFileName) {
        configureAndWatch(configFileName, DEFAULT_DELAY);
    }

    /**
     * Starts a property file watch on the configuration file, or only
     * configures once if the delay is 0.
     *
     * @param timedelay the delay before checking for changes
     * @param configFileName name
     */
    public void configureAndWatch(String configFileName, long timedelay) {
        // A delay of 0 means configure once with no watch thread. Note that configure can call
        // back here with the reload interval.
        if (timedelay == 0) {
            configure(configFileName);
        } else {
            URL url = LogUtils.getUrl(configFileName);
            if (url != null) {
                sPathtofile = url.toString();
                int index = sPathtofile.indexOf(":");
                sPathtofile = sPathtofile.substring(index + 1);
                if (sPathtofile.indexOf(":") == 2) {
                    sPathtofile = sPathtofile.substring(1);
                }
            } else {
                System.out.println("Properties file not found during configuration.");
                // With no URL, nothing is configured and no watch starts.
                return;
            }
            // Static setup must come before the watch is constructed and started.
            PropertyFileWatch.setValues(this, configFileName);
            mWatch = (new PropertyFileWatch(sPathtofile));
            mWatch.setDelay(timedelay);
            mWatch.start();
        }
    }

    /**
     * Method to check if the root logger is enabled for debug.
     * @return true or false
     */
    public boolean isRootDebugEnabled() {
        return getE1RootLogger().isDebug();
    }

    /**
     * Method to add user handlers. This method adds the handler to the root
     * logger with debug level.
     *
     * @param context of interest.
     * @param handler handler to add
     */
    public void addUserLogOutputHandler(String context, LogOutputHandler handler) {
        addUserLogOutputHandler(context, handler, LogLevel.DEBUG);
    }

    /**
     * Method to add user handlers. This method adds the handler to the root
     * logger if it is a java.util.logging Handler.
     *
     * @param context of interest.
     * @param handler handler to add
     * @param level level of the handler
     */
    public void addUserLogOutputHandler(String context, LogOutputHandler handler, LogLevel level) {
        // Handlers that are not java.util.logging Handlers are silently ignored. The context
        // becomes the handler name, which is how removeUserLogOutputHandler finds it later.
        if (Handler.class.isInstance(handler)) {
            handler.setName(context);
            ((JdeRootLogger) getE1RootLogger()).addHandler(handler, level);
        }
    }

    /**
     * Method to remove user handler from the root logger.
     *
     * @param context of interest.
     */
    public void removeUserLogOutputHandler(String context) {
        ((JdeRootLogger) getE1RootLogger()).removeUserHandler(context);
    }

    /**
     * This method gets the Root Logger. Through this and the E1Logger methods,
     * we can add and remove handlers.
     *
     * @return the root logger
     */
    public E1Logger getE1RootLogger() {
        return mE1RootLogger;
    }

    /**
     * This method create JDE Loggers. It is in synchronized block
     * so that a logger is only created and added once.
     *
     * @param name of logger
     * @return E1Logger
     */
    public synchronized E1Logger getE1Logger(String name) {
        // Synchronized, so two threads asking for the same name cannot both create and register a
        // logger.
        Logger logger = getLogger(name);
        if (logger == null || !(logger instanceof E1Logger)) {
            logger = new JdeLogger(name);
            addLogger(logger);
        }
        return (E1Logger) logger;
    }

    /**
     * This method configures a user handler from properties.
     *
     * @param props properties
     * @param userLogContext user context
     */
    public void configureUserHandler(Properties props, String userLogContext) {
        LogUtils.configureUserHandler(props, userLogContext, this);
    }

    /**
     * This method change handler setting of E1Logger at runtime
     * by configuring again from the given properties.
     *
     * @param props java util properties
     */
    public void changeHandlerSetting(Properties props) {
        configure(props);
    }
}
