package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogOutputHandler;

import java.io.IOException;
import java.util.logging.Formatter;

/**
 * Logging E1 Handler for file based logging.
 *
 *
 */
public class FileHandler extends java.util.logging.FileHandler implements LogOutputHandler {

    /**
     * Shared by all instances; this class never sets it on the handler.
     */
    static Formatter formatter = new DefaultFormat();
    private String handlerName = "";

    /**
     * This is the default constructor of this class. Thus all the FileHandler
     * fields are defaulted by lower level classes.
     *
     * @throws IOException error during logging
     */
    public FileHandler() throws IOException {
        super();
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }

    /**
     * This constructor gives flxibility otherwise a user would face while
     * using <code>fileHandler</code> from <code>java.util.logging</code>.
     *
     * @param pattern Optional flag for Log File Name
     * @param append whether to append to existing log files
     * @param count number of extra files to rotate through
     * @param limit to the file size formed.
     * @throws IOException when it cannot log into file.
     */
    public FileHandler(String pattern, boolean append, int count, int limit) throws IOException {
        // Note the reordered arguments. count is the number of extra files, so the super class
        // gets count + 1. For example, count 2 rotates through 3 files. A limit of 0 means no size
        // limit in java.util.logging.
        super(pattern, limit, count + 1, append);
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }

    /**
     * Creates a FileHandler with hanlderName.
     * @param pattern Log File Name pattern
     * @param append whether to append to existing log files
     * @param count number of extra files to rotate through
     * @param limit to the file size formed.
     * @param name of the handler
     * @throws IOException when it cannot log into file.
     */
    public FileHandler(String pattern, boolean append, int count, int limit, String name) throws IOException {
        // Same mapping as the 4-argument constructor, with the handler name added.
        super(pattern, limit, count + 1, append);
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
        handlerName = name;
    }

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
