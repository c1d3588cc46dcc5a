package com.brivoza.mgmt.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class E1AgentUtilsTest {

    @Test
    void commandOutputComesBackLineByLine() {
        E1AgentUtils.CommandLineReader out = E1AgentUtils.CommandLineReader.getInstance(
                new String[] { "/bin/sh", "-c", "echo jdenet_n; echo jdenet_k" });

        assertArrayEquals(new String[] { "jdenet_n", "jdenet_k" }, out.getStdoutAsArray());
    }

}
