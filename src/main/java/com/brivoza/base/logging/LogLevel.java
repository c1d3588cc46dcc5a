package com.brivoza.base.logging;

import java.util.logging.Level;

/**
 * The E1 log levels. Each is a java.util.logging Level; the numbers are those of FINE, INFO,
 * WARNING and SEVERE, with FATAL one step above SEVERE.
 *
 */
public class LogLevel extends Level {

    public static final LogLevel DEBUG = new LogLevel("DEBUG", 500);
    public static final LogLevel INFO = new LogLevel("INFO", 800);
    public static final LogLevel WARN = new LogLevel("WARN", 900);
    public static final LogLevel ERROR = new LogLevel("ERROR", 1000);
    public static final LogLevel FATAL = new LogLevel("FATAL", 1100);

    /**
     * Protected, so other levels come only from subclasses; getLogLevel and JdeLogger's banding
     * recognise just these five values.
     */
    protected LogLevel(String name, int value) {
        super(name, value);
    }
}
