/*
 * Serves a download from an in-process HTTP server and checks that
 * ComponentCollection.downloadFile names the saved file after the Content-Disposition header, not
 * after the URL.
 */
package com.brivoza.mgmt.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ComponentCollectionTest {

    @Test
    void downloadedComponentIsSavedUnderTheQuotedFileNameOfItsDisposition() throws Exception {
        File dir = Files.createTempDirectory("components").toFile();
        // Port 0 lets the OS pick a free port, which is read back through getAddress() to build
        // the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"E920J1.par\"");
            // The length 3 matches the three bytes of "par" written next.
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write("par".getBytes());
            x.close();
        });
        http.start();
        try {
            // Neither the path nor the query of this URL contains the file name, so it can only
            // come from the header.
            ComponentCollection.downloadFile("http://127.0.0.1:" + http.getAddress().getPort() + "/get?id=1", dir.getPath());
        } finally {
            http.stop(0);
        }

        // The folder must hold exactly one file, named without the quotes that surround it in the
        // header.
        assertArrayEquals(new String[] { "E920J1.par" }, dir.list());
    }
}
