/*
 * Drives the connection editor from the main window's menu through add, edit, copy and delete. The
 * connections table and the Derby store are checked after each step. Each menu action's future is
 * awaited only after the editor's OK or Cancel click, because the editor keeps the action open.
 * Deleting a connection must also remove its cache runs and drop their per-run tables. The editor
 * refuses a blank name, and its Test Connection result depends on the connection type.
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.node;
import static com.galtavo.application.udccompare.UdcFx.press;
import static com.galtavo.application.udccompare.UdcFx.run;
import static com.galtavo.application.udccompare.UdcFx.selectRows;
import static com.galtavo.application.udccompare.UdcFx.tableRows;
import static com.galtavo.application.udccompare.UdcFx.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Manage connections through the main window's Connections menu and the connection editor. */
class ManageConnectionsTest {

    private MainWindow main;

    /**
     * The store is only reset once per class, so editorRefusesAnEmptyName counts connections
     * instead of expecting an empty store.
     */
    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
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
    void addEditCopyAndDeleteWithItsCache() throws Exception {
        CompletableFuture<Void> add = main.fire(null, "Add Connection...");
        Stage editor = window("Add Connection");
        // No type is picked here, yet the row reads E1 XML, the type the editor starts with.
        fill(editor, "name", "DEV", "environment", "JDV920", "server", "ent1", "port", "6017", "userid", "JDE");
        await(click(editor, "OK"));
        await(add);
        // The table holds exactly this one row, so this test expects no connections stored before
        // it.
        assertEquals(List.of("DEV|E1 XML|ent1|JDV920|Never"), tableRows(main.stage(), "connectionsTable"));

        selectRows(main.stage(), "connectionsTable", "DEV");
        CompletableFuture<Void> edit = main.fire(null, "Edit Connection...");
        editor = window("Edit Connection");
        // The name cannot be changed on edit; it is the key that selectConnection("DEV") looks up.
        assertTrue(((TextField) node(editor, "name")).isDisabled());
        fill(editor, "environment", "JPD920");
        await(click(editor, "OK"));
        await(edit);
        // The change is checked in the store, not only in the table.
        assertEquals("JPD920", DerbyDatabaseHelper.selectConnection("DEV").getEnvironment());

        selectRows(main.stage(), "connectionsTable", "DEV");
        CompletableFuture<Void> copy = main.fire(null, "Copy Connection...");
        editor = window("Copy Connection");
        // A copy starts with an empty name, so it cannot take DEV's name; the other fields come
        // across, as the port check shows.
        assertEquals("", ((TextField) node(editor, "name")).getText());
        fill(editor, "name", "DEV2");
        await(click(editor, "OK"));
        await(copy);
        assertEquals(List.of("DEV|E1 XML|ent1|JPD920|Never", "DEV2|E1 XML|ent1|JPD920|Never"),
                tableRows(main.stage(), "connectionsTable"));
        assertEquals(6017, DerbyDatabaseHelper.selectConnection("DEV2").getPort());

        // a cache run of DEV2, with its tables, goes with it
        long cacheId;
        try (Connection derby = UdcTestHosts.derby(); Statement s = derby.createStatement()) {
            cacheId = DerbyDatabaseCachedDataHelper.insertCacheStart(derby, "DEV2", null, "DEV2 run");
            DerbyDatabaseUdcDataHelper.createUdcTable(s, CachedDataSet.udcTableName(cacheId));
            DerbyDatabaseUdcDataHelper.createUdcTypesTable(s, CachedDataSet.udcTypesTableName(cacheId));
        }
        selectRows(main.stage(), "connectionsTable", "DEV2");
        CompletableFuture<Void> delete = main.fire(null, "Delete Connection");
        // Delete asks first, and the action ends only after OK.
        press(alert("Delete Connection"), ButtonType.OK);
        await(delete);
        assertNull(DerbyDatabaseHelper.selectConnection("DEV2"));
        assertEquals(List.of("DEV|E1 XML|ent1|JPD920|Never"), tableRows(main.stage(), "connectionsTable"));
        try (Connection derby = UdcTestHosts.derby()) {
            // No cache history is left for DEV2, and both per-run tables are dropped.
            assertTrue(DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, "DEV2").isEmpty());
            assertFalse(DerbyDatabaseUdcDataHelper.tableExists(derby, CachedDataSet.udcTableName(cacheId)));
            assertFalse(DerbyDatabaseUdcDataHelper.tableExists(derby, CachedDataSet.udcTypesTableName(cacheId)));
        }
    }

    @Test
    void editorRefusesAnEmptyName() throws Exception {
        // Counted beforehand, so the check below holds whatever other tests stored.
        int stored = DerbyDatabaseHelper.selectAllConnections().size();
        CompletableFuture<Void> add = main.fire(null, "Add Connection...");
        Stage editor = window("Add Connection");
        // A name of only spaces is refused like an empty one.
        fill(editor, "name", "  ", "server", "ent1");
        CompletableFuture<Void> ok = click(editor, "OK");
        DialogPane refusal = alert("Name required");
        assertEquals("A connection name is required.", refusal.getHeaderText());
        press(refusal, ButtonType.OK);
        await(ok);
        // After the refusal the editor stays open for a correction.
        assertTrue(editor.isShowing());
        await(click(editor, "Cancel"));
        // Cancel ends the add action without storing anything.
        await(add);
        assertEquals(stored, DerbyDatabaseHelper.selectAllConnections().size());
    }

    @Test
    void testConnectionOpensTheDirectDatabase() throws Exception {
        CompletableFuture<Void> add = main.fire(null, "Add Connection...");
        Stage editor = window("Add Connection");
        // fire() selects the radio buttons as a click would, picking a direct database of the
        // Oracle kind.
        run(() -> ((RadioButton) node(editor, "directDb")).fire());
        run(() -> ((RadioButton) node(editor, "oracle")).fire());
        // freePort gives a port where nothing listens, so opening the database fails.
        fill(editor, "server", "127.0.0.1", "port", Integer.toString(UdcTestHosts.freePort()), "catalog", "JDEDB",
                "userid", "JDE");
        CompletableFuture<Void> test = click(editor, "Test Connection");
        DialogPane failure = alert("Connection Test");
        assertEquals("Failed to open the database connection.", failure.getHeaderText());
        press(failure, ButtonType.OK);
        // The failure alert opens within the click handler, so the click is awaited after OK.
        await(test);

        // an E1 XML connection is not opened here
        run(() -> ((RadioButton) node(editor, "e1Xml")).fire());
        // The fields are the same as before; only the type differs, and it alone changes the
        // result to an information alert.
        test = click(editor, "Test Connection");
        DialogPane info = alert("Connection Test");
        assertEquals("E1 XML Connection", info.getHeaderText());
        press(info, ButtonType.OK);
        await(test);
        // Cancel closes the editor, so the add action started at the top can complete.
        await(click(editor, "Cancel"));
        await(add);
    }
}
