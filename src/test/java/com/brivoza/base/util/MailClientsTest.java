/*
 * Sends mail with SMTPMailClient and SMTPMailer to an in-process SubEtha SMTP server and compares
 * what it received for each recipient. Each test starts its own server on port 25 and stops it in
 * finally, so the port must be free. The expected texts show how each client frames a message. The
 * client writes only a Subject header around the body. The mailer adds MIME-Version, To and
 * Content-Type headers and turns a bare LF into CRLF. The server strips one leading dot per line,
 * as SMTP requires, so the intact '.dot line' shows that both clients double such dots when
 * sending.
 */
package com.brivoza.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.util.smtp.EmailAddress;
import com.brivoza.base.util.smtp.MailMessage;
import com.brivoza.base.util.smtp.SMTPMailClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** Both mail clients against a SubEtha SMTP server on port 25, the port they use. */
class MailClientsTest {

    @Test
    void bothClientsDeliverToEachRecipient() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();   // recipient -> message as it arrived
        // Without Received headers the stored text is exactly what the client sent, so it can be
        // compared whole.
        SMTPServer server = SMTPServer.port(25).insertReceivedHeaders(false).simpleMessageListener(new SimpleMessageListener() {
            public boolean accept(String from, String recipient) {
                return true;
            }

            public void deliver(String from, String recipient, InputStream data) throws IOException {
                // The envelope sender goes before '|' so that the assertion also checks MAIL FROM;
                // a second message to the same recipient would overwrite the entry.
                received.put(recipient, from + "|" + new String(data.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }).build();
        server.start();
        try {
            // The constructor takes the sender, then the first recipient, and addRecipient adds a
            // second. Each recipient gets its own delivery, which is why two map entries hold the
            // same text.
            MailMessage message = new MailMessage(new EmailAddress("ops", "example.com"), new EmailAddress("anna", "example.com"));
            message.addRecipient(new EmailAddress("bert", "example.org"));
            message.setSubject("Nightly run");
            message.setData("Done\r\n.dot line");
            SMTPMailClient client = new SMTPMailClient("localhost");
            client.send(message);
            client.close();

            SMTPMailer mailer = new SMTPMailer();
            mailer.setHOST("localhost");
            mailer.setHELO("example.com");
            mailer.setFROM("ops@example.com");
            mailer.setTO("carl@example.net");
            mailer.setTONAME("Carl");
            mailer.setSUBJ("Report");
            mailer.setMESG("Line one\n.dot line");
            // send_mail returns true on success; assertTimeoutPreemptively runs it on another
            // thread and fails after 20 seconds, so a stalled conversation cannot hang the test.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20), mailer::send_mail));

            // No From or To header appears in the client's text; the addresses reach the server
            // only in the envelope.
            String nightly = "ops@example.com|Subject: Nightly run\r\n\r\n\r\nDone\r\n.dot line\r\n\r\n";
            // The mailer's To header carries the display name rather than the address, and the LF
            // between its body lines arrives as CRLF.
            assertEquals(Map.of("anna@example.com", nightly, "bert@example.org", nightly,
                    "carl@example.net", "ops@example.com|MIME-Version: 1.0\r\nTo: Carl\r\nSubject: Report\r\n"
                            + "Content-Type: TEXT/PLAIN; CHARSET=us-ascii\r\n\r\nLine one\r\n.dot line\r\n\r\n"), received);
        } finally {
            server.stop();
        }
    }

    @Test
    void theSameUserAtTwoHostsGetsTheMailAtBoth() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();
        // An empty refused address matches no real recipient, so every recipient is accepted.
        SMTPServer server = server(received, "");
        server.start();
        try {
            MailMessage message = new MailMessage(new EmailAddress("ops", "example.com"), new EmailAddress("anna", "example.com"));
            message.addRecipient(new EmailAddress("anna", "example.org"));
            message.setData("Hello");
            SMTPMailClient client = new SMTPMailClient("localhost");
            client.send(message);
            client.close();
            // The map is keyed by full recipient address, so two keys prove two deliveries even
            // though the user part is the same.
            assertEquals(Set.of("anna@example.com", "anna@example.org"), received.keySet());
        } finally {
            server.stop();
        }
    }

    @Test
    void aRecipientTheServerRefusesFailsTheSend() throws Exception {
        SMTPServer server = server(new ConcurrentHashMap<>(), "nobody@example.com");
        server.start();
        try {
            SMTPMailClient client = new SMTPMailClient("localhost");
            MailMessage message = new MailMessage(new EmailAddress("ops", "example.com"), new EmailAddress("nobody", "example.com"));
            message.setData("Hello");
            // The server's rejection of the only recipient surfaces as an IOException from send.
            assertThrows(IOException.class, () -> client.send(message));
            client.close();
        } finally {
            server.stop();
        }
    }

    /** A SubEtha server on port 25 that refuses the one address given and keeps the messages it takes. */
    private static SMTPServer server(Map<String, String> received, String refused) {
        return SMTPServer.port(25).simpleMessageListener(new SimpleMessageListener() {
            public boolean accept(String from, String recipient) {
                // Returning false makes the server reject that RCPT TO, which the client receives
                // as an error reply.
                return !recipient.equals(refused);
            }

            public void deliver(String from, String recipient, InputStream data) throws IOException {
                // Stores only the message text, without the sender prefix the first test's
                // listener adds.
                received.put(recipient, new String(data.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }).build();
    }
}
