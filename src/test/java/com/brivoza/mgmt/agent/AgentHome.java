package com.brivoza.mgmt.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * A standalone agent home in a temp folder for the tests of this area: config/agent.properties
 * names a console on this machine (a plain socket that records the agent's first call), ccr/
 * holds the (empty) configuration manager, and the agent of the test JVM is started from it once.
 */
public final class AgentHome {

    private static File home;

    private static final CountDownLatch consoleCalled = new CountDownLatch(1);

    private AgentHome() {
    }

    public static synchronized E1Agent agent() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("e1agent-home").toFile().getCanonicalFile();
            final ServerSocket console = new ServerSocket(0);
            new File(home, "ccr").mkdirs();
            write(new File(home, "config/agent.properties"), "management.server.name=localhost\n"
                    + "management.server.port=" + console.getLocalPort() + "\nlog.level=INFO\n");
            Thread accept = new Thread(() -> {
                try (Socket s = console.accept()) {
                    consoleCalled.countDown();
                } catch (IOException e) {
                    // no call
                }
            });
            accept.setDaemon(true);
            accept.start();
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

    public static CountDownLatch consoleCalled() {
        return consoleCalled;
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            w.write(text);
        }
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
