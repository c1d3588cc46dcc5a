package com.brivoza.mgmt.agent;

import com.galtavo.application.udccompare.UdcTestHosts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * A standalone agent home in a temp folder for the tests of this area: config/agent.properties
 * names a console on this machine (a free port, where a test may start the console stand-in), ccr/
 * holds the (empty) configuration manager, and the agent of the test JVM is started from it once.
 */
public final class AgentHome {

    /**
     * Null until the first agent() call; synchronized so one JVM gets a single home.
     */
    private static File home;

    private static int consolePort;

    private AgentHome() {
    }

    public static synchronized E1Agent agent() throws Exception {
        if (home == null) {
            // Canonical, so home().getPath() equals the jdeHome the agent reports.
            home = Files.createTempDirectory("e1agent-home").toFile().getCanonicalFile();
            consolePort = UdcTestHosts.freePort();
            new File(home, "ccr").mkdirs();
            write(new File(home, "config/agent.properties"), "management.server.name=localhost\n"
                    + "management.server.port=" + consolePort + "\nlog.level=INFO\n");
            // Set before getAgent below, so the agent it makes sees this home.
            System.setProperty("jde.agent.standalone", "true");
            System.setProperty("jde.home", home.getAbsolutePath());
            // another test of this JVM may have made the process-wide agent as an embedded one
            reset(E1Agent.class, "theAgent");
            reset(Server.class, "theServer");
        }
        return E1Agent.getAgent();
    }

    public static File home() {
        return home;
    }

    public static int consolePort() {
        return consolePort;
    }

    public static void write(File f, String text) throws IOException {
        // Creates config/ and any other missing parent folders.
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // A null target is used because both fields are static.
        f.set(null, null);
    }
}
