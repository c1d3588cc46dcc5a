/*
 * Tests JdeLog and its handlers in four ways. Two tests write a jdelog.properties into a temporary
 * directory and load it through configureFrom. They then log through an E1Logger and read each
 * section's log back with logText. The other two feed records to a GenericHandler writing into a
 * JTextArea. The first does so directly; the second registers the handler for one user, and
 * whether a record reaches it depends on the JdeLogContext value set on the logging thread.
 */
package com.brivoza.base.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.logging.log4j.GenericHandler;
import com.brivoza.base.logging.log4j.UserHandlerFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class JdeLogTest {

    /** The text of the log file of a section: its FILE name plus "_date_0.log". */
    private static String logText(File dir, String base) throws Exception {
        // A section's file is expected as its FILE base name, an underscore, a date part and
        // "_0.log". The underscore keeps the bases apart: "jde" matches "jde_..._0.log" but not
        // "jdedebug_..._0.log", because that name starts with "jded" rather than "jde_".
        File[] files = dir.listFiles((d, n) -> n.startsWith(base + "_") && n.endsWith("_0.log"));
        // Exactly one file must match. File.listFiles returns null when the directory is missing,
        // so a section that never wrote fails here with the base name as the message.
        assertTrue(files != null && files.length == 1, base);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    /** Configures logging from the jdelog.properties in dir, found through default_path. */
    private static void configureFrom(Path dir) {
        // The previous value is saved so the finally block can put it back and later tests in the
        // same JVM do not read the temporary directory.
        String oldPath = System.getProperty("default_path");
        System.setProperty("default_path", dir.toString());
        try {
            JdeLog.configure();
        } finally {
            // System.setProperty throws NullPointerException for a null value, so an unset
            // property has to be cleared instead.
            if (oldPath == null) System.clearProperty("default_path");
            else System.setProperty("default_path", oldPath);
        }
    }

    @Test
    void eachSectionOfJdelogPropertiesLogsToItsFileAtItsLevel() throws Exception {
        Path dir = Files.createTempDirectory("jdelog");
        File logs = dir.resolve("logs").toFile();
        // There are two sections: E1LOG at WARN writes jde.log, and DEBUGLOG at DEBUG with the
        // TOOLS format writes jdedebug.log, both under a logs directory the test itself never
        // creates.
        Files.write(dir.resolve("jdelog.properties"), ("[E1LOG]\nFILE=" + new File(logs, "jde.log") + "\nLEVEL=WARN\n"
                + "[DEBUGLOG]\nFILE=" + new File(logs, "jdedebug.log") + "\nLEVEL=DEBUG\nFORMAT=TOOLS\n").getBytes());
        configureFrom(dir);

        E1Logger logger = JdeLog.getE1Logger("com.brivoza.system.net.Probe");
        // Debug is reported as enabled because the DEBUGLOG section is at DEBUG, even though E1LOG
        // only takes WARN.
        assertTrue(logger.isDebug());
        logger.debug(2, "probe debug line", null, null, null);
        logger.warn(2, "probe warn line", null, null, new IllegalStateException("cause"));

        String warnLog = logText(logs, "jde");
        // The warn file must hold the padded level tag, the [NET] tag for this logger, the message
        // and the exception's class with its message "cause".
        assertTrue(warnLog.contains("[WARN  ]") && warnLog.contains("[NET]") && warnLog.contains("probe warn line")
                && warnLog.contains("IllegalStateException: cause"), warnLog);
        assertFalse(warnLog.contains("probe debug line"), warnLog);

        String debugLog = logText(logs, "jdedebug");
        // The "[Line " marker is expected only in the TOOLS-format file. The warn line reaches
        // this file too, because WARN is above DEBUG.
        assertTrue(debugLog.contains("[DEBUG ]") && debugLog.contains("probe debug line") && debugLog.contains("[Line "), debugLog);
        assertTrue(debugLog.contains("probe warn line"), debugLog);
    }

    @Test
    void aFileNameWithoutLogExtensionGetsOneAdded() throws Exception {
        Path dir = Files.createTempDirectory("jdelog");
        File logs = dir.resolve("logs").toFile();
        // The FILE value has no extension. logText finds "jas_..._0.log" only if ".log" was added
        // after the date part.
        Files.write(dir.resolve("jdelog.properties"), ("[E1LOG]\nFILE=" + new File(logs, "jas") + "\nLEVEL=WARN\n").getBytes());
        configureFrom(dir);

        JdeLog.getE1Logger("com.brivoza.system.net.Probe").warn(2, "probe warn line", null, null, null);
        assertTrue(logText(logs, "jas").contains("probe warn line"));
    }

    @Test
    void aTextAreaShowsTheRecordsThatPassTheHandlersLevelAndFilterFormatted() {
        JTextArea area = new JTextArea();
        GenericHandler handler = new GenericHandler(area);
        // The level drops the FINE record. The filter drops the SEVERE record because its message
        // starts with "filtered", so only the first record passes.
        handler.setLevel(Level.WARNING);
        handler.setFilter(r -> !r.getMessage().startsWith("filtered"));
        // The parameter fills {0}, so the formatted text expected below has the value in place of
        // the placeholder.
        LogRecord record = new LogRecord(Level.WARNING, "user {0} signed on");
        record.setParameters(new Object[] { "ANNA" });
        handler.publish(record);
        handler.publish(new LogRecord(Level.FINE, "below the level"));
        handler.publish(new LogRecord(Level.SEVERE, "filtered out"));

        String text = area.getText();
        // The text must end with " - " and the formatted message, and split into exactly one line,
        // which shows the other two records wrote nothing.
        assertTrue(text.endsWith(" - user ANNA signed on" + System.lineSeparator()), text);
        assertEquals(1, text.split(System.lineSeparator()).length, text);
    }

    @Test
    void aUserHandlerGetsTheRecordsLoggedInItsContext() {
        JTextArea area = new JTextArea();
        GenericHandler handler = new GenericHandler(area);
        // The filter and the registration use the same user key and level.
        handler.setFilter(new UserHandlerFilter("ANNA", LogLevel.WARN));
        JdeLog.addUserLogOutputHandler("ANNA", handler, LogLevel.WARN);
        E1Logger logger = JdeLog.getE1Logger("com.brivoza.system.net.Probe");
        try {
            // This record is logged with no context set, so the text area must not show it.
            logger.warn(2, "outside the context", null, null, null);
            JdeLogContext.set("ANNA");
            logger.warn(2, "in the context", null, null, null);
        } finally {
            // The context is reset and the handler removed in finally, so records from later tests
            // never reach this text area.
            JdeLogContext.set(null);
            JdeLog.removeUserLogOutputHandler("ANNA");
        }

        String text = area.getText();
        assertTrue(text.contains("in the context") && !text.contains("outside the context"), text);
    }
}
