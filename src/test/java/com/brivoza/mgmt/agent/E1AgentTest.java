package com.brivoza.mgmt.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.console.ConsoleStandIn;

class E1AgentTest {

    /** What -Djava.security.properties=stubs/console.java.security does, before the JVM's first TLS use. */
    @BeforeAll
    static void allowTheAgentsTls() throws IOException {
        Properties tls = new Properties();
        try (Reader r = new FileReader("stubs/console.java.security")) {
            tls.load(r);
        }
        tls.forEach((k, v) -> Security.setProperty((String) k, (String) v));
    }

    @Test
    void standaloneAgentRegistersWithTheConsoleAndListensOnThePortItIsGiven() throws Exception {
        E1Agent agent = AgentHome.agent();

        assertEquals(E1Agent.STANDALONE_AGENT, agent.getAgentType());
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        for (String type : new String[] { "jdeAgent", "management_agent_server", "ManagedTargets", "ManagedComponents" }) {
            assertTrue(mbs.isRegistered(new ObjectName("jde:targetType=" + type)), type);
        }
        assertEquals(AgentHome.home().getPath(), mbs.getAttribute(new ObjectName("jde:targetType=jdeAgent"), "jdeHome"));

        int listenPort = AgentHome.freePort();
        new ConsoleStandIn(AgentHome.consolePort(), listenPort);
        ObjectName server = new ObjectName("jde:targetType=management_agent_server");
        for (int i = 0; i < 300 && !Integer.valueOf(listenPort).equals(mbs.getAttribute(server, "listenPort")); i++) {
            Thread.sleep(100);
        }
        assertEquals(listenPort, mbs.getAttribute(server, "listenPort"));
        assertEquals(true, mbs.getAttribute(server, "listening"));
    }
}
