/*
 * Starts the JavaFX toolkit, a fresh Derby store and the seeded UDC tables, registers the
 * connections MARIA and OLD, and writes a completed cache run for each straight into Derby. Each
 * test opens its own main window, drives the Compare or Export dialog, waits for the report's row
 * in the Report History table and reads the written workbook back with Apache POI. The cache runs
 * and output folder are shared by all tests, so each test uses its own file name and filters
 * report_history rows by it.
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.awaitRow;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.node;
import static com.galtavo.application.udccompare.UdcFx.press;
import static com.galtavo.application.udccompare.UdcFx.run;
import static com.galtavo.application.udccompare.UdcFx.window;
import static com.galtavo.application.udccompare.UdcTestHosts.TYPES;
import static com.galtavo.application.udccompare.UdcTestHosts.VALUES;
import static com.galtavo.application.udccompare.UdcTestHosts.rows;
import static com.galtavo.application.udccompare.UdcTestHosts.rowsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.model.CachedDataTableModel;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.objects.UdcTypeItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reports > Compare... and Export... write an .xlsx and a Report History row. */
class CompareExportTest {

    /** The cache run of OLD, against MariaDB's rows: T1 02 and T1 01 DEF changed, T1 02 10 and T2 gone, T9 new. */
    private static final List<String> OLD_TYPES = List.of(
            "T1|01|Test Type One|3|N|N", "T1|02|Test Type 2|2|N|Y", "T9|01|Old Only|1|N|N");
    /**
     * One value row per code of OLD_TYPES; against MariaDB, DEF has a changed description and Q
     * exists only here.
     */
    private static final List<String> OLD_VALUES = List.of(
            "T1|01|ABC|Alpha|Alpha Line 2|", "T1|01|DEF|Delta Old||X", "T9|01|Q|Old Value||");

    /**
     * Set once in hosts and read by the tests to pick cache runs by id.
     */
    private static CachedDataSet oldRun;
    private static CachedDataSet mariaRun;
    private static File folder;
    /**
     * A new main window per test, opened in open and closed in close.
     */
    private MainWindow main;

    @BeforeAll
    static void hosts() throws Exception {
        // The toolkit must be running before any window is opened.
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        UdcTestHosts.seedUdcTables();
        // Registered so both names appear in the dialogs' connection lists.
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.directDbConnection("MARIA"));
        DerbyDatabaseHelper.insertConnection(UdcTestHosts.directDbConnection("OLD"));
        oldRun = cacheRun("OLD", OLD_TYPES, OLD_VALUES);
        // Holds the live rows of T1 and T2, so comparing it with the OLD run gives the same
        // differences as comparing live MARIA.
        mariaRun = cacheRun("MARIA", rowsOf(TYPES, "T1", "T2"), rowsOf(VALUES, "T1", "T2"));
        folder = Files.createTempDirectory("udcreports").toFile();
    }

    /** A completed cache run of the connection holding these rows (as TYPES and VALUES write them). */
    private static CachedDataSet cacheRun(String connection, List<String> types, List<String> values) throws Exception {
        try (Connection derby = UdcTestHosts.derby(); Statement s = derby.createStatement()) {
            // The returned id names the run's own value and type tables.
            long id = DerbyDatabaseCachedDataHelper.insertCacheStart(derby, connection, "T1,T2,T9", connection + " run");
            DerbyDatabaseUdcDataHelper.createUdcTable(s, CachedDataSet.udcTableName(id));
            DerbyDatabaseUdcDataHelper.createUdcTypesTable(s, CachedDataSet.udcTypesTableName(id));
            for (String row : types) {
                String[] v = row.split("\\|", -1);
                DerbyDatabaseUdcDataHelper.insertUdcTypeRow(derby, CachedDataSet.udcTypesTableName(id),
                        new UdcTypeItem(v[0], v[1], v[2], v[3], v[4], v[5]));
            }
            for (String row : values) {
                String[] v = row.split("\\|", -1);
                DerbyDatabaseUdcDataHelper.insertUdcRow(derby, CachedDataSet.udcTableName(id),
                        new UdcDataItem(v[0], v[1], v[2], v[3], v[4], v[5]));
            }
            // Marks the run complete with a duration of 1.
            DerbyDatabaseCachedDataHelper.updateStatusAndDuration(derby, id, CachedDataSet.COMPLETE, 1);
            // Each connection has only this one run when hosts calls this, so the first history
            // entry is the run just written.
            return DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, connection).get(0);
        }
    }

    @BeforeEach
    void open() throws Exception {
        main = UdcFx.openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        // Closed after each test so the next one starts with a fresh window.
        main.close();
    }

    @Test
    void compareLiveWithACacheRun() throws Exception {
        File output = new File(folder, "live.xlsx");
        // The future completes when the menu item's handler has finished.
        CompletableFuture<Void> compare = main.fire(null, "Compare...");
        Stage prompt = window("Compare UDC Data");
        choose(prompt, "leftConnection", c -> c.toString().equals("MARIA"));
        // The right side switches from a live connection to a cache run before the run can be
        // chosen.
        run(() -> UdcFx.<RadioButton>node(prompt, "rightCache").fire());
        choose(prompt, "rightCacheRun", r -> ((CachedDataSet) r).getId() == oldRun.getId());
        fill(prompt, "systemCodes", "T1, T2, T9");
        chooseOutputFile(prompt, output);
        await(click(prompt, "OK"));
        await(compare);

        // Waits until the row has left In Progress before checking it is Complete.
        String row = awaitRow(main.stage(), "reportHistoryTable", r -> r.contains("|live.xlsx|") && !r.contains("|In Progress|"));
        assertTrue(row.contains("|live.xlsx|" + folder.getPath() + "||Complete|"), row);
        try (Connection derby = UdcTestHosts.derby()) {
            // Status 1 is the stored value of a Complete row; the Error row in the missing-folder
            // test stores 2.
            assertEquals(List.of("UDC Compare|1|live.xlsx|" + folder.getPath()), rows(derby,
                    "SELECT rh_tasktype, rh_status, rh_filename, rh_outputfolder FROM report_history WHERE rh_filename = 'live.xlsx'"));
        }
        Map<String, List<String>> sheets = read(output);
        // Each row has the left columns, the right columns and a changed flag: T1 01 matches
        // ("N"), T1 02's description differs ("Test Type Two" against "Test Type 2", "Y"), T2
        // exists only on the left (Missing Right), T9 only on the right (Missing Left).
        assertEquals(List.of(
                "T1|01|Test Type One|3|N|N|Test Type One|3|N|N|N",
                "T1|02|Test Type Two|2|N|Y|Test Type 2|2|N|Y|Y",
                "T2|01|Second Code|10|Y|N|||||Missing Right",
                "T9|01|||||Old Only|1|N|N|Missing Left"), sheets.get("CAT_Code_Types_Compare"));
        // DEF is flagged "Y" for "Delta" against "Delta Old"; in the last column T2 01 reads New
        // Left and T9 Q New Right, the codes whose type row is absent on the other side, while T1
        // 02 10 stays empty.
        assertEquals(List.of(
                "T1|01|ABC|Alpha|Alpha Line 2||Alpha|Alpha Line 2||N|",
                "T1|01|DEF|Delta||X|Delta Old||X|Y|",
                "T1|02|10|Ten||||||Missing Right|",
                "T2|01|1|One||Y||||Missing Right|New Left",
                "T9|01|Q||||Old Value|||Missing Left|New Right"), sheets.get("CAT_UDC_Compare"));
    }

    @Test
    void compareTwoCacheRunsDifferencesOnly() throws Exception {
        File output = new File(folder, "diff.xlsx");
        selectRun(mariaRun);
        // Opened from the cache table with the MARIA run selected, the dialog starts with that run
        // on the left.
        CompletableFuture<Void> compare = main.fire("cacheTable", "Compare");
        Stage prompt = window("Compare UDC Data");
        assertTrue(UdcFx.call(() -> UdcFx.<RadioButton>node(prompt, "leftCache").isSelected()));
        run(() -> UdcFx.<RadioButton>node(prompt, "rightCache").fire());
        choose(prompt, "rightCacheRun", r -> ((CachedDataSet) r).getId() == oldRun.getId());
        // Differences only: the unchanged T1 01 type row and ABC value row are left out of the
        // sheets.
        run(() -> UdcFx.<CheckBox>node(prompt, "diffOnly").setSelected(true));
        chooseOutputFile(prompt, output);
        await(click(prompt, "OK"));
        await(compare);

        awaitRow(main.stage(), "reportHistoryTable", r -> r.contains("|diff.xlsx|") && r.contains("|Complete|"));
        Map<String, List<String>> sheets = read(output);
        assertEquals(List.of(
                "T1|02|Test Type Two|2|N|Y|Test Type 2|2|N|Y|Y",
                "T2|01|Second Code|10|Y|N|||||Missing Right",
                "T9|01|||||Old Only|1|N|N|Missing Left"), sheets.get("CAT_Code_Types_Compare"));
        assertEquals(List.of(
                "T1|01|DEF|Delta||X|Delta Old||X|Y|",
                "T1|02|10|Ten||||||Missing Right|",
                "T2|01|1|One||Y||||Missing Right|New Left",
                "T9|01|Q||||Old Value|||Missing Left|New Right"), sheets.get("CAT_UDC_Compare"));
    }

    @Test
    void aCompareIntoAMissingFolderFailsItsReportRow() throws Exception {
        File output = new File(folder, "gone/live.xlsx");
        // Selecting OLD first makes it the left connection, with MARIA on the right.
        UdcFx.selectRows(main.stage(), "connectionsTable", "OLD");
        CompletableFuture<Void> compare = main.fire("connectionsTable", "Compare...");
        Stage prompt = window("Compare UDC Data");
        // the selected connection is the left side
        assertEquals(List.of("OLD", "MARIA"), UdcFx.call(() -> List.of(
                UdcFx.<ComboBox<?>>node(prompt, "leftConnection").getValue().toString(),
                UdcFx.<ComboBox<?>>node(prompt, "rightConnection").getValue().toString())));
        // T3 is not among the seeded codes.
        fill(prompt, "systemCodes", "T3");
        chooseOutputFile(prompt, output);
        await(click(prompt, "OK"));
        await(compare);
        // both live sides are refreshed first; the report then cannot start
        DialogPane failure = alert("Compare");
        assertEquals("Failed to start the compare.", failure.getHeaderText());
        assertEquals("Report folder does not exist: " + output.getParentFile().getPath(), failure.getContentText());
        press(failure, ButtonType.OK);
        // The row still records the file name and intended folder, now with status Error.
        awaitRow(main.stage(), "reportHistoryTable", r -> r.contains("|live.xlsx|" + output.getParent() + "|") && r.contains("|Error|"));
        try (Connection derby = UdcTestHosts.derby()) {
            assertEquals(List.of("2"), rows(derby, "SELECT rh_status FROM report_history WHERE rh_outputfolder = '"
                    + output.getParent() + "'"));
        }
        // The report does not create the missing folder.
        assertFalse(output.getParentFile().exists());
    }

    @Test
    void exportLiveAndFromACacheRun() throws Exception {
        File live = new File(folder, "export-live.xlsx");
        UdcFx.selectRows(main.stage(), "connectionsTable", "MARIA");
        CompletableFuture<Void> export = main.fire(null, "Export...");
        Stage prompt = window("Export UDC Data");
        // Only T1 is exported, so the sheets equal the seeded rows of T1.
        fill(prompt, "systemCodes", "T1");
        chooseOutputFile(prompt, live);
        await(click(prompt, "OK"));
        await(export);
        awaitRow(main.stage(), "reportHistoryTable", r -> r.startsWith("UDC Export|") && r.contains("|export-live.xlsx|")
                && r.contains("|Complete|"));
        Map<String, List<String>> sheets = read(live);
        assertEquals(rowsOf(TYPES, "T1"), sheets.get("F0004 Code Types"));
        assertEquals(rowsOf(VALUES, "T1"), sheets.get("F0005 UDC Values"));

        File cached = new File(folder, "export-cache.xlsx");
        selectRun(oldRun);
        // No system codes are filled, and the sheets come back equal to all rows of the OLD run.
        export = main.fire("cacheTable", "Export");
        prompt = window("Export UDC Data");
        chooseOutputFile(prompt, cached);
        await(click(prompt, "OK"));
        await(export);
        awaitRow(main.stage(), "reportHistoryTable", r -> r.contains("|export-cache.xlsx|") && r.contains("|Complete|"));
        sheets = read(cached);
        assertEquals(OLD_TYPES, sheets.get("F0004 Code Types"));
        assertEquals(OLD_VALUES, sheets.get("F0005 UDC Values"));
        try (Connection derby = UdcTestHosts.derby()) {
            // Ordered by rh_id, so the live export comes before the cache export.
            assertEquals(List.of("UDC Export|1|export-live.xlsx", "UDC Export|1|export-cache.xlsx"), rows(derby,
                    "SELECT rh_tasktype, rh_status, rh_filename FROM report_history WHERE rh_tasktype = 'UDC Export' ORDER BY rh_id"));
        }
    }

    /** The data rows of each sheet (below its "System" column header), cells joined with "|". */
    private static Map<String, List<String>> read(File xlsx) throws Exception {
        // A TreeMap keeps the sheets ordered by name.
        Map<String, List<String>> sheets = new TreeMap<>();
        DataFormatter formatter = new DataFormatter();
        // Opened read-only, with no password.
        try (Workbook workbook = WorkbookFactory.create(xlsx, null, true)) {
            for (Sheet sheet : workbook) {
                List<String> rows = null;
                int width = 0;
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // Rows are padded to the header's width, because getLastCellNum can stop short
                    // of empty trailing cells; a missing cell formats as "", giving the trailing
                    // "|" in rows like "T1|01|DEF|Delta||X|Delta Old||X|Y|".
                    for (int i = 0; i < Math.max(width, row.getLastCellNum()); i++) {
                        cells.add(formatter.formatCellValue(row.getCell(i)));
                    }
                    // rows stays null until the "System" header row, so lines above it are skipped
                    // and a sheet without that header maps to null.
                    if (rows != null) {
                        rows.add(String.join("|", cells));
                    } else if ("System".equals(cells.get(0))) {
                        rows = new ArrayList<>();
                        width = cells.size();
                    }
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    private void selectRun(CachedDataSet cacheRun) throws Exception {
        run(() -> {
            TableView<CachedDataTableModel> table = node(main.stage(), "cacheTable");
            // Cleared first so only the wanted run is selected; if no row matches, nothing is
            // selected.
            table.getSelectionModel().clearSelection();
            table.getItems().stream().filter(m -> m.getId() == cacheRun.getId()).findFirst()
                    .ifPresent(m -> table.getSelectionModel().select(m));
        });
    }

    /** Selects the first item of the combo box that matches. */
    private static void choose(Stage prompt, String comboId, Predicate<Object> which) throws Exception {
        run(() -> {
            ComboBox<Object> combo = node(prompt, comboId);
            // orElseThrow fails the call when no item matches.
            combo.getSelectionModel().select(combo.getItems().stream().filter(which).findFirst().orElseThrow());
        });
    }

    /**
     * Sets the dialog's output file as its Browse... button does with the file picked in the native save
     * dialog (a GTK window that gets no keyboard focus under Xvfb without a window manager): the
     * controller that FXMLLoader joined to the OK button takes the file.
     */
    private static void chooseOutputFile(Stage prompt, File file) throws Exception {
        run(() -> {
            try {
                Button ok = null;
                // The OK button is found by its text among the dialog's ".button" nodes.
                for (Node n : prompt.getScene().getRoot().lookupAll(".button")) {
                    if (n instanceof Button b && "OK".equals(b.getText())) {
                        ok = b;
                    }
                }
                // Reads the private handler field of the OK button's action handler and that
                // object's controller field to reach the dialog's controller.
                Object controller = field(field(ok.getOnAction(), "handler"), "controller");
                Field selected = controller.getClass().getDeclaredField("selectedOutputFile");
                selected.setAccessible(true);
                // Sets the controller's file and the visible text field, so both show the same
                // choice.
                selected.set(controller, file);
                ((TextField) node(prompt, "outputFile")).setText(file.getAbsolutePath());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
