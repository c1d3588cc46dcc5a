/*
 * Drives a JavaFX main window over one embedded Derby connection. It lists saved connections,
 * cache-refresh runs and report runs in three tables, and lets the user manage connections, build
 * caches, and compare or export cached data. Menu handlers open modal FXML dialogs, read the
 * user's choices and pass them to the flow methods. Those methods chain an optional cache refresh
 * into a compare or export task on a shared thread pool. Task listeners hop back to the FX thread
 * with Platform.runLater to update table rows and the two running-task maps.
 * postInitializeApplicationDatabase must open the connection before any load or action, and
 * saveSettings stops the pool and closes it.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitMainController;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseReportHistoryHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.model.CachedDataTableModel;
import com.galtavo.application.udccompare.model.ConnectionTableModel;
import com.galtavo.application.udccompare.model.ReportHistoryTableModel;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.CompareSide;
import com.galtavo.application.udccompare.task.TaskExportUdcCompareToXls;
import com.galtavo.application.udccompare.task.TaskExportUdcDataToXls;
import com.galtavo.application.udccompare.task.TaskRefreshUdcConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 * Main page — three tables (JDE Connections, Cache History, Report History),
 * each with its own context menu. The connection actions live in the
 * Connections menus and on its right-click menu; cache refreshes and reports
 * run in the background so the UI stays responsive and may run alongside
 * others. One Derby database holds connections, cache records, and report
 * metadata. Only the window position is persisted to the settings store.
 */
public class UdcCompareMainFXMLDocumentController extends ToolKitMainController {

   /**
    * Single-selection table of saved connections. Its selected row is the preset for the edit,
    * copy, delete, refresh, compare, export and live-review actions. Edit, copy and delete refuse
    * to run with no selection; the others treat no selection as no preset.
    */
   @FXML private TableView<ConnectionTableModel> connectionsTable;
   @FXML private TableColumn<ConnectionTableModel, String> colConnName;
   @FXML private TableColumn<ConnectionTableModel, String> colConnType;
   @FXML private TableColumn<ConnectionTableModel, String> colConnServer;
   @FXML private TableColumn<ConnectionTableModel, String> colConnEnv;
   @FXML private TableColumn<ConnectionTableModel, String> colConnCacheDate;

   /**
    * Cache runs for every listed connection. A new refresh is inserted at index 0 and updated in
    * place by its task listener. MULTIPLE selection is set in initialize so that Delete Cache can
    * act on several rows at once.
    */
   @FXML private TableView<CachedDataTableModel> cacheTable;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheConn;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheStarted;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheScope;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheDescription;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheProgress;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheStatus;
   @FXML private TableColumn<CachedDataTableModel, String> colCacheDuration;

   /**
    * Report runs read from report history. New compare and export runs are inserted at index 0 by
    * insertReportRow and kept current by reportListener or failReport.
    */
   @FXML private TableView<ReportHistoryTableModel> reportHistoryTable;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportType;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportStarted;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportConnections;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportFileName;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportFolder;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportProgress;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportStatus;
   @FXML private TableColumn<ReportHistoryTableModel, String> colReportDuration;

   /**
    * Used only by defaultDescription, for cache runs that a compare or export starts on its own. A
    * connection named DEV gets "DEV " followed by month/day/year and 24-hour time with seconds.
    */
   private static final DateTimeFormatter DEFAULT_DESCRIPTION_FORMAT =
           DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
   /** Compact "<connection> (<date time>)" label used on Report History rows. */
   private static final DateTimeFormatter REPORT_RUN_FORMAT =
           DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

   /** One Derby database holds the connections, cache records and cached tables. */
   private Connection derby;

   /**
    * A cached pool hands each submitted task an idle or new thread, so any number of refreshes,
    * reports and folder openings run at once. saveSettings calls shutdownNow on it, which
    * interrupts whatever is still running. In the shown code, the running-task maps below are
    * written in FX event handlers and cleared inside Platform.runLater callbacks. That keeps all
    * access to these unsynchronized HashMaps on the FX thread.
    */
   private final java.util.concurrent.ExecutorService executorService =
           java.util.concurrent.Executors.newCachedThreadPool();
   /** In-flight cache refreshes, keyed by cache-history id. */
   private final java.util.Map<Long, javafx.concurrent.Task<?>> runningCacheTasks = new java.util.HashMap<>();
   /** In-flight report tasks, keyed by report-history id. */
   private final java.util.Map<Long, javafx.concurrent.Task<?>> runningReportTasks = new java.util.HashMap<>();

   @Override
   public void initialize(URL url, ResourceBundle rb) {
      // PropertyValueFactory finds each value by reflection, first a nameProperty() method, then a
      // getName() getter on the row model. A misspelled string gives empty cells rather than a
      // compile error, so these names must track the model classes.
      colConnName.setCellValueFactory(new PropertyValueFactory<>("name"));
      colConnType.setCellValueFactory(new PropertyValueFactory<>("connectionType"));
      colConnServer.setCellValueFactory(new PropertyValueFactory<>("server"));
      colConnEnv.setCellValueFactory(new PropertyValueFactory<>("environment"));
      colConnCacheDate.setCellValueFactory(new PropertyValueFactory<>("cacheBuildDate"));

      colCacheConn.setCellValueFactory(new PropertyValueFactory<>("connectionName"));
      colCacheStarted.setCellValueFactory(new PropertyValueFactory<>("started"));
      colCacheScope.setCellValueFactory(new PropertyValueFactory<>("systemCodeScope"));
      colCacheDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
      colCacheProgress.setCellValueFactory(new PropertyValueFactory<>("progress"));
      colCacheStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
      colCacheDuration.setCellValueFactory(new PropertyValueFactory<>("duration"));
      // Multiple selection lets deleteSelectedCacheRows act on several rows. The single-row
      // actions in the context menu still read only getSelectedItem.
      cacheTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

      colReportType.setCellValueFactory(new PropertyValueFactory<>("taskType"));
      colReportStarted.setCellValueFactory(new PropertyValueFactory<>("started"));
      colReportConnections.setCellValueFactory(new PropertyValueFactory<>("connections"));
      colReportFileName.setCellValueFactory(new PropertyValueFactory<>("fileName"));
      colReportFolder.setCellValueFactory(new PropertyValueFactory<>("outputFolder"));
      colReportProgress.setCellValueFactory(new PropertyValueFactory<>("progress"));
      colReportStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
      colReportDuration.setCellValueFactory(new PropertyValueFactory<>("duration"));
      reportHistoryTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

      // Only the cache and report tables get menus built in code here. The connection actions are
      // the @FXML ctx handlers further down.
      setupCacheContextMenu();
      setupReportHistoryContextMenu();
   }

   /**
    * Builds the cache-table right-click menu. Export, Compare and Live Review each act on one
    * cache run and open their dialog with that run preselected. Delete Cache acts on the whole
    * selection.
    */
   private void setupCacheContextMenu() {
      javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
      javafx.scene.control.MenuItem export = new javafx.scene.control.MenuItem("Export");
      // withSelectedRun passes the row's CachedDataSet, so the dialogs receive the run itself
      // rather than a connection name.
      export.setOnAction(e -> withSelectedRun(this::exportRun));
      javafx.scene.control.MenuItem compare = new javafx.scene.control.MenuItem("Compare");
      compare.setOnAction(e -> withSelectedRun(this::compareWithLeftRun));
      javafx.scene.control.MenuItem liveReview = new javafx.scene.control.MenuItem("Live Review");
      liveReview.setOnAction(e -> withSelectedRun(this::openLiveReviewRun));
      javafx.scene.control.MenuItem delete = new javafx.scene.control.MenuItem("Delete Cache");
      delete.setOnAction(e -> deleteSelectedCacheRows());
      menu.getItems().addAll(export, compare, liveReview,
              new javafx.scene.control.SeparatorMenuItem(), delete);
      cacheTable.setContextMenu(menu);
   }

   /** Runs an action against the cache row under the context-menu selection. */
   private void withSelectedRun(java.util.function.Consumer<com.galtavo.application.udccompare.objects.CachedDataSet> action) {
      // With several rows selected, getSelectedItem returns one of them, so only that run is used.
      // With nothing selected, the action is silently skipped.
      CachedDataTableModel selected = cacheTable.getSelectionModel().getSelectedItem();
      if (selected != null) action.accept(selected.getDataSet());
   }

   /**
    * Builds the report-table menu: open the selected row's output folder, or delete the selected
    * rows.
    */
   private void setupReportHistoryContextMenu() {
      javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
      javafx.scene.control.MenuItem openFolder = new javafx.scene.control.MenuItem("Open Folder");
      openFolder.setOnAction(e -> {
         ReportHistoryTableModel selected = reportHistoryTable.getSelectionModel().getSelectedItem();
         if (selected != null) {
            try {
               // new File throws NullPointerException when the stored folder is null. The outer
               // catch turns that into an error alert.
               File folder = new File(selected.outputFolderProperty().get());
               // Existence is checked on the FX thread first, so a missing folder is reported at
               // once with its absolute path instead of failing inside the background call.
               if (folder.exists()) {
                  // Not on the FX thread: there the desktop call never returns on Linux (GTK).
                  executorService.submit(() -> {
                     try {
                        java.awt.Desktop.getDesktop().open(folder);
                     } catch (Exception ex) {
                        // The failure happens on a pool thread, and JavaFX alerts may only be
                        // shown on the FX thread, so the alert is queued with runLater.
                        Platform.runLater(() -> getErrorAlert("Open Folder", "Failed to open folder.", ex.getMessage()).showAndWait());
                     }
                  });
               } else {
                  getErrorAlert("Open Folder", "Folder not found.", folder.getAbsolutePath()).showAndWait();
               }
            } catch (Exception ex) {
               getErrorAlert("Open Folder", "Failed to open folder.", ex.getMessage()).showAndWait();
            }
         }
      });
      javafx.scene.control.MenuItem delete = new javafx.scene.control.MenuItem("Delete Selected Report(s)");
      delete.setOnAction(e -> deleteSelectedReportRows());
      menu.getItems().addAll(openFolder, delete);
      reportHistoryTable.setContextMenu(menu);
   }

   /**
    * Deletes the selected cache rows and their cached tables. Rows that are
    * still running are skipped.
    */
   private void deleteSelectedCacheRows() {
      // The selection is copied because the live selection list changes when rows leave the table
      // at the end. The copy keeps the set of rows fixed for the whole method.
      java.util.List<CachedDataTableModel> selected =
              new java.util.ArrayList<>(cacheTable.getSelectionModel().getSelectedItems());
      if (selected.isEmpty()) return;
      java.util.List<CachedDataTableModel> deletable = new java.util.ArrayList<>();
      boolean skippedRunning = false;
      for (CachedDataTableModel m : selected) {
         // Rows are matched to running refreshes by cache-history id. A running row's tables are
         // still being written, so it is left alone.
         if (runningCacheTasks.containsKey(m.getId())) {
            skippedRunning = true;
         } else {
            deletable.add(m);
         }
      }
      // When every selected row is running, an alert explains why nothing happens, and no
      // confirmation is shown.
      if (deletable.isEmpty()) {
         getErrorAlert("Delete Cache", "Nothing to delete.",
                 "The selected row(s) are still in progress.").showAndWait();
         return;
      }
      // For example, 3 selected rows with 1 running gives "Delete 2 cache record(s)?" with the
      // detail "In-progress rows will be skipped. This cannot be undone."
      java.util.Optional<javafx.scene.control.ButtonType> result =
              getConfirmation("Delete Cache",
                      "Delete " + deletable.size() + " cache record(s)?",
                      (skippedRunning ? "In-progress rows will be skipped. " : "")
                      + "This cannot be undone.").showAndWait();
      // Closing the dialog gives an empty Optional, and any button other than OK also aborts
      // before anything is dropped.
      if (!result.isPresent() || result.get() != javafx.scene.control.ButtonType.OK) return;
      for (CachedDataTableModel m : deletable) {
         try {
            // Each row drops its data table and its types table through one Statement, then
            // deletes its history record. If a drop throws, that row's record is kept, its alert
            // is shown, and the loop moves on to the next row.
            com.galtavo.application.udccompare.objects.CachedDataSet ds = m.getDataSet();
            try (java.sql.Statement s = derby.createStatement()) {
               DerbyDatabaseUdcDataHelper.dropUdcTable(s, ds.udcTableName());
               DerbyDatabaseUdcDataHelper.dropUdcTypesTable(s, ds.udcTypesTableName());
            }
            DerbyDatabaseCachedDataHelper.deleteCacheRecord(derby, m.getId());
         } catch (Exception ex) {
            getErrorAlert("Delete Cache", "Failed to delete cache record.", ex.getMessage()).showAndWait();
         }
      }
      // Removes all confirmed rows from the table in one call after the loop.
      cacheTable.getItems().removeAll(deletable);
   }

   /** Deletes the selected report-history rows (running rows are skipped). */
   private void deleteSelectedReportRows() {
      // Same flow as deleteSelectedCacheRows, but for report records. It removes only history
      // rows, keyed by report id against runningReportTasks.
      java.util.List<ReportHistoryTableModel> selected =
              new java.util.ArrayList<>(reportHistoryTable.getSelectionModel().getSelectedItems());
      if (selected.isEmpty()) return;
      java.util.List<ReportHistoryTableModel> deletable = new java.util.ArrayList<>();
      boolean skippedRunning = false;
      for (ReportHistoryTableModel m : selected) {
         if (runningReportTasks.containsKey(m.getId())) {
            skippedRunning = true;
         } else {
            deletable.add(m);
         }
      }
      if (deletable.isEmpty()) {
         getErrorAlert("Delete Report", "Nothing to delete.",
                 "The selected row(s) are still in progress.").showAndWait();
         return;
      }
      java.util.Optional<javafx.scene.control.ButtonType> result =
              getConfirmation("Delete Report",
                      "Delete " + deletable.size() + " report record(s)?",
                      (skippedRunning ? "In-progress rows will be skipped. " : "")
                      + "This cannot be undone.").showAndWait();
      if (!result.isPresent() || result.get() != javafx.scene.control.ButtonType.OK) return;
      for (ReportHistoryTableModel m : deletable) {
         try {
            // Only the history record is deleted. The code here does nothing with the exported
            // file on disk.
            DerbyDatabaseReportHistoryHelper.deleteReport(derby, m.getId());
         } catch (Exception ex) {
            getErrorAlert("Delete Report", "Failed to delete report record.", ex.getMessage()).showAndWait();
         }
      }
      reportHistoryTable.getItems().removeAll(deletable);
   }

   @Override
   public void postInitializeApplicationDatabase() {
      // Derby is opened first because every load below and every later action reads the derby
      // field.
      derby = DerbyDatabaseHelper.openEmbeddedDatabase();
      // Runs CacheIntegrity.reconcile on the open connection before any table is filled, so the
      // lists show the database as it stands after that call.
      com.galtavo.application.udccompare.embeddeddb.CacheIntegrity.reconcile(derby);
      loadConnections();
      refreshCacheHistoryList();
      refreshReportHistoryList();
   }

   @Override
   public boolean closeValidation() {
      // Allows closing without checking the running-task maps. Running work is interrupted by the
      // shutdownNow in saveSettings.
      return true;
   }

   @Override
   @FXML
   protected void aboutAction() {
      // Only delegates to the base class. The override carries @FXML so the FXML can bind its
      // handler to this class.
      super.aboutAction();
   }

   @Override
   public void saveSettings() throws java.sql.SQLException {
      // Stores the window bounds as strings under X, Y, WIDTH and HEIGHT. A null stage saves an
      // empty map.
      try {
         java.util.TreeMap<String, String> defaults = new java.util.TreeMap<>();
         if (stage != null) {
            defaults.put("X", Double.toString(stage.getX()));
            defaults.put("Y", Double.toString(stage.getY()));
            defaults.put("WIDTH", Double.toString(stage.getWidth()));
            defaults.put("HEIGHT", Double.toString(stage.getHeight()));
         }
         new com.galtavo.application.toolkit.settings.DefaultSettingsDatabase()
                 .saveDefaults(defaults);
      } catch (Exception ex) {
         // Any failure is wrapped so the method keeps its declared SQLException signature.
         throw new java.sql.SQLException(ex);
      } finally {
         // Runs even when saving fails. shutdownNow interrupts the pool's running tasks before
         // Derby is closed, and the null check covers a close before
         // postInitializeApplicationDatabase ran.
         executorService.shutdownNow();
         if (derby != null) {
            DerbyDatabaseHelper.closeEmbeddedDatabase(derby);
         }
      }
   }

   // -------------------------------------------------------------------------
   // Tables
   // -------------------------------------------------------------------------

   private void loadConnections() {
      try {
         List<ConnectionTableModel> rows = new ArrayList<>();
         // selectAllConnections takes no Connection argument, so DerbyDatabaseHelper reaches the
         // database on its own, not through the derby field.
         for (UdcConnectionSettings c : DerbyDatabaseHelper.selectAllConnections()) {
            rows.add(new ConnectionTableModel(c));
         }
         // setAll replaces the whole list, so a reload never duplicates rows; callers reload after
         // each insert, update or delete.
         connectionsTable.getItems().setAll(rows);
      } catch (Exception ex) {
         getErrorAlert("Connections", "Failed to load connections.", ex.getMessage()).showAndWait();
      }
   }

   /** Loads every connection's cache refresh history. */
   private void refreshCacheHistoryList() {
      try {
         List<CachedDataTableModel> rows = new ArrayList<>();
         // One history query per saved connection. Rows come out grouped in connection order, and
         // cache records for a name no longer in the connection list are not shown.
         for (UdcConnectionSettings c : DerbyDatabaseHelper.selectAllConnections()) {
            for (com.galtavo.application.udccompare.objects.CachedDataSet ds
                    : DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, c.getName())) {
               rows.add(new CachedDataTableModel(ds));
            }
         }
         // Replaces every row, including placeholder rows of refreshes started this session, with
         // the database's view.
         cacheTable.getItems().setAll(rows);
      } catch (Exception ex) {
         getErrorAlert("Cache History", "Failed to load cache history.", ex.getMessage()).showAndWait();
      }
   }

   /** Loads the saved report metadata. */
   private void refreshReportHistoryList() {
      try {
         List<ReportHistoryTableModel> rows = new ArrayList<>();
         for (com.galtavo.application.udccompare.objects.ReportHistory rh
                 : DerbyDatabaseReportHistoryHelper.selectAll(derby)) {
            rows.add(new ReportHistoryTableModel(rh));
         }
         // Full replace, like the other loaders. Rows for running reports are rebuilt from their
         // stored records.
         reportHistoryTable.getItems().setAll(rows);
      } catch (Exception ex) {
         getErrorAlert("Report History", "Failed to load report history.", ex.getMessage()).showAndWait();
      }
   }

   // =========================================================================
   // Menus and context menu
   // =========================================================================

   @FXML
   private void menuAddConnection() {
      // Starts from an empty settings object. A null result means the user did not confirm or the
      // editor failed to open; both insert nothing.
      UdcConnectionSettings result = showConnectionEditDialog(new UdcConnectionSettings(), "Add Connection");
      if (result != null) {
         try {
            DerbyDatabaseHelper.insertConnection(result);
            // Reloads so the new row appears. If insertConnection throws, the table is left
            // unchanged.
            loadConnections();
         } catch (Exception ex) {
            getErrorAlert("Add Connection", "Failed to save connection.", ex.getMessage()).showAndWait();
         }
      }
   }

   @FXML
   private void menuEditConnection() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      if (selected == null) {
         getErrorAlert("Edit Connection", "No connection selected.", "Please select a connection to edit.").showAndWait();
         return;
      }
      // The stored settings object itself is handed to the editor, and the value returned on
      // confirm is written back with updateConnection.
      UdcConnectionSettings result = showConnectionEditDialog(selected.getConnection(), "Edit Connection");
      if (result != null) {
         try {
            DerbyDatabaseHelper.updateConnection(result);
            loadConnections();
         } catch (Exception ex) {
            getErrorAlert("Edit Connection", "Failed to save connection.", ex.getMessage()).showAndWait();
         }
      }
   }

   @FXML
   private void menuCopyConnection() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      if (selected == null) {
         getErrorAlert("Copy Connection", "No connection selected.", "Please select a connection to copy.").showAndWait();
         return;
      }
      // A field copy is edited, so the selected connection's object is never handed to the dialog.
      UdcConnectionSettings copy = copyOf(selected.getConnection());
      // The name is cleared so the user must type a new one before the copy is inserted.
      copy.setName("");
      // The copy starts with no cache build date, because no cache exists yet under its new name.
      copy.setLastCacheBuild(null);
      UdcConnectionSettings result = showConnectionEditDialog(copy, "Copy Connection");
      if (result != null) {
         try {
            DerbyDatabaseHelper.insertConnection(result);
            loadConnections();
         } catch (Exception ex) {
            getErrorAlert("Copy Connection", "Failed to save connection.", ex.getMessage()).showAndWait();
         }
      }
   }

   /**
    * Copies each connection field, including credentials and lastCacheBuild, into a new settings
    * object. menuCopyConnection then overwrites the name and build date.
    */
   private UdcConnectionSettings copyOf(UdcConnectionSettings source) {
      UdcConnectionSettings copy = new UdcConnectionSettings();
      copy.setName(source.getName());
      copy.setEnvironment(source.getEnvironment());
      copy.setServer(source.getServer());
      copy.setJdeUser(source.getJdeUser());
      copy.setJdePassword(source.getJdePassword());
      copy.setPort(source.getPort());
      copy.setCatalog(source.getCatalog());
      copy.setSchema(source.getSchema());
      copy.setProperties(source.getProperties());
      copy.setConnectionType(source.getConnectionType());
      copy.setDbType(source.getDbType());
      copy.setLastCacheBuild(source.getLastCacheBuild());
      return copy;
   }

   @FXML
   private void menuDeleteConnection() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      if (selected == null) {
         getErrorAlert("Delete Connection", "No connection selected.", "Please select a connection to delete.").showAndWait();
         return;
      }
      // Confirmation names the connection. Anything but OK leaves all data untouched.
      Optional<ButtonType> result = getConfirmation("Delete Connection", "Delete " + selected.getConnection().getName() + "?",
              "This removes the connection and its cached data. This cannot be undone.").showAndWait();
      if (result.isPresent() && result.get() == ButtonType.OK) {
         try {
            // The history is read before anything is dropped, because each record supplies the
            // names of the two tables to drop.
            List<com.galtavo.application.udccompare.objects.CachedDataSet> history =
                    DerbyDatabaseCachedDataHelper.selectCacheHistory(derby, selected.getConnection().getName());
            // All drops share one Statement. If any drop throws, control jumps to the catch before
            // any cache record or the connection itself is deleted.
            try (java.sql.Statement s = derby.createStatement()) {
               for (com.galtavo.application.udccompare.objects.CachedDataSet ds : history) {
                  DerbyDatabaseUdcDataHelper.dropUdcTable(s, ds.udcTableName());
                  DerbyDatabaseUdcDataHelper.dropUdcTypesTable(s, ds.udcTypesTableName());
               }
            }
            for (com.galtavo.application.udccompare.objects.CachedDataSet ds : history) {
               DerbyDatabaseCachedDataHelper.deleteCacheRecord(derby, ds.getId());
            }
            // The connection is removed last, after its cache tables and records, then both tables
            // are reloaded so its rows disappear.
            DerbyDatabaseHelper.deleteConnection(selected.getConnection().getName());
            loadConnections();
            refreshCacheHistoryList();
         } catch (Exception ex) {
            getErrorAlert("Delete Connection", "Failed to delete connection.", ex.getMessage()).showAndWait();
         }
      }
   }

   @FXML
   private void menuRefreshCache() {
      // May be null: the dialog then opens with no connection preselected.
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("RefreshPromptFXML.fxml"));
         Stage dialogStage = getDialogStage("Cache Build Options");
         dialogStage.setScene(new Scene((Parent) loader.load()));
         RefreshPromptFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         List<String> names = new ArrayList<>();
         // The dialog lists names read fresh from the database, not the table rows.
         for (UdcConnectionSettings c : DerbyDatabaseHelper.selectAllConnections()) names.add(c.getName());
         controller.setConnections(names, selected != null ? selected.getConnection().getName() : null);
         dialogStage.showAndWait();
         // Only a click value of 1 goes on; any other value means the dialog was dismissed.
         if (controller.getClick() == 1) {
            // The settings are reloaded by name. A connection deleted meanwhile returns null, and
            // nothing starts.
            UdcConnectionSettings connection =
                    DerbyDatabaseHelper.selectConnection(controller.getSelectedConnectionName());
            if (connection != null) {
               // No report row and no follow-up action, so this refresh only adds a Cache History
               // row.
               startRefresh(connection, controller.getSystemCodes(), controller.getDescription(), null, null);
            }
         }
      } catch (Exception ex) {
         getErrorAlert("Refresh Cache", "Failed to open the Cache Build Options dialog.", ex.getMessage()).showAndWait();
      }
   }

   @FXML
   private void menuCompare() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      // Passes the selected connection's name, or null, as the Left preset.
      compareWithLeftPreselected(selected != null ? selected.getConnection().getName() : null);
   }

   /** Opens the Compare dialog, with the Left pre-selected by the given name. */
   private void openCompareDialog(String preselectLeftName) {
      // Loads the compare dialog, gives it the Derby connection, fills its lists with the Left
      // preset, and blocks until it closes. On a click value of 1, the chosen sides, scope,
      // diff-only flag and output file go to runCompareFlow.
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("ComparePromptFXML.fxml"));
         Stage dialogStage = getDialogStage("Compare UDC Data");
         dialogStage.setScene(new Scene((Parent) loader.load()));
         ComparePromptFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         controller.setDerby(derby);
         controller.loadConnections(preselectLeftName);
         dialogStage.showAndWait();
         if (controller.getClick() == 1) {
            runCompareFlow(controller.getLeftSide(), controller.getRightSide(),
                    controller.getSystemCodeScope(), controller.isDiffOnly(), controller.getOutputFile());
         }
      } catch (java.io.IOException ex) {
         getErrorAlert("Compare", "Failed to open the compare dialog.", ex.getMessage()).showAndWait();
      }
   }

   /** Opens the Compare dialog with the Left pre-selected by connection. */
   private void compareWithLeftPreselected(String connectionName) {
      // Thin wrapper kept for the connection-based entry point.
      openCompareDialog(connectionName);
   }

   /** Opens the Compare dialog with the Left pre-selected by cache run. */
   private void compareWithLeftRun(com.galtavo.application.udccompare.objects.CachedDataSet run) {
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("ComparePromptFXML.fxml"));
         Stage dialogStage = getDialogStage("Compare UDC Data");
         dialogStage.setScene(new Scene((Parent) loader.load()));
         ComparePromptFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         controller.setDerby(derby);
         // The list is loaded before the run is preselected, so the preselection has entries to
         // match against.
         controller.loadConnections();
         controller.preselectLeftRun(run);
         dialogStage.showAndWait();
         if (controller.getClick() == 1) {
            runCompareFlow(controller.getLeftSide(), controller.getRightSide(),
                    controller.getSystemCodeScope(), controller.isDiffOnly(), controller.getOutputFile());
         }
      } catch (java.io.IOException ex) {
         getErrorAlert("Compare", "Failed to open the compare dialog.", ex.getMessage()).showAndWait();
      }
   }

   @FXML
   private void menuExport() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      exportConnection(selected != null ? selected.getConnection().getName() : null);
   }

   private void exportConnection(String connectionName) {
      try {
         // With no name, the export dialog opens with no connection set. A name that no longer
         // exists also passes null.
         UdcConnectionSettings connection = connectionName != null
                 ? DerbyDatabaseHelper.selectConnection(connectionName) : null;
         FXMLLoader loader = new FXMLLoader(getClass().getResource("ExportPromptFXML.fxml"));
         Stage dialogStage = getDialogStage("Export UDC Data");
         dialogStage.setScene(new Scene((Parent) loader.load()));
         ExportPromptFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         controller.setDerby(derby);
         controller.setConnection(connection);
         dialogStage.showAndWait();
         if (controller.getClick() == 1) {
            // Same as the compare flow: the dialog returns a CompareSide, which may call for a
            // live refresh before export.
            runExportFlow(controller.getSide(), controller.getSystemCodeScope(), controller.getOutputFile());
         }
      } catch (Exception ex) {
         getErrorAlert("Export", "Failed to open the export dialog.", ex.getMessage()).showAndWait();
      }
   }

   /** Opens the Export dialog with the Source pre-selected by cache run. */
   private void exportRun(com.galtavo.application.udccompare.objects.CachedDataSet run) {
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("ExportPromptFXML.fxml"));
         Stage dialogStage = getDialogStage("Export UDC Data");
         dialogStage.setScene(new Scene((Parent) loader.load()));
         ExportPromptFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         controller.setDerby(derby);
         // No connection preset; preselectCacheRun then chooses the source from the run instead.
         controller.setConnection(null);
         controller.preselectCacheRun(run);
         dialogStage.showAndWait();
         if (controller.getClick() == 1) {
            runExportFlow(controller.getSide(), controller.getSystemCodeScope(), controller.getOutputFile());
         }
      } catch (Exception ex) {
         getErrorAlert("Export", "Failed to open the export dialog.", ex.getMessage()).showAndWait();
      }
   }

   @FXML
   private void menuLiveReview() {
      ConnectionTableModel selected = connectionsTable.getSelectionModel().getSelectedItem();
      openLiveReview(selected != null ? selected.getConnection().getName() : null);
   }

   /** Opens the Live Review window with the connection pre-selected. */
   private void openLiveReview(String preselectName) {
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("LiveReviewFXML.fxml"));
         // A separate non-modal Stage opened with show(), so the main window stays usable and
         // several review windows may be open.
         Stage stage = new Stage();
         stage.setTitle("Live Review");
         stage.setScene(new Scene((Parent) loader.load()));
         LiveReviewFXMLController controller = loader.getController();
         controller.setStage(stage);
         controller.setDerby(derby);
         // A null name opens the window with no connection preselected. The window shares the main
         // Derby connection.
         controller.setConnections(preselectName);
         stage.show();
      } catch (Exception ex) {
         getErrorAlert("Live Review", "Failed to open the Live Review window.", ex.getMessage()).showAndWait();
      }
   }

   /** Opens the Live Review window with the given cache run pre-selected. */
   private void openLiveReviewRun(com.galtavo.application.udccompare.objects.CachedDataSet run) {
      try {
         FXMLLoader loader = new FXMLLoader(getClass().getResource("LiveReviewFXML.fxml"));
         Stage stage = new Stage();
         stage.setTitle("Live Review");
         stage.setScene(new Scene((Parent) loader.load()));
         LiveReviewFXMLController controller = loader.getController();
         controller.setStage(stage);
         controller.setDerby(derby);
         // Lists are filled with no preset first, then the given cache run is selected.
         controller.setConnections(null);
         controller.preselectCacheRun(run);
         stage.show();
      } catch (Exception ex) {
         getErrorAlert("Live Review", "Failed to open the Live Review window.", ex.getMessage()).showAndWait();
      }
   }

   // -- Context menu ------------------------------------------------------------

   @FXML private void ctxMenuNew() {
      // The @FXML context-menu entries of the connections table forward to the menu handlers, so
      // both routes share the same checks, dialogs and alerts.
      menuAddConnection();
   }

   @FXML private void ctxMenuEdit() {
      menuEditConnection();
   }

   @FXML private void ctxMenuCopy() {
      menuCopyConnection();
   }

   @FXML private void ctxMenuDelete() {
      menuDeleteConnection();
   }

   @FXML private void ctxCacheRefresh() {
      menuRefreshCache();
   }

   @FXML private void ctxCompare() {
      menuCompare();
   }

   @FXML private void ctxExport() {
      menuExport();
   }

   @FXML private void ctxLiveReview() {
      menuLiveReview();
   }

   // -------------------------------------------------------------------------
   // Dialogs
   // -------------------------------------------------------------------------

   private UdcConnectionSettings showConnectionEditDialog(UdcConnectionSettings connection, String title) {
      try {
         // Opens the connection editor modally, seeded with the given settings. Returns the edited
         // settings only on a click value of 1, and null when the user backs out or the FXML fails
         // to load.
         FXMLLoader loader = new FXMLLoader(getClass().getResource("JdeConnectionEditFXML.fxml"));
         Stage dialogStage = getDialogStage(title);
         dialogStage.setScene(new Scene((Parent) loader.load()));
         JdeConnectionEditFXMLController controller = loader.getController();
         controller.setStage(dialogStage);
         controller.setDialogStage(dialogStage);
         controller.setData(connection);
         dialogStage.showAndWait();
         if (controller.getClick() != 1) {
            return null;
         }
         return controller.getConnection();
      } catch (IOException ex) {
         getErrorAlert("Connection Editor", "Failed to open the connection editor.", ex.getMessage()).showAndWait();
         return null;
      }
   }

   private String defaultDescription(String connectionName) {
      // Builds the automatic description for cache runs started by a compare or export: the
      // connection name, a space, then the current time in DEFAULT_DESCRIPTION_FORMAT.
      return connectionName + " " + LocalDateTime.now().format(DEFAULT_DESCRIPTION_FORMAT);
   }

   /**
    * Holds a report-history row's identity and start time so a multi-phase flow
    * (compare/export) reuses one row instead of creating one per phase.
    */
   private static final class ReportRun {
      /**
       * The report-history id, reused for the database updates and as the runningReportTasks key
       * across the refresh and report phases.
       */
      final long id;
      final ReportHistoryTableModel model;
      /**
       * Captured when beginReportRow creates the run. For live flows that is before the cache
       * refresh starts, so the reported duration covers refresh and report together.
       */
      final long startMs = System.currentTimeMillis();
      final LocalDateTime startedAt = LocalDateTime.now();
      ReportRun(long id, ReportHistoryTableModel model) {
         this.id = id;
         this.model = model;
      }
   }

   /** Inserts a report-history record and adds its row to the Report History table. */
   private ReportRun beginReportRow(String taskType, File output, String connections) throws java.sql.SQLException {
      // The database insert comes first. If it throws, no table row is added and the caller shows
      // an alert and stops.
      long reportId = DerbyDatabaseReportHistoryHelper.insertReportStart(derby, taskType,
              output.getParent(), output.getName(), connections);
      return new ReportRun(reportId, insertReportRow(reportId, taskType, output, connections));
   }

   /** Marks a flow's report row as failed/cancelled and stops tracking it as running. */
   private void failReport(ReportRun run, int status) {
      // Whole seconds by integer division: a run started 12,999 ms earlier records 12.
      long seconds = (System.currentTimeMillis() - run.startMs) / 1000;
      try {
         // A failed status write is ignored, so the table row is still marked and the task still
         // leaves the running map.
         DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, run.id, status, seconds);
      } catch (java.sql.SQLException ignored) {
      }
      run.model.setProgress("");
      // Only code 3 shows as Cancelled; every other code, including the 2 passed by the error
      // paths, shows as Error.
      run.model.setStatus(status == 3 ? "Cancelled" : "Error");
      run.model.setDurationSeconds(seconds);
      // Removing the id lets the row be deleted from Report History again.
      runningReportTasks.remove(run.id);
   }

   // -------------------------------------------------------------------------
   // Compare / Export flows
   // -------------------------------------------------------------------------

   /** Runs live refreshes for any sides that need one, then starts the compare. */
   private void runCompareFlow(CompareSide left, CompareSide right, List<String> scope, boolean diffOnly,
                               File output) {
      // Live-mode compares pre-allocate the report row so the per-side refreshes
      // can surface progress on it; cached-vs-cached runs add theirs when the
      // compare starts.
      ReportRun run = null;
      // A live side has no cache run yet, so sideText gives only its connection name here.
      // applyConnections replaces that text once the refreshes finish.
      if (left.isLiveRefresh() || right.isLiveRefresh()) {
         try {
            run = beginReportRow("UDC Compare", output, sideText(left) + " vs " + sideText(right));
         } catch (Exception ex) {
            getErrorAlert("Compare", "Failed to start the compare.", ex.getMessage()).showAndWait();
            return;
         }
      }
      // The lambdas below need an effectively final reference to the possibly null run.
      final ReportRun reportRun = run;
      // Refreshes run one after the other: the right side's refresh starts only inside the left
      // one's success callback. If either fails or is cancelled, its callback never runs, so no
      // compare is started.
      if (left.isLiveRefresh()) {
         startRefresh(left.getConnection(), scope, defaultDescription(left.getConnection().getName()),
                 reportRun, leftRun -> {
            // The new run becomes the side's cached run, so requireCacheData and the export task
            // read the freshly built tables.
            left.setCachedRun(leftRun);
            if (right.isLiveRefresh()) {
               startRefresh(right.getConnection(), scope, defaultDescription(right.getConnection().getName()),
                       reportRun, rightRun -> {
                  right.setCachedRun(rightRun);
                  startCompareExport(left, right, scope, diffOnly, output, reportRun);
               });
            } else {
               startCompareExport(left, right, scope, diffOnly, output, reportRun);
            }
         });
      } else if (right.isLiveRefresh()) {
         startRefresh(right.getConnection(), scope, defaultDescription(right.getConnection().getName()),
                 reportRun, rightRun -> {
            right.setCachedRun(rightRun);
            startCompareExport(left, right, scope, diffOnly, output, reportRun);
         });
      } else {
         // Both sides already have cache runs, so null is passed and startCompareExport creates
         // the report row itself.
         startCompareExport(left, right, scope, diffOnly, output, null);
      }
   }

   /** Runs a live refresh if needed, then starts a single-source export. */
   private void runExportFlow(CompareSide side, List<String> scope, File output) {
      // A live export mirrors the compare flow with one refresh. A cached export goes straight to
      // startSingleExport, which creates its own row.
      if (side.isLiveRefresh()) {
         // Pre-allocate the report row so the refresh surfaces its progress.
         ReportRun run;
         try {
            run = beginReportRow("UDC Export", output, sideText(side));
         } catch (Exception ex) {
            getErrorAlert("Export", "Failed to start the export.", ex.getMessage()).showAndWait();
            return;
         }
         // On refresh failure or cancel, startRefresh's listener calls failReport on this run, and
         // the export never starts.
         startRefresh(side.getConnection(), scope, defaultDescription(side.getConnection().getName()),
                 run, cacheRun -> {
            side.setCachedRun(cacheRun);
            startSingleExport(side, scope, output, run);
         });
      } else {
         startSingleExport(side, scope, output, null);
      }
   }

   // -------------------------------------------------------------------------
   // Background execution
   // -------------------------------------------------------------------------

   /**
    * Runs a cache refresh in the background. A cache-history row is added up
    * front so the Cache History table shows progress; on success the connection
    * list is refreshed and {@code onSuccess} runs on the FX thread.
    */
   private void startRefresh(UdcConnectionSettings connection, List<String> scope, String description,
                             ReportRun reportRun, java.util.function.Consumer<CachedDataSet> onSuccess) {
      try {
         // Gives a linked report row an initial progress text before the cache record exists.
         if (reportRun != null) {
            reportRun.model.setProgress("Building cache for " + connection.getName() + "...");
         }
         // For example, ["A","B"] is stored as "A,B". A null or empty list stores null, which the
         // task receives as the original list.
         String scopeText = (scope == null || scope.isEmpty()) ? null : String.join(",", scope);
         // The history record is inserted first because its generated id keys the cached tables,
         // the table row and the running-task map.
         long cacheId = DerbyDatabaseCachedDataHelper.insertCacheStart(derby, connection.getName(),
                 scopeText, description);

         // Placeholder run so the cache-history row can be added and updated.
         CachedDataSet placeholder = new CachedDataSet();
         placeholder.setId(cacheId);
         placeholder.setConnectionName(connection.getName());
         placeholder.setStarted(LocalDateTime.now());
         placeholder.setSystemCodeScope(scopeText);
         placeholder.setDescription(description);
         placeholder.setStatus(CachedDataSet.IN_PROGRESS);
         CachedDataTableModel model = new CachedDataTableModel(placeholder);
         cacheTable.getItems().add(0, model);

         // Start time for this refresh alone. The linked report row keeps its own start in
         // ReportRun.
         final long startMs = System.currentTimeMillis();
         TaskRefreshUdcConnection task = new TaskRefreshUdcConnection();
         task.setConnection(connection);
         task.setSystemCodes(scope);
         task.setCacheId(cacheId);
         task.setDerby(derby);
         // Every callback may come from the pool thread, so each one queues its UI work with
         // Platform.runLater.
         task.setListener(new com.galtavo.application.udccompare.task.UdcTaskListener() {
            @Override public void onStart(long taskId) { }
            @Override public void onProgress(String currentItem, int itemCount, int itemTotal, String message) {
               Platform.runLater(() -> {
                  model.setProgress(message);
                  if (reportRun != null) {
                     // Repeats the refresh message on the linked report row, prefixed with the
                     // connection name, so a compare or export shows which side is building.
                     reportRun.model.setProgress("Building cache for " + connection.getName() + ": " + message);
                  }
               });
            }
            @Override public void onComplete(long taskId) {
               Platform.runLater(() -> {
                  model.setProgress("");
                  // The placeholder's status becomes COMPLETE, so the data set passed to onSuccess
                  // reflects a finished run.
                  model.setStatusCode(CachedDataSet.COMPLETE);
                  model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
                  runningCacheTasks.remove(cacheId);
                  // Reloads connections so the cache-build-date column picks up the new build.
                  loadConnections();
                  if (onSuccess != null) onSuccess.accept(model.getDataSet());
               });
            }
            @Override public void onError(long taskId, String errorMessage) {
               Platform.runLater(() -> {
                  model.setProgress("");
                  model.setStatusCode(CachedDataSet.ERROR);
                  model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
                  runningCacheTasks.remove(cacheId);
                  // A failed refresh ends the linked report row as well with code 2, because no
                  // report will follow it.
                  if (reportRun != null) failReport(reportRun, 2);
                  getErrorAlert("Refresh Cache", "Failed to refresh " + connection.getName() + ".", errorMessage).showAndWait();
               });
            }
            @Override public void onCancel(long taskId) {
               Platform.runLater(() -> {
                  model.setProgress("");
                  model.setStatusCode(CachedDataSet.CANCELLED);
                  model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
                  runningCacheTasks.remove(cacheId);
                  // Cancelling a refresh ends the linked report row as Cancelled through code 3.
                  if (reportRun != null) failReport(reportRun, 3);
               });
            }
         });
         // Both maps are filled before submit. Their removal is queued with runLater and can only
         // run after this handler returns, so a quick finish still removes after the put.
         runningCacheTasks.put(cacheId, task);
         // The report id maps to the refresh task for now. startCompareExport or startSingleExport
         // later replaces it with the report task under the same id.
         if (reportRun != null) runningReportTasks.put(reportRun.id, task);
         executorService.submit(task);
      } catch (Exception ex) {
         // Any failure before submit, such as the history insert, ends a linked report row as an
         // error.
         if (reportRun != null) failReport(reportRun, 2);
         getErrorAlert("Refresh Cache", "Failed to start the cache refresh.", ex.getMessage()).showAndWait();
      }
   }

   /** Runs the compare export in the background and tracks it on Report History. */
   private void startCompareExport(CompareSide left, CompareSide right, List<String> scope, boolean diffOnly,
                                   File output, ReportRun run) {
      try {
         // Both sides are checked before a report row is created. On a cached-vs-cached run a
         // missing table therefore adds no row.
         requireCacheData(left);
         requireCacheData(right);
         TaskExportUdcCompareToXls task = new TaskExportUdcCompareToXls(
                 left.getConnection(), left.getCachedRun(),
                 right.getConnection(), right.getCachedRun(),
                 derby, output, scope, diffOnly);
         String connections = sideText(left) + " vs " + sideText(right);
         // Reuses the row allocated by a live flow; otherwise inserts one now, labeled "UDC
         // Compare".
         ReportRun active = run != null ? run
                 : beginReportRow("UDC Compare", output, connections);
         // The cache runs were not known when the row was allocated; record the
         // final connection text now.
         applyConnections(active, connections);
         // The task receives the row's start time and id, so what it writes matches the Report
         // History row.
         task.setStartedAt(active.startedAt);
         task.setReportId(active.id);
         task.setListener(reportListener(active.id, active.model, active.startMs, "Compare"));
         // Overwrites any refresh task stored under the same id, so this entry points at the
         // running report.
         runningReportTasks.put(active.id, task);
         executorService.submit(task);
      } catch (Exception ex) {
         if (run != null) failReport(run, 2);
         getErrorAlert("Compare", "Failed to start the compare.", ex.getMessage()).showAndWait();
      }
   }

   /** Runs the export-to-spreadsheet task and tracks it on Report History. */
   private void startSingleExport(CompareSide side, List<String> scope, File output, ReportRun run) {
      try {
         // Single-source version of startCompareExport: one side is checked, and a "UDC Export"
         // row is created when none was passed in.
         requireCacheData(side);
         TaskExportUdcDataToXls task = new TaskExportUdcDataToXls(
                 side.getConnection(), side.getCachedRun(), derby, output, scope);
         String connections = sideText(side);
         ReportRun active = run != null ? run
                 : beginReportRow("UDC Export", output, connections);
         applyConnections(active, connections);
         task.setStartedAt(active.startedAt);
         task.setReportId(active.id);
         task.setListener(reportListener(active.id, active.model, active.startMs, "Export"));
         runningReportTasks.put(active.id, task);
         executorService.submit(task);
      } catch (Exception ex) {
         // Only a row passed in by a live flow is failed here. A row created inside this try is
         // not marked.
         if (run != null) failReport(run, 2);
         getErrorAlert("Export", "Failed to start the export.", ex.getMessage()).showAndWait();
      }
   }

   /** Fails fast if a cached run's data tables no longer exist in the database. */
   private void requireCacheData(CompareSide side) throws java.sql.SQLException {
      com.galtavo.application.udccompare.objects.CachedDataSet run = side.getCachedRun();
      // A side with no cached run is not checked. Otherwise both the data table and the types
      // table must exist.
      if (run != null
              && (!DerbyDatabaseUdcDataHelper.tableExists(derby, run.udcTableName())
              || !DerbyDatabaseUdcDataHelper.tableExists(derby, run.udcTypesTableName()))) {
         // MISSING is recorded in the database, in the run object and on every table row with that
         // id, so all three agree.
         DerbyDatabaseCachedDataHelper.updateStatus(derby, run.getId(), CachedDataSet.MISSING);
         run.setStatus(CachedDataSet.MISSING);
         for (CachedDataTableModel model : cacheTable.getItems()) {
            if (model.getId() == run.getId()) {
               model.setStatusCode(CachedDataSet.MISSING);
            }
         }
         // Thrown to the calling start method, whose catch shows this message in its alert and
         // fails any linked report row.
         throw new IllegalStateException("Cache run \"" + run.label() + "\" no longer has its data. Refresh the cache and try again.");
      }
   }

   /** Records the final connection details on an active report-history row. */
   private void applyConnections(ReportRun run, String connections) throws java.sql.SQLException {
      // The database is updated before the row model, so if the update throws, the table still
      // shows the earlier text.
      DerbyDatabaseReportHistoryHelper.updateConnections(derby, run.id, connections);
      run.model.setConnections(connections);
   }

   /** Human label for one report side: the connection plus its cache run time. */
   private String sideText(CompareSide side) {
      // Returns the connection name, plus the run start in REPORT_RUN_FORMAT in parentheses when a
      // cached run with a start time is known. Two such sides joined with " vs " form the report's
      // connections text.
      String name = side.getConnection().getName();
      com.galtavo.application.udccompare.objects.CachedDataSet run = side.getCachedRun();
      if (run != null && run.getStarted() != null) {
         return name + " (" + run.getStarted().format(REPORT_RUN_FORMAT) + ")";
      }
      return name;
   }

   /** Adds a placeholder row for a report to the Report History table. */
   private ReportHistoryTableModel insertReportRow(long reportId, String taskType, File output, String connections) {
      // Builds a ReportHistory from the same values given to insertReportStart, so the row can be
      // shown without reloading the table.
      com.galtavo.application.udccompare.objects.ReportHistory placeholder =
              new com.galtavo.application.udccompare.objects.ReportHistory();
      placeholder.setId(reportId);
      placeholder.setTaskType(taskType);
      placeholder.setStarted(LocalDateTime.now());
      placeholder.setOutputFolder(output.getParent());
      placeholder.setFileName(output.getName());
      placeholder.setConnections(connections);
      // Status 0 is set directly on the placeholder; the listener and failReport later replace it
      // with text.
      placeholder.setStatus(0);
      ReportHistoryTableModel model = new ReportHistoryTableModel(placeholder);
      // The newest report is inserted at the top, matching the cache table.
      reportHistoryTable.getItems().add(0, model);
      return model;
   }

   /** Listener that keeps a Report History row in sync with its report task. */
   private com.galtavo.application.udccompare.task.UdcTaskListener reportListener(
           long reportId, ReportHistoryTableModel model, long startMs, String reportName) {
      // Every callback queues its work with runLater. On the three ending events, the id is
      // removed from runningReportTasks, which makes the row deletable again.
      return new com.galtavo.application.udccompare.task.UdcTaskListener() {
         @Override public void onStart(long taskId) { }
         @Override public void onProgress(String currentItem, int itemCount, int itemTotal, String message) {
            // Progress messages replace one another; only the last one queued stays visible.
            Platform.runLater(() -> model.setProgress(message));
         }
         @Override public void onComplete(long taskId) {
            Platform.runLater(() -> {
               model.setProgress("");
               model.setStatus("Complete");
               // Duration counts from the ReportRun start, so live flows include their refresh
               // time.
               model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
               runningReportTasks.remove(reportId);
            });
         }
         @Override public void onError(long taskId, String errorMessage) {
            Platform.runLater(() -> {
               model.setProgress("");
               model.setStatus("Error");
               model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
               runningReportTasks.remove(reportId);
               // The alert title is the reportName given by the caller, "Compare" or "Export".
               getErrorAlert(reportName, "Failed to run the report.", errorMessage).showAndWait();
            });
         }
         @Override public void onCancel(long taskId) {
            Platform.runLater(() -> {
               model.setProgress("");
               model.setStatus("Cancelled");
               model.setDurationSeconds((System.currentTimeMillis() - startMs) / 1000);
               runningReportTasks.remove(reportId);
            });
         }
      };
   }

}
