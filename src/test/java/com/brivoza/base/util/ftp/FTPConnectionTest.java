/*
 * Starts an Apache FtpServer on a free port with one writable user whose home is a JUnit temp
 * folder. It then drives FTPConnection in passive mode through login, upload, listing, download
 * and delete. A login with the wrong password comes first and must return false rather than throw.
 * The server is stopped in finally, so a failed assertion does not leave the port bound.
 */
package com.brivoza.base.util.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcTestHosts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTPConnection against an Apache FtpServer with one user whose home is a scratch folder. */
class FTPConnectionTest {

    @Test
    void sendListRetrieveDeleteAndAWrongPasswordRefused(@TempDir Path home) throws Exception {
        // A port picked by the shared helper avoids a clash with any FTP service already
        // listening.
        int port = UdcTestHosts.freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("anna");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Without WritePermission the server would refuse this user's uploads and deletes.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            InetAddress host = InetAddress.getLoopbackAddress();
            assertFalse(new FTPConnection(host, port, "anna", "wrong", FTPConnection.FTP_CONNECT_PASSIVE).login());

            FTPConnection ftp = new FTPConnection(host, port, "anna", "secret", FTPConnection.FTP_CONNECT_PASSIVE);
            assertTrue(ftp.login());
            // The 300 bytes run 0 to 255 and then 0 to 43 again, so a byte altered by text-mode
            // translation or a short transfer fails the array comparison.
            byte[] data = new byte[300];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) i;
            // The leading slash is the user's home, which is the temp folder, so the file lands
            // there.
            ftp.sendFile("/data.bin", new ByteArrayInputStream(data), FTPConnection.FTP_MODE_BINARY);
            FTPFile[] files = ftp.getDirList();
            assertEquals(1, files.length);
            assertEquals("data.bin", files[0].getName());
            // The listed length of 300 shows the upload was not cut short.
            assertEquals(300, files[0].getLength());
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            ftp.retrieveFile("/data.bin", back, FTPConnection.FTP_MODE_BINARY);
            assertArrayEquals(data, back.toByteArray());
            ftp.deleteFile("/data.bin");
            // After the delete the listing is empty again.
            assertEquals(0, ftp.getDirList().length);
            ftp.logout();
        } finally {
            server.stop();
        }
    }
}
