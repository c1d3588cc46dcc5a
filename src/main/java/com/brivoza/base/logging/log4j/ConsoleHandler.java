package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogOutputHandler;

import java.util.logging.Formatter;

/**
 * Logging E1 Handler for Console. It uses output stream.
 *
 */
public class ConsoleHandler extends java.util.logging.ConsoleHandler implements LogOutputHandler {

    /**
     * Shared by all instances; this class never sets it on the handler.
     */
    static Formatter formatter = new DefaultFormat();
    private String handlerName = "";
    /**
     * This defines what output method we use. can be file, console, gui.
     */
    protected String target;

    /**
     * This is the default constructor, user can use this constructor to add
     * logging handler to console.
     *
     */
    public ConsoleHandler() {
        super();
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }

    /**
     * This constructor given user flexibility to set target, level.
     *
     * @param target Target for logging handler. Console in this case.
     * @param level defines the level of handler.
     */
    public ConsoleHandler(String target, LogLevel level) {
        super();
        this.target = target;
        setLevel(LogUtils.getLevel(level));
    }

    /**
     * This constructor implements the way of adding a user handler to E1Logger.
     *
     * @param target Can be file, gui, console, any other target.
     * @param level valid levels form logging java extension
     * @param context user context on which one wants to add user handler.
     */
    public ConsoleHandler(String target, LogLevel level, String context) {
        super();
        this.target = target;
        setLevel(LogUtils.getLevel(level));
        // Filtering by context applies only when a non-empty context is given. Otherwise the
        // handler is still built, at the given level, with no filter.
        if (context != null && context.length() != 0) {
            setFilter(new UserHandlerFilter(context, level));
        } else {
            System.out.println("User context cannot be null to add a user handler."
                    + "User handler filter cannot be added");
        }
    }

    /**
     * Lets callers close the handler through LogOutputHandler.
     */
    public void closeHandler() {
        close();
    }

    /**
     * Sets the handler name.
     *
     * @param _name of the handler
     */
    public void setName(String _name) {
        handlerName = _name;
    }

    /**
     * Gets the handler name.
     *
     * @return the name of the handler.
     */
    public String getName() {
        return handlerName;
    }
}
