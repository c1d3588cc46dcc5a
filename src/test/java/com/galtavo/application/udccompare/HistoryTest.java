/*
 * Checks the cache-history and report-history tables of the main window against a Derby store
 * seeded once for the class. The seed holds one connection, one completed cache run with its two
 * per-run tables, and two finished report rows that point at a temp folder. Each test opens its
 * own main window, right-clicks through main.fire and answers the alert the action raises. Each
 * test then checks both the table and the rows or tables left in Derby. The tests delete seeded
 * rows, so each one selects a different row by its visible text.
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.alertIfShown;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.press;
import static com.galtavo.application.udccompare.UdcFx.selectRows;
import static com.galtavo.application.udccompare.UdcFx.tableRows;
import static com.galtavo.application.udccompare.UdcTestHosts.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseReportHistoryHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Cache History and Report History context menus. */
class HistoryTest {

    /**
     * Id of the seeded cache run, kept so the per-run table names can be rebuilt to check that
     * they were dropped.
     */
    private static long cacheId;
    /**
     * Temp folder that the report rows point at; its "gone" subfolder is not created here.
     */
    private static File folder;
    private MainWindow main;

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        // The cache run below refers to this connection by its name, DEV.
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.xmlConnection("DEV", 6017));
        folder = Files.createTempDirectory("udc-reports").toFile();
        try (Connection derby = UdcTestHosts.derby(); Statement s = derby.createStatement()) {
            // insertCacheStart returns the new run's id, and CachedDataSet derives both table
            // names from it.
            cacheId = DerbyDatabaseCachedDataHelper.insertCacheStart(derby, "DEV", "T1", "DEV run");
            DerbyDatabaseUdcDataHelper.createUdcTable(s, CachedDataSet.udcTableName(cacheId));
            DerbyDatabaseUdcDataHelper.createUdcTypesTable(s, CachedDataSet.udcTypesTableName(cacheId));
            // The run is marked COMPLETE with a duration of 5, so it is listed as a finished run.
            DerbyDatabaseCachedDataHelper.updateStatusAndDuration(derby, cacheId, CachedDataSet.COMPLETE, 5);
            for (String type : new String[] {"UDC Export", "UDC Compare"}) {
                // Each report type gets a row that is started and then updated to status 1 and
                // duration 2.
                long id = DerbyDatabaseReportHistoryHelper.insertReportStart(derby, type, folder.getPath(), "UDC.xlsx", "DEV");
                DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, id, 1, 2);
            }
        }
    }

    @BeforeEach
    void open() throws Exception {
        // A new window per test makes the tables read the store as it stands when the test begins.
        main = UdcFx.openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        main.close();
    }

    @Test
    void deleteACacheRunWithItsTables() throws Exception {
        selectRows(main.stage(), "cacheTable", "DEV");
        // The confirmation alert holds the menu action open, so it is pressed before the action's
        // future is awaited.
        CompletableFuture<Void> delete = main.fire("cacheTable", "Delete Cache");
        press(alert("Delete Cache"), ButtonType.OK);
        await(delete);
        // The window's table is empty as well as the store, so the table is refreshed after the
        // delete.
        assertEquals(List.of(), tableRows(main.stage(), "cacheTable"));
        try (Connection derby = UdcTestHosts.derby()) {
            // The deletion removes the cachedatasets row and drops both per-run tables.
            assertEquals(List.of(), rows(derby, "SELECT cache_id FROM cachedatasets"));
            assertFalse(DerbyDatabaseUdcDataHelper.tableExists(derby, CachedDataSet.udcTableName(cacheId)));
            assertFalse(DerbyDatabaseUdcDataHelper.tableExists(derby, CachedDataSet.udcTypesTableName(cacheId)));
        }
    }

    @Test
    void deleteAReportAndOpenTheFolderOfAnother() throws Exception {
        selectRows(main.stage(), "reportHistoryTable", "UDC Export");
        CompletableFuture<Void> delete = main.fire("reportHistoryTable", "Delete Selected Report(s)");
        press(alert("Delete Report"), ButtonType.OK);
        await(delete);
        try (Connection derby = UdcTestHosts.derby()) {
            // Only the "UDC Export" row is gone; the "UDC Compare" row is still needed below.
            assertEquals(List.of(), rows(derby, "SELECT rh_id FROM report_history WHERE rh_tasktype = 'UDC Export'"));
        }

        // the desktop call runs beside the FX thread; where no file manager is registered it says so
        selectRows(main.stage(), "reportHistoryTable", "UDC Compare");
        // The action's future completes before any failure alert, and alertIfShown waits up to
        // 5000 ms and gives null if none appears; the test therefore passes both where the folder
        // opens and where it cannot.
        await(main.fire("reportHistoryTable", "Open Folder"));
        DialogPane failed = alertIfShown("Open Folder", 5000);
        if (failed != null) {
            assertEquals("Failed to open folder.", failed.getHeaderText());
            press(failed, ButtonType.OK);
        }
    }

    @Test
    void openFolderTellsOfAMissingFolder() throws Exception {
        try (Connection derby = UdcTestHosts.derby()) {
            // This row points at a folder that does not exist; it is added after the window
            // opened, hence the close and reopen.
            DerbyDatabaseReportHistoryHelper.insertReportStart(derby, "Gone", folder.getPath() + "/gone", "UDC.xlsx", "DEV");
        }
        main.close();
        main = UdcFx.openMainWindow();
        selectRows(main.stage(), "reportHistoryTable", "Gone");
        CompletableFuture<Void> open = main.fire("reportHistoryTable", "Open Folder");
        DialogPane missing = alert("Open Folder");
        assertEquals("Folder not found.", missing.getHeaderText());
        // The content holds the absolute path, so folder + "/gone" is compared as File resolves
        // it.
        assertEquals(new File(folder, "gone").getAbsolutePath(), missing.getContentText());
        press(missing, ButtonType.OK);
        // The alert opens within the action, so the action ends only after OK is pressed.
        await(open);
    }
}
