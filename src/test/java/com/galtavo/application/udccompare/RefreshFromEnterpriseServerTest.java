package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.awaitRow;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.press;
import static com.galtavo.application.udccompare.UdcFx.selectRows;
import static com.galtavo.application.udccompare.UdcFx.window;
import static com.galtavo.application.udccompare.UdcTestHosts.TYPES;
import static com.galtavo.application.udccompare.UdcTestHosts.VALUES;
import static com.galtavo.application.udccompare.UdcTestHosts.rows;
import static com.galtavo.application.udccompare.UdcTestHosts.rowsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/** Refresh Cache... from an E1 XML connection, through XMLRequest and the enterprise-server stand-in. */
class RefreshFromEnterpriseServerTest {

    /**
     * Shared by all tests of the class; started in hosts() and stopped in stopServers().
     */
    private static EnterpriseServerStandIn server;
    private static EnterpriseServerStandIn refusingServer;
    private MainWindow main;

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        UdcTestHosts.seedUdcTables();
        int port = UdcTestHosts.freePort();
        server = UdcTestHosts.enterpriseServer(port);
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.xmlConnection("E1", port));
        // a server whose database refuses it answers every list request with an error report
        port = UdcTestHosts.freePort();
        refusingServer = UdcTestHosts.enterpriseServer(port, "wrong");
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.xmlConnection("E1BROKEN", port));
    }

    @AfterAll
    static void stopServers() {
        server.stop();
        refusingServer.stop();
    }

    @BeforeEach
    void open() throws Exception {
        main = UdcFx.openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        main.close();
    }

    @Test
    void refreshThroughTheEnterpriseServerFillsTheCache() throws Exception {
        // T2 is left out so the cache is checked to hold only the chosen codes. rowsOf keeps three
        // T1 and one T3 value rows, and two T1 and one T3 type rows.
        refresh("E1", "T1,T3");
        awaitRow(main.stage(), "cacheTable", row -> row.startsWith("E1|") && row.contains("|Complete|"));
        try (Connection derby = UdcTestHosts.derby()) {
            CachedDataSet run = DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, "E1").get(0);
            assertEquals(CachedDataSet.COMPLETE, run.getStatus());
            assertEquals(rowsOf(VALUES, "T1", "T3"), rows(derby, "SELECT * FROM " + run.udcTableName() + " ORDER BY 1, 2, 3"));
            assertEquals(rowsOf(TYPES, "T1", "T3"), rows(derby, "SELECT * FROM " + run.udcTypesTableName() + " ORDER BY 1, 2"));
        }
    }

    @Test
    void theServersErrorReportEndsTheRunInError() throws Exception {
        // refresh has already awaited the menu handler, so the error alert is expected to show
        // after that handler has returned.
        refresh("E1BROKEN", "T1");
        DialogPane error = alert("Refresh Cache");
        assertEquals("Failed to refresh E1BROKEN.", error.getHeaderText());
        assertTrue(error.getContentText().contains("Access denied"), error.getContentText());
        press(error, ButtonType.OK);
        awaitRow(main.stage(), "cacheTable", row -> row.startsWith("E1BROKEN|") && row.contains("|Error|"));
        try (Connection derby = UdcTestHosts.derby()) {
            CachedDataSet run = DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, "E1BROKEN").get(0);
            assertEquals(CachedDataSet.ERROR, run.getStatus());
            // The run must have exactly one stored error row, holding stage "Refresh" and exactly
            // the alert's text.
            assertEquals(List.of("Refresh|" + error.getContentText()),
                    rows(derby, "SELECT err_stage, err_message FROM cache_errors WHERE cache_id = " + run.getId()));
        }
    }

    /**
     * Chooses the connection only by selecting its row in connectionsTable; the prompt's combo box
     * is left as it opens, and each test reads the new run from Derby itself.
     */
    private void refresh(String connection, String systemCodes) throws Exception {
        selectRows(main.stage(), "connectionsTable", connection);
        CompletableFuture<Void> refresh = main.fire(null, "Refresh Cache...");
        Stage prompt = window("Cache Build Options");
        fill(prompt, "tfSystemCodes", systemCodes);
        await(click(prompt, "OK"));
        await(refresh);
    }
}
