/*
 * Checks the Refresh Cache... menu action against direct-database connections, through the real
 * main window and its Cache Build Options prompt. Setup seeds the test MariaDB with system codes
 * T1 to T3. It stores two connections in a fresh Derby settings database, one of them with a wrong
 * password. Each test opens its own main window, drives the prompt and waits for the menu
 * handler's future. It then checks the cacheTable row and what the run left in Derby: its cache
 * history status, the copied udc and udctype tables, and cache_errors.
 */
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cache > Refresh Cache... fills udc&lt;id&gt; / udctype&lt;id&gt; from a connection. */
class RefreshCacheTest {

    /**
     * Opened before and closed after each test, so every test starts with a newly loaded window on
     * the same Derby data.
     */
    private MainWindow main;

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        UdcTestHosts.seedUdcTables();
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.directDbConnection("MARIA"));
        // REFUSED reaches the same MariaDB as MARIA but with a wrong password, so its refresh
        // fails at login; the second test expects "Access denied" in the message.
        UdcConnectionSettings refused = UdcTestHosts.directDbConnection("REFUSED");
        refused.setJdePassword("wrong");
        DerbyDatabaseHelper.insertConnection(refused);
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
    void refreshFromTheDatabaseFillsTheCacheOfTheChosenSystemCodes() throws Exception {
        CachedDataSet run = refresh("MARIA", "T1, T2");
        // Rows are the shown cells joined by "|", so "MARIA|" matches the first column, and the
        // scope typed as "T1, T2" is expected to show as "T1,T2".
        awaitRow(main.stage(), "cacheTable", row -> row.startsWith("MARIA|") && row.contains("|T1,T2|") && row.contains("|Complete|"));
        try (Connection derby = UdcTestHosts.derby()) {
            assertEquals(CachedDataSet.COMPLETE, history(derby, "MARIA").getStatus());
            // Ordering by the first three columns matches the order of VALUES, so the expected
            // list is its first four rows. Keys stored right-aligned in MariaDB, such as "
            // 10", must come back trimmed as "10".
            assertEquals(rowsOf(VALUES, "T1", "T2"), rows(derby, "SELECT * FROM " + run.udcTableName() + " ORDER BY 1, 2, 3"));
            assertEquals(rowsOf(TYPES, "T1", "T2"), rows(derby, "SELECT * FROM " + run.udcTypesTableName() + " ORDER BY 1, 2"));
        }
        // A successful refresh is expected to record on the stored connection when its cache was
        // last built.
        assertNotNull(DerbyDatabaseHelper.selectConnection("MARIA").getLastCacheBuild());
    }

    @Test
    void aFailingConnectionEndsInErrorWithItsMessage() throws Exception {
        // No table row is selected here; the connection is picked in the prompt's combo box
        // instead.
        CompletableFuture<Void> refresh = main.fire(null, "Refresh Cache...");
        Stage prompt = window("Cache Build Options");
        selectConnection(prompt, "REFUSED");
        await(click(prompt, "OK"));
        // The handler's future is awaited before the alert is looked up, so the error alert is
        // expected to show after that handler has returned.
        await(refresh);
        DialogPane error = alert("Refresh Cache");
        assertEquals("Failed to refresh REFUSED.", error.getHeaderText());
        assertTrue(error.getContentText().contains("Access denied"), error.getContentText());
        press(error, ButtonType.OK);
        awaitRow(main.stage(), "cacheTable", row -> row.startsWith("REFUSED|") && row.contains("|Error|"));
        try (Connection derby = UdcTestHosts.derby()) {
            CachedDataSet run = history(derby, "REFUSED");
            assertEquals(CachedDataSet.ERROR, run.getStatus());
            // Exactly one error row is expected for the run, with stage "Refresh" and the same
            // text the alert shows.
            assertEquals(List.of("Refresh|" + error.getContentText()),
                    rows(derby, "SELECT err_stage, err_message FROM cache_errors WHERE cache_id = " + run.getId()));
        }
    }

    /** Runs Refresh Cache... for the connection with the given scope; returns its new cache run. */
    private CachedDataSet refresh(String connection, String systemCodes) throws Exception {
        // The connection is chosen by making its row the only selection in connectionsTable before
        // the menu item fires.
        selectRows(main.stage(), "connectionsTable", connection);
        CompletableFuture<Void> refresh = main.fire(null, "Refresh Cache...");
        Stage prompt = window("Cache Build Options");
        fill(prompt, "tfSystemCodes", systemCodes);
        await(click(prompt, "OK"));
        await(refresh);
        try (Connection derby = UdcTestHosts.derby()) {
            return history(derby, connection);
        }
    }

    /**
     * Sets cbConnection on the FX thread by its shown text, for a test that selects no table row.
     */
    private static void selectConnection(Stage prompt, String name) throws Exception {
        UdcFx.run(() -> UdcFx.<javafx.scene.control.ComboBox<String>>node(prompt, "cbConnection").getSelectionModel().select(name));
    }

    private static CachedDataSet history(Connection derby, String connection) throws Exception {
        // Takes the first entry of the connection's cache history; each connection in this class
        // is refreshed only once, so that entry is the run the test just made.
        return DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, connection).get(0);
    }
}
