package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogMessage;
import com.brivoza.base.logging.LogOutputFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Default format for E1Logger output. It reads a log4j style conversion
 * pattern to decide whether the line number and thread name are printed.
 *
 */
public class DefaultFormat extends Formatter implements LogOutputFormat {

    /**
     * Platform line separator, so each record ends with the local newline convention.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");
    private boolean mAddLineNum;
    private boolean mAddThreadName;
    /**
     * SimpleDateFormat is not thread safe, and each formatter instance owns its own copy.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss,SSS");

    public DefaultFormat() {
        super();
        //rejigger the default pattern
        setPattern("%d{dd MMM yyyy HH:mm:ss,SSS} [%t] [%-6p] %x - %m%n");
    }

    /**
     * @param pattern log4j style conversion pattern
     */
    public DefaultFormat(String pattern) {
        setPattern(pattern);
    }

    /**
     * @param pattern log4j style conversion pattern
     */
    void setConversionPattern(String pattern) {
        setPattern(pattern);
    }

    /**
     * Checks the pattern for the line number and thread name markers.
     *
     * @param pattern log4j style conversion pattern, default one if null
     */
    private void setPattern(String pattern) {
        if (pattern == null) {
            pattern = "%d{dd MMM yyyy HH:mm:ss,SSS} [%t] [%-6p] %x - %m%n";
        }
        // Only the exact substrings are detected; other log4j tokens in the pattern have no effect
        // here.
        if (pattern.indexOf("[Line %L]") >= 0) {
            mAddLineNum = true;
        } else {
            mAddLineNum = false;
        }
        if (pattern.indexOf("[%t]") >= 0) {
            mAddThreadName = true;
        } else {
            mAddThreadName = false;
        }

    }

    /**
     * <code> java.util.logging </code> too builds in formatting using the
     * standard <code> Formatter </code> class.
     *
     * @param record log record
     * @return string
     */
    public String format(LogRecord record) {
        StringBuffer buf = new StringBuffer(200);
        buf.append(sdf.format(new Date(record.getMillis())));
        // Plain LogRecords get only the timestamp and the message; line, thread, level and context
        // come from LogMessage fields.
        if (record instanceof LogMessage) {
            LogMessage logMessage = (LogMessage) record;
            if (mAddLineNum) {
                buf.append(" [Line " + String.valueOf(logMessage.getLineNum()) + "]");
            }
            if (mAddThreadName) {
                buf.append(" [" + logMessage.getThreadName() + "]");
            }
            String level = logMessage.getLevel().getName();
            // Pads the level name to 6 characters, e.g. "INFO" gets 2 spaces. Longer names are
            // left unpadded.
            int levelLastIndex = 6;
            buf.append(" [" + level);
            if (level.length() < levelLastIndex) {
                buf.append("      ".substring(level.length()));
            }
            buf.append("] ");

            buf.append(logMessage.getContextName());
        }
        String msg = formatMessage(record);
        buf.append(" - " + msg + LINE_SEP);

        return buf.toString();
    }
}
