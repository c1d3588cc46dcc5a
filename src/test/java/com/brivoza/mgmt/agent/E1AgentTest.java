/*
 * Drives the agent from AgentHome through three checks: its type and the MBeans it registers on
 * the platform MBean server, and that once a ConsoleStandIn hands it a port it reports that port
 * and accepts JMXMP connections there; an update whose download gets a 404 must stage no jar; and
 * an update served with a 200 under a forced "windows" platform must have closed the staged jar by
 * the time the restart script runs.
 */
package com.brivoza.mgmt.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcTestHosts;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import stubs.console.ConsoleStandIn;

class E1AgentTest {

    @Test
    void standaloneAgentRegistersWithTheConsoleAndListensOnThePortItIsGiven() throws Exception {
        E1Agent agent = AgentHome.agent();

        assertEquals(E1Agent.STANDALONE_AGENT, agent.getAgentType());
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Each of the four target types must be registered under a jde:targetType name, and the
        // type is passed as the assertion message so a failure names it.
        for (String type : new String[] { "jdeAgent", "management_agent_server", "ManagedTargets", "ManagedComponents" }) {
            assertTrue(mbs.isRegistered(new ObjectName("jde:targetType=" + type)), type);
        }
        assertEquals(AgentHome.home().getPath(), mbs.getAttribute(new ObjectName("jde:targetType=jdeAgent"), "jdeHome"));

        int listenPort = UdcTestHosts.freePort();
        new ConsoleStandIn(AgentHome.consolePort(), listenPort);
        ObjectName server = new ObjectName("jde:targetType=management_agent_server");
        // Polls up to 300 times at 100 ms, about 30 seconds, until the server MBean reports the
        // new port; Integer.valueOf is used so equals compares against the attribute's boxed
        // value.
        for (int i = 0; i < 300 && !Integer.valueOf(listenPort).equals(mbs.getAttribute(server, "listenPort")); i++) {
            Thread.sleep(100);
        }
        assertEquals(listenPort, mbs.getAttribute(server, "listenPort"));
        assertEquals(true, mbs.getAttribute(server, "listening"));

        // A JMXMP client using the server's own JMX environment shows that the port accepts
        // connections, not just that the attribute says so.
        try (JMXConnector client = JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "localhost", listenPort),
                Server.getServer().getJmxEnvironment())) {
            assertEquals(true, client.getMBeanServerConnection().getAttribute(server, "listening"));
        }
    }

    @Test
    void updateFromAUrlThatIsNotFoundStagesNothing() throws Exception {
        E1Agent agent = AgentHome.agent();
        HttpServer http = serve(404, "not found");
        try {
            assertThrows(IOException.class,
                    () -> agent.updateAgent("http://127.0.0.1:" + http.getAddress().getPort() + "/agent.jar"));
        } finally {
            http.stop(0);
        }
        assertFalse(new File(AgentHome.home(), "lib/_staging/agentUpdate.jar").exists());
    }

    @Test
    void updateHasClosedTheStagedFileWhenTheRestartScriptRuns() throws Exception {
        E1Agent agent = AgentHome.agent();
        File fds = new File(AgentHome.home(), "bin/fds.txt");
        // the Windows restart is waited for, so the script sees the agent's open files at restart
        File script = new File(AgentHome.home(), "bin/restartAgent.bat");
        // The file keeps the .bat name but holds a shell script, which lists its parent process's
        // open descriptors from /proc into fds.txt.
        AgentHome.write(script, "#!/bin/sh\nls -l /proc/$PPID/fd > " + fds + "\n");
        script.setExecutable(true);
        HttpServer http = serve(200, "update");
        Field platform = E1Agent.class.getDeclaredField("platform");
        platform.setAccessible(true);
        // The static field is forced to "windows" through reflection and reset to null in finally,
        // so later tests do not inherit it.
        platform.set(null, "windows");
        try {
            agent.updateAgent("http://127.0.0.1:" + http.getAddress().getPort() + "/agent.jar");
        } finally {
            platform.set(null, null);
            http.stop(0);
        }
        assertEquals("update", Files.readString(new File(AgentHome.home(), "lib/_staging/agentUpdate.jar").toPath()));
        assertFalse(Files.readString(fds.toPath()).contains("agentUpdate.jar"));
    }

    /** An HTTP server on a free local port that answers every request with status and body. */
    private static HttpServer serve(int status, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(status, body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        http.start();
        return http;
    }
}
