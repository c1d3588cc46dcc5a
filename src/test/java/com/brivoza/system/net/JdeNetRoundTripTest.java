/*
 * Each network test runs against a JdeServerListener on a free local port, with the client either
 * on another thread or blocked in a pool checkout, while the test thread plays the server side
 * through getQueue and putQueue. configure points config_file at a jas.ini whose temp folder is
 * tempFolder, which the file-packet test reads back. onFullPool gives the pool tests a one-slot
 * pool whose only connection is already checked out, and stops the listener afterwards.
 */
package com.brivoza.system.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.brivoza.system.lib.MathNumeric;
import com.brivoza.system.lib.MathNumericImpl;
import com.galtavo.application.udccompare.UdcTestHosts;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JDENet request and its reply between the program's own client (connection manager, socket
 * handshake, message framing) and its own listener (server socket, in-connection, request queue),
 * both on this machine.
 */
class JdeNetRoundTripTest {

    @TempDir
    static Path tempFolder;

    /** A jas.ini whose [JDENET] temp folder is tempFolder. */
    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("config_file", Files.writeString(tempFolder.resolve("jas.ini"), "[JDENET]\ntempFileDir=" + tempFolder + "\n").toString());
    }

    @Test
    void requestAndReplyCrossTheWireIntact() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that is free now, though another
        // process could take it before the listener binds.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JdeServerListener listener = new JdeServerListener(port, 5, 5);
        listener.startListening();
        try {
            // execute blocks until the listener's reply arrives, and that reply is sent by this
            // test thread, so the client side must run asynchronously.
            CompletableFuture<JdeMsg> reply = CompletableFuture.supplyAsync(() -> {
                JdeSocket socket = null;
                try {
                    socket = JdeConnectionManager.getManager().checkout("localhost", port, 5000);
                    socket.setTimeout(5000);
                    JdeMsg request = new JdeMsg(15001, 2, 0);
                    request.addUnicodeData("hello");
                    request.addData(new byte[] { 1, 2, 3 });
                    request.addIntArrayData(new int[] { 7, -1 });
                    // execute sends the three packets and fills the same message with the reply,
                    // which is why the request object is returned as the answer.
                    request.execute(socket);
                    return request;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (socket != null) {
                        JdeConnectionManager.getManager().checkin(socket);
                    }
                }
            });

            JdeMsg received = listener.getQueue(10000);
            assertEquals(15001, received.getMsgHdr().getMsgType());
            assertEquals(3, received.getNumPackets());
            assertEquals("hello", ((JdeUnicodePacket) received.getPacket(0)).getString());
            assertArrayEquals(new byte[] { 1, 2, 3 }, ((JdeDataPacket) received.getPacket(1)).getData());
            assertArrayEquals(new int[] { 7, -1 }, ((JdeIntArrayPacket) received.getPacket(2)).getIntArray());

            JdeNetOutputStream out = new JdeNetOutputStream();
            // Writer and reader must use the same byte order setting.
            out.setByteOrder(1);
            out.writeMathNumeric(new BigDecimal("-1234.56"));
            // The received message is reused as the reply, its packets replaced by one data packet
            // holding the encoded -1234.56, and queued back to the listener for sending.
            received.clearPackets();
            received.addData(out.getBytes());
            listener.putQueue(received);

            JdeMsg answered = reply.get(10, TimeUnit.SECONDS);
            assertEquals(1, answered.getNumPackets());
            JdeNetInputStream in = new JdeNetInputStream(((JdeDataPacket) answered.getPacket(0)).getData());
            in.setByteOrder(1);
            MathNumeric value = in.readMathNumeric();
            assertEquals(new BigDecimal("-1234.56"), ((MathNumericImpl) value).asBigDecimal());
        } finally {
            listener.stopListening();
            JdeConnectionManager.getManager().closeAllConnections();
        }
    }

    @Test
    void checkoutOfANonListeningPortFails() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertThrows(JdeNetException.class, () -> JdeConnectionManager.getManager().checkout("localhost", port, 2000));
        // the pool of an IPv6 address is not registered as an MBean, its address being no ObjectName value
        assertThrows(JdeNetException.class, () -> JdeConnectionManager.getManager().checkout("::1", port, 2000));
    }

    /** A case on a full pool: one slot, its connection (to a listener of this machine) checked out. */
    interface FullPoolCase {
        void run(JdeConnectionPool pool, JdeSocket checkedOut) throws Exception;
    }

    private static void onFullPool(FullPoolCase test) throws Exception {
        int port = UdcTestHosts.freePort();
        JdeServerListener listener = new JdeServerListener(port, 5, 5);
        listener.startListening();
        try {
            // Capacity 1, so the checkout below fills the pool before the case runs.
            JdeConnectionPool pool = new JdeConnectionPool("localhost", port, 1);
            test.run(pool, pool.checkout(5000));
            pool.closeAllConnections();
        } finally {
            listener.stopListening();
        }
    }

    @Test
    void checkoutFromAFullPoolTimesOutOnceItsTimeIsUp() throws Exception {
        // a wait of 1 ms often finds the clock exactly 1 ms on
        onFullPool((pool, checkedOut) -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 100; i++) {
                // Every one of 100 one-millisecond checkouts must time out, and the whole loop
                // must finish within 10 seconds.
                assertThrows(JdeNetTimeoutException.class, () -> pool.checkout(1));
            }
        }));
    }

    @Test
    void aThreadWaitingOnAFullPoolGetsTheSlotOfABadConnectionCheckedIn() throws Exception {
        onFullPool((pool, bad) -> {
            CompletableFuture<JdeSocket> next = new CompletableFuture<>();
            Thread waiter = new Thread(() -> {
                try {
                    // With a timeout of 0 the waiter is expected to block until the slot frees;
                    // its result or failure is handed to the future.
                    next.complete(pool.checkout(0));
                } catch (Exception e) {
                    next.completeExceptionally(e);
                }
            });
            waiter.setDaemon(true);
            waiter.start();
            // Spins until the waiter is parked in WAITING, so checkinBad below happens after it
            // has started waiting and the test exercises the wake-up.
            while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            // Checking the connection in as bad must still free the slot and wake the waiter.
            pool.checkinBad(bad);
            assertNotNull(next.get(10, TimeUnit.SECONDS));
        });
    }

    @Test
    void aFileSentToBeSavedUnderItsNameIsSavedUnderThatNameInTheTempFolder(@TempDir Path dir) throws Exception {
        Path from = Files.writeString(dir.resolve("from.txt"), "report");
        Path to = Files.createDirectory(dir.resolve("reports")).resolve("to.txt");
        JdeNetOutputStream out = new JdeNetOutputStream();
        // The packet is written with a from path and a to path, then read straight back, and the
        // read is what saves the file.
        new JdeFilePacket(false, false, from.toString(), to.toString(), true).write(out, (short) 0);
        JdePacket.readPacket(new JdeNetInputStream(out.getBytes()));
        // The copy lands in tempFolder under the to name, to.txt, and nothing is written at the to
        // path itself.
        assertEquals("report", Files.readString(tempFolder.resolve("to.txt")));
        assertFalse(Files.exists(to));
    }
}
