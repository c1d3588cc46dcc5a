package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named debug log that code can print to like a stream; each line goes to the E1Logger of
 * the log's name at debug level. Logs form a tree under the root returned by get().
 */
public class Logs extends PrintStream {

    /**
     * Built while the class loads, so every static Logs child attaches to this one root.
     */
    private static Logs sRoot = new Logs("Logs", (byte) 0);

    /**
     * True if the lines printed to this log are written; callers test it before building costly
     * text.
     */
    public boolean enabled;

    private List children = new ArrayList();

    /**
     * @param name the name of the log
     * @param level the level of the log in the tree
     */
    public Logs(String name, byte level) {
        // The logger name is this class's name plus the log name, e.g.
        // "com.brivoza.base.util.Logs.Pool".
        this(new LineSink(JdeLog.getE1Logger(Logs.class.getName() + "." + name)));
    }

    private Logs(LineSink sink) {
        // Autoflush is on, but LineSink logs each line itself when it sees '\n'.
        super(sink, true);
        // Sampled once here; a later change to the logger's level does not update enabled, though
        // logLine checks the level again for each line.
        enabled = sink.logger.isDebug();
    }

    /**
     * @return the root log
     */
    public static Logs get() {
        return sRoot;
    }

    /**
     * Adds a child log.
     * @return the child
     */
    public synchronized Logs addChild(Logs child) {
        children.add(child);
        return child;
    }

    /**
     * Collects bytes up to each line end and logs the line.
     */
    private static class LineSink extends ByteArrayOutputStream {
        final E1Logger logger;

        LineSink(E1Logger logger) {
            this.logger = logger;
        }

        public synchronized void write(int b) {
            // Only '\n' ends a line; a '\r' before it stays in the buffer and is dropped by the
            // trim in logLine.
            if (b == '\n') {
                logLine();
            } else {
                super.write(b);
            }
        }

        public synchronized void write(byte[] b, int off, int len) {
            // Each byte goes through write(int), so a chunk holding several newlines logs several
            // lines; text after the last newline waits for the next one.
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        private void logLine() {
            String line = toString().trim();
            // The buffer is emptied even when debug is off, so it never keeps old text.
            reset();
            if (line.length() > 0 && logger.isDebug()) {
                logger.debug(LogUtils.SYS_BASE, line, null, null, null);
            }
        }
    }
}
