/*
 * Writes three request documents into a temporary folder, starts the enterprise server on a free
 * port, and runs XMLStressTest in a child JVM with this JVM's class path and that folder as
 * working directory. The child's merged output is read in full, its Summary Report is reduced to
 * document names and per-instance counters, and these are compared with the expected good replies
 * and the one system error for the unknown table F9999.
 */
package com.brivoza.system.xml.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtavo.application.udccompare.UdcTestHosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * XMLStressTest from its command line (it ends with System.exit, so in a JVM of its own) against the
 * enterprise-server stand-in, which reads F0005 from the test MariaDB.
 */
class XMLStressTestRunTest {

    /**
     * The first %s is the request type, the second the request body.
     */
    private static final String REQUEST = "<?xml version=\"1.0\"?><jdeRequest type=\"%s\" user=\"JDE\" pwd=\"JDE\" environment=\"PD\" role=\"*ALL\">%s</jdeRequest>";

    @Test
    void countsGoodRepliesAndTheUnknownTableAsSystemError(@TempDir Path dir) throws Exception {
        UdcTestHosts.seedUdcTables();
        Files.writeString(dir.resolve("call.xml"), REQUEST.formatted("callMethod", "<callMethod name=\"GetAddressBookData\" app=\"P01012\">"
                + "<params><param name=\"mnAddressNumber\">4242</param><param name=\"cActionCode\">I</param></params></callMethod>"));
        String list = "<ACTION TYPE=\"CreateList\"><TABLE_NAME VALUE=\"%s\"/><TABLE_TYPE VALUE=\"OWTABLE\"/></ACTION>";
        Files.writeString(dir.resolve("list.xml"), REQUEST.formatted("list", list.formatted("F0005")));
        // F9999 is a table the server does not know, so its reply counts as a system error.
        Files.writeString(dir.resolve("unknown.xml"), REQUEST.formatted("list", list.formatted("F9999")));
        int port = UdcTestHosts.freePort();
        EnterpriseServerStandIn standIn = UdcTestHosts.enterpriseServer(port);
        String out;
        try {
            // Going by the expected rows, "call.xml,3,2" runs two instances of three iterations
            // each, "list.xml,2" one instance of two, and a bare name one instance of one.
            Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), XMLStressTest.class.getName(), "-h", "localhost", "-p", "" + port, "-t", "5000",
                    "-d", "call.xml,3,2", "-d", "list.xml,2", "-d", "unknown.xml").directory(dir.toFile()).redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe; the
            // error stream was merged into it.
            out = new String(run.getInputStream().readAllBytes());
            run.waitFor();
        } finally {
            standIn.stop();
        }

        // the summary's rows: document, then per instance its number, iterations, times, sysErrs, appErrs, timeouts
        List<String> rows = new ArrayList<>();
        for (String line : out.substring(out.indexOf("Summary Report")).split("\n")) {
            String[] cells = line.trim().split("\\s+");
            // A line holding only a name ending in .xml starts a document's rows.
            if (cells.length == 1 && line.endsWith(".xml")) {
                rows.add(cells[0]);
            } else if (cells.length == 8) {
                // Keeps number, iterations and the last three counters (sysErrs, appErrs,
                // timeouts) and drops the time cells, which vary between runs.
                rows.add(cells[0] + " " + cells[1] + " " + cells[5] + " " + cells[6] + " " + cells[7]);
            }
        }
        // The whole output is passed as the message to show what the run printed when the rows
        // differ.
        assertEquals(List.of("call.xml", "1 3 0 0 0", "2 3 0 0 0", "list.xml", "1 2 0 0 0", "unknown.xml", "1 1 1 0 0"), rows, out);
    }
}
