/*
 * All tests share one EnterpriseServerStandIn started on a free port, with a jas.ini written to
 * the temporary folder and named through the config_file property, and with OCM implementations
 * installed on CallObject and LaunchUBE. user signs on through the security server and points
 * object lookup at that port, so business function and batch calls made for that user go there.
 * The print test instead runs its own JdeServerListener and plays the server side itself.
 */
package com.brivoza.system.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.services.objectlookup.BaseBusinessLogicDataSource;
import com.brivoza.services.objectlookup.SimpleObjectLookupService;
import com.brivoza.system.lib.MathNumericImpl;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeServerListener;
import com.brivoza.system.net.JdeUnicodePacket;
import com.brivoza.system.security.SecurityServerInstance;
import com.brivoza.system.security.SecurityServerResponse;
import com.galtavo.application.udccompare.UdcTestHosts;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * The middleware's calls to the enterprise server (sign-on, business function, batch job) against the
 * enterprise-server stand-in, configured as a program is: a jas.ini with its port and security server.
 */
class KernelCallsTest {

    @TempDir
    static Path dir;
    static int port;
    static EnterpriseServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        port = UdcTestHosts.freePort();
        Path ini = Files.writeString(dir.resolve("jas.ini"), "[JDENET]\nserviceNameConnect=" + port + "\ntempFileDir=" + dir
                + "\n[SECURITY]\nSecurityServer=localhost\n");
        System.setProperty("config_file", ini.toString());
        standIn = new EnterpriseServerStandIn(port, "jdbc:none", "", "");
        standIn.start();
        CallObject.installOCM(new OCMInterfaceImpl());
        LaunchUBE.installOCM(new OCMInterfaceImpl());
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /** A signed-on user whose business logic runs on the server of the jas.ini. */
    private static UserEnv user() throws Exception {
        UserEnv user = new UserEnv("JDE", "JDE", "PD", "*ALL");
        // The token comes from a real sign-on at the security server the jas.ini names, localhost.
        user.setToken(SecurityServerInstance.getInstance().login((byte) 0, "JDE", "JDE").getToken());
        user.setObjectLookupService(new SimpleObjectLookupService(new BaseBusinessLogicDataSource("ES", "localhost", "" + port)));
        return user;
    }

    @Test
    void loginGivesATokenForTheUserAndRefusesABlankPassword() throws Exception {
        SecurityServerResponse good = SecurityServerInstance.getInstance().login((byte) 0, "JDE", "JDE");
        assertTrue(good.isLoginValid());
        assertTrue(good.getToken().getToken().startsWith("JDE"));

        SecurityServerResponse blank = SecurityServerInstance.getInstance().login((byte) 0, "JDE", "");
        assertFalse(blank.isLoginValid());
        assertEquals(2, blank.getErrorMessageID());
    }

    @Test
    void interopLoginRefusesAUserIdLongerThanTenCharacters() throws Exception {
        // JDEUSERNAME has eleven characters, one over the limit the test name states.
        assertFalse(SecurityServerInstance.getInstance().InteropLogin("JDEUSERNAME", "JDE").isLoginValid());
    }

    @Test
    void businessFunctionCallGetsItsTwoParametersBack() throws Exception {
        UserEnv user = user();
        DSTemplate2 spec = new DSTemplate2("D0100001", new DSTemplate2.DSItem[] {
            new DSTemplate2.DSItem(1, "AN8", 9, 8), new DSTemplate2.DSItem(2, "ACTN", 2, 10) }, "mc10");
        // Values are keyed by item id, 1 and 2 as in the spec above.
        BSFNData ds = new BSFNData(spec, new Hashtable<>(Map.of(1L, "4242", 2L, "I")));
        RemoteTranContext tran = new RemoteTranContext(user, "P01012", false);

        CallObject call = new CallObject(user, tran, "GetAddressBookData", "CALLBSFN", "B0100001", ds, tran);
        List<Object> updates = new ArrayList<>();
        Observer observer = (o, arg) -> updates.add(arg);
        // The observer list is static, so the observer is removed in finally to keep it from
        // seeing other tests' calls.
        CallObject.addObserver(observer);
        try {
            // execute's result is expected to be empty for a call that succeeds.
            assertEquals(0, call.execute().length());
        } finally {
            CallObject.deleteObserver(observer);
        }
        // told before and after the call
        assertEquals(List.of(call, call), updates);
        // read back from the reply: the number comes back as a math numeric
        assertEquals(new BigDecimal("4242"), ((MathNumericImpl) ds.getItem(0)).asBigDecimal());
        assertEquals("I", ds.getItem(1));
        user.free();

        // a message type that the server does not serve is a server error
        CallObjectSystemException e = assertThrows(CallObjectSystemException.class,
                () -> MsgHandler.executeCallObject(new JdeMsg(927, 2, 0), "localhost", port, 5000));
        assertEquals(1016, e.getErrorCode());
    }

    @Test
    void launchedJobsFileIsViewed() throws Exception {
        LaunchUBE ube = new LaunchUBE(user());
        // execute returns the job number, which viewPDF then uses to fetch that job's file from
        // the server.
        int job = ube.execute(new UBEVar("R0010P", "XJDE0001", "JDE"), new PrtInfo(), null, null, "token", null);

        String file = ube.viewPDF("localhost", port, job);
        // The file returned is a local path whose text names the job, report, version and user.
        assertEquals("Job " + job + ": report R0010P version XJDE0001 for JDE\n", Files.readString(Path.of(file)));
        // no job 0 was launched
        LaunchUBEException e = assertThrows(LaunchUBEException.class, () -> ube.viewPDF("localhost", port, 0));
        assertTrue(e.getMessage().startsWith("Retrieve of UBE file failed"));
    }

    @Test
    void jobPrintedOnAnotherPrinterIsSentWithTheNewPrinterFlag() throws Exception {
        int printPort = UdcTestHosts.freePort();
        // A separate listener on its own free port plays the print server, so the test can inspect
        // the request and write the reply.
        JdeServerListener server = new JdeServerListener(printPort, 5, 5);
        server.startListening();
        try {
            LaunchUBE ube = new LaunchUBE(user());
            // printJob blocks until a reply arrives, so it runs on another thread while this one
            // answers; a LaunchUBEException is rethrown unchecked so print.get reports it.
            CompletableFuture<Void> print = CompletableFuture.runAsync(() -> {
                try {
                    ube.printJob("localhost", printPort, new ServerPrintStruct(7, "ES"), "PRINTER2");
                } catch (LaunchUBEException e) {
                    throw new RuntimeException(e);
                }
            });
            JdeMsg received = server.getQueue(10000);
            ServerPrintStruct expected = new ServerPrintStruct(7, "ES");
            // The expected structure is the one sent with hasNewPrinter set, flattened in
            // UTF-16LE, and it must match packet 3 byte for byte; packet 7 carries the new
            // printer's name.
            expected.setHasNewPrinter(true);
            JdeNetOutputStream out = new JdeNetOutputStream();
            out.setEncoding("UTF-16LE");
            expected.flatten(out);
            assertArrayEquals(out.getBytes(), ((JdeDataPacket) received.getPacket(3)).getData());
            assertEquals("PRINTER2", ((JdeUnicodePacket) received.getPacket(7)).getString());

            // The request message is reused as the reply: its packets are replaced by a single
            // one-byte data packet and it is put back on the listener's queue.
            received.clearPackets();
            received.addData(new byte[1]);
            server.putQueue(received);
            // Waits up to 10 seconds for printJob to accept the reply and return.
            print.get(10, TimeUnit.SECONDS);
        } finally {
            server.stopListening();
        }
    }
}
