/*
 * Drives the security server proxy against a JDENet listener that the test answers itself.
 * configure writes a jas.ini into a temporary directory and points the config_file property at it
 * before any test uses SecurityServerInstance. Each test runs the proxy call on another thread.
 * Meanwhile the test thread takes the request off the listener's queue through answer and sends a
 * reply back. closeConnections clears every pooled connection, so a later test does not reuse one
 * opened against an earlier listener.
 */
package com.brivoza.system.security.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeServerListener;
import com.brivoza.system.security.SecurityServerInstance;
import com.galtavo.application.udccompare.UdcTestHosts;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security server proxy's retries and fail-over, against a security kernel that the test answers
 * itself: a JDENet listener on the jas.ini's port, which both configured servers reach.
 */
class SecurityServerProxyImplTest {

    @TempDir
    static Path dir;
    static int port;

    @BeforeAll
    static void configure() throws Exception {
        // The same port is written to the ini as serviceNameConnect and later bound by the test,
        // so the proxy dials the test's own kernel.
        port = UdcTestHosts.freePort();
        Path ini = Files.writeString(dir.resolve("jas.ini"), "[JDENET]\nserviceNameConnect=" + port + "\nenterpriseServerTimeout=3000\ntempFileDir="
                + dir + "\n[SECURITY]\nSecurityServer=localhost,127.0.0.1\n");
        // Set once for the class, before either test calls SecurityServerInstance.
        System.setProperty("config_file", ini.toString());
    }

    @AfterEach
    void closeConnections() {
        JdeConnectionManager.getManager().closeAllConnections();
    }

    /** Answers the listener's next request with these data packets; returns the number of packets it had. */
    private static int answer(JdeServerListener listener, byte[]... packets) throws Exception {
        // Blocks until the proxy's request arrives. The same message object is reused as the
        // reply, so its packets are counted before clearPackets empties it.
        JdeMsg request = listener.getQueue(10000);
        int received = request.getNumPackets();
        request.clearPackets();
        for (byte[] packet : packets) {
            request.addData(packet);
        }
        // Hands the rewritten message back to the listener as the answer to the waiting proxy
        // call.
        listener.putQueue(request);
        return received;
    }

    @Test
    void aLogonRetriedAfterAFailedConnectSendsItsDataOnce() throws Exception {
        // A plain socket holds the port first, so the proxy's first connect reaches something that
        // drops it and must be retried.
        ServerSocket first = new ServerSocket(port);
        // the first connection is closed before the JDENet handshake, by then the listener has the port
        CompletableFuture<JdeServerListener> kernel = CompletableFuture.supplyAsync(() -> {
            try (Socket dropped = first.accept()) {
                // Closing the server socket frees the port for the listener. The accepted socket
                // is closed by try-with-resources only after the listener is already started.
                first.close();
                JdeServerListener listener = new JdeServerListener(port, 5, 5);
                listener.startListening();
                return listener;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            CompletableFuture<Void> login = CompletableFuture.runAsync(() -> {
                try {
                    SecurityServerInstance.getInstance().login((byte) 0, "JDE", "JDE");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // the user's data, the address, the machine name and the login type
            assertEquals(4, answer(kernel.get(10, TimeUnit.SECONDS), new byte[2]));
            login.get(10, TimeUnit.SECONDS);
        } finally {
            // Stops the listener even when the assertion fails; if the kernel thread itself
            // failed, this get rethrows its error instead.
            kernel.get(10, TimeUnit.SECONDS).stopListening();
        }
    }

    @Test
    void dataFromTheFirstServerIsNotAskedOfTheSecond() throws Exception {
        JdeServerListener listener = new JdeServerListener(port, 5, 5);
        listener.startListening();
        try {
            CompletableFuture<String> data = CompletableFuture.supplyAsync(() -> {
                try {
                    return SecurityServerInstance.getInstance().getDataRequested("JDE", "JDE", "PD");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            byte[] found = "DATA".getBytes();
            // encrypt works on the array in place, so found now holds the encrypted bytes that the
            // proxy must turn back into DATA.
            JdeNetUtil.encrypt(found);
            // The reply is a one-byte zero packet followed by the encrypted data. Only this one
            // request is answered, so the call has to complete from the first server's reply
            // alone.
            answer(listener, new byte[1], found);
            assertEquals("DATA", data.get(20, TimeUnit.SECONDS));
        } finally {
            listener.stopListening();
        }
    }
}
