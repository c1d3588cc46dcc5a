/*
 * Seeds a fresh Derby store with UDC source data and two direct-database connections: MARIA, and
 * REFUSED with a wrong password. It also adds one completed cache run of MARIA whose rows differ
 * from the live data. The tests open Live Review from the connections table and from the cache
 * table. They fill the search fields, press Find, wait on the status label and compare the results
 * table row by row. A failed fetch must raise an error alert and enable Find again.
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.call;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.node;
import static com.galtavo.application.udccompare.UdcFx.press;
import static com.galtavo.application.udccompare.UdcFx.run;
import static com.galtavo.application.udccompare.UdcFx.selectRows;
import static com.galtavo.application.udccompare.UdcFx.tableRows;
import static com.galtavo.application.udccompare.UdcFx.waitFor;
import static com.galtavo.application.udccompare.UdcFx.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.UdcDataItem;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Live Review finds UDC values by system code and record type, live and from a cache run. */
class LiveReviewTest {

    private MainWindow main;

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        UdcTestHosts.seedUdcTables();
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.directDbConnection("MARIA"));
        // REFUSED copies MARIA's direct-database settings except for the password, so opening it
        // is turned away by the database.
        UdcConnectionSettings refused = UdcTestHosts.directDbConnection("REFUSED");
        refused.setJdePassword("wrong");
        DerbyDatabaseHelper.insertConnection(refused);
        // a completed cache run of MARIA that holds other values than the database now
        try (Connection derby = UdcTestHosts.derby(); Statement s = derby.createStatement()) {
            long id = DerbyDatabaseCachedDataHelper.insertCacheStart(derby, "MARIA", null, "cached");
            DerbyDatabaseUdcDataHelper.createUdcTable(s, CachedDataSet.udcTableName(id));
            DerbyDatabaseUdcDataHelper.createUdcTypesTable(s, CachedDataSet.udcTypesTableName(id));
            // The OLD and 10 values are not among the live T1 rows, so the results show which
            // source was read; the T2 row must not match a T1 search.
            DerbyDatabaseUdcDataHelper.insertUdcRow(derby, CachedDataSet.udcTableName(id), new UdcDataItem("T1", "01", "OLD", "Old", "", ""));
            DerbyDatabaseUdcDataHelper.insertUdcRow(derby, CachedDataSet.udcTableName(id), new UdcDataItem("T1", "02", "10", "Ten", "", ""));
            DerbyDatabaseUdcDataHelper.insertUdcRow(derby, CachedDataSet.udcTableName(id), new UdcDataItem("T2", "01", "1", "One", "", "Y"));
            // The run is marked COMPLETE with a duration of 3 once its rows are in.
            DerbyDatabaseCachedDataHelper.updateStatusAndDuration(derby, id, CachedDataSet.COMPLETE, 3);
        }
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
    void findsLiveAndFromACacheRun() throws Exception {
        selectRows(main.stage(), "connectionsTable", "MARIA");
        await(main.fire(null, "Live Review..."));
        Stage review = window("Live Review");
        // fill takes field ids and values in pairs.
        fill(review, "systemCodeField", "T1", "recordTypeField", "01");
        find(review, "2 row(s) found.");
        // Each row is its cells joined by "|", with empty cells left as empty strings; only the
        // record type 01 rows of T1 come back.
        assertEquals(List.of("T1|01|ABC|Alpha|Alpha Line 2|", "T1|01|DEF|Delta||X"), tableRows(review, "resultsTable"));
        // The stage is closed on the FX thread through run.
        run(review::close);

        selectRows(main.stage(), "cacheTable", "MARIA");
        await(main.fire("cacheTable", "Live Review"));
        Stage cached = window("Live Review");
        // Opened from the cache table, the window starts with cache mode selected.
        assertTrue(call(() -> ((RadioButton) node(cached, "cacheMode")).isSelected()));
        // The lower-case "t1" still matches T1, and with the record type left empty both 01 and 02
        // come back, while the T2 row does not.
        fill(cached, "systemCodeField", "t1");
        find(cached, "2 row(s) found.");
        assertEquals(List.of("T1|01|OLD|Old||", "T1|02|10|Ten||"), tableRows(cached, "resultsTable"));
        run(cached::close);
    }

    @Test
    void aFailedFindShowsTheErrorAndFreesFind() throws Exception {
        selectRows(main.stage(), "connectionsTable", "REFUSED");
        await(main.fire(null, "Live Review..."));
        Stage review = window("Live Review");
        // The click's future completes before the error alert is handled, so the fetch runs apart
        // from the click handler and the alert is awaited separately.
        await(click(review, "Find"));
        DialogPane error = alert("Live Review");
        assertEquals("Failed to fetch UDC data.", error.getHeaderText());
        // The database's message is only checked for "Access denied"; the full text becomes the
        // failure message if it does not match.
        assertTrue(error.getContentText().contains("Access denied"), error.getContentText());
        press(error, ButtonType.OK);
        // After the failure, the find button is enabled again.
        assertFalse(call(() -> ((Button) node(review, "findButton")).isDisabled()));
        run(review::close);
    }

    /**
     * Clicks Find and then polls the status label until it shows the expected text, such as "2
     * row(s) found."; the fetch finishes after the click returns, so the click alone is not
     * enough.
     */
    private static void find(Stage review, String status) throws Exception {
        await(click(review, "Find"));
        waitFor(status, () -> status.equals(((Label) node(review, "statusLabel")).getText()));
    }
}
