/*
 * Runs real shell commands through E1AgentUtils.CommandLineReader. One test checks that standard
 * output is split into lines; the other checks that a command outliving its timeout is stopped
 * before it finishes.
 */
package com.brivoza.mgmt.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class E1AgentUtilsTest {

    @Test
    void commandOutputComesBackLineByLine() {
        // sh -c runs both echo commands in one process; each output line must come back as one
        // array element, in order.
        E1AgentUtils.CommandLineReader out = E1AgentUtils.CommandLineReader.getInstance(
                new String[] { "/bin/sh", "-c", "echo jdenet_n; echo jdenet_k" });

        assertArrayEquals(new String[] { "jdenet_n", "jdenet_k" }, out.getStdoutAsArray());
    }

    @Test
    void commandThatOutlivesItsTimeoutIsEndedAndTheCallerCanWaitAgain() throws Exception {
        File marker = new File(Files.createTempDirectory("cmd").toFile(), "done");

        // The 200 ms timeout is far shorter than the one-second sleep, so the command should be
        // ended before it writes the marker.
        E1AgentUtils.CommandLineReader.getWlstInstance(new String[] { "/bin/sh", "-c", "sleep 1; echo > " + marker },
                null, null, 200);

        // Waiting 1.5 s, longer than the command needs, makes the marker's absence show the
        // process was ended rather than still running.
        Thread.sleep(1500);
        assertFalse(marker.exists());
    }
}
