/*
 * Lets the user look up UDC rows, either live from a configured connection or from a completed
 * cache run stored in the embedded Derby database, and shows them in a table. The owner must pass
 * the Derby connection to setDerby before calling setConnections, which fills both source combos.
 * preselectCacheRun can then switch the form to cache mode. findClicked reads the form on the
 * JavaFX thread and runs the fetch and the record type filter in a background Task. The task's
 * handlers then write the results to the table and the status label, while modeChanged keeps only
 * the combo for the chosen mode visible.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitController;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.process.UdcDataProcessorJdbc;
import com.galtavo.application.udccompare.process.UdcDataProcessorXml;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

public class LiveReviewFXMLController extends ToolKitController {

    @FXML private RadioButton                                 liveMode;
    @FXML private RadioButton                                 cacheMode;
    @FXML private ComboBox<UdcConnectionSettings>             connectionCombo;
    @FXML private ComboBox<CachedDataSet>                     cacheRunCombo;
    @FXML private TextField                                   systemCodeField;
    @FXML private TextField                                   recordTypeField;
    @FXML private Button                                      findButton;
    @FXML private Label                                       statusLabel;
    @FXML private TableView<UdcDataItem>                      resultsTable;
    @FXML private TableColumn<UdcDataItem, String>            colSystemCode;
    @FXML private TableColumn<UdcDataItem, String>            colRecordType;
    @FXML private TableColumn<UdcDataItem, String>            colKey;
    @FXML private TableColumn<UdcDataItem, String>            colDesc1;
    @FXML private TableColumn<UdcDataItem, String>            colDesc2;
    @FXML private TableColumn<UdcDataItem, String>            colSpecHandling;

    /**
     * Embedded Derby connection supplied by the caller. It is read by setConnections and by
     * cache-mode searches, so it must be set before either runs.
     */
    private Connection derby;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // PropertyValueFactory resolves each name against UdcDataItem through its property or
        // getter, so "systemCode" reads getSystemCode(). The record type column is bound to
        // productCode, the same value the record type filter compares.
        colSystemCode.setCellValueFactory(new PropertyValueFactory<>("systemCode"));
        colRecordType.setCellValueFactory(new PropertyValueFactory<>("productCode"));
        colKey.setCellValueFactory(new PropertyValueFactory<>("key"));
        colDesc1.setCellValueFactory(new PropertyValueFactory<>("description1"));
        colDesc2.setCellValueFactory(new PropertyValueFactory<>("description2"));
        colSpecHandling.setCellValueFactory(new PropertyValueFactory<>("specialHandling"));

        // The button cell draws the chosen run in the closed combo, and the cell factory draws
        // each entry in the popup list. Both are set so that each shows label(), and both clear
        // the text for empty cells because cells are reused.
        cacheRunCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(CachedDataSet item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.label());
            }
        });
        cacheRunCombo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(CachedDataSet item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.label());
            }
        });
    }

    public void setDerby(Connection derby) {
        this.derby = derby;
    }

    /**
     * Loads saved connections and completed cache runs into the two combos. Any exception,
     * including one from the first query, shows a single alert and leaves the later steps undone.
     */
    public void setConnections(String preselectName) {
        try {
            List<UdcConnectionSettings> all = DerbyDatabaseHelper.selectAllConnections();
            connectionCombo.getItems().setAll(all);
            // A preselect name that matches no connection leaves nothing selected; only a null
            // name falls back to the first entry.
            if (preselectName != null) {
                for (UdcConnectionSettings c : all) {
                    if (c.getName().equals(preselectName)) {
                        connectionCombo.getSelectionModel().select(c);
                        break;
                    }
                }
            } else if (!all.isEmpty()) {
                connectionCombo.getSelectionModel().selectFirst();
            }

            List<CachedDataSet> runs = DerbyDatabaseCachedDataHelper.selectAllCompleted(derby);
            cacheRunCombo.getItems().setAll(runs);
            if (!runs.isEmpty()) {
                cacheRunCombo.getSelectionModel().selectFirst();
            }
        } catch (Exception ex) {
            getErrorAlert("Live Review", "Failed to load connections.", ex.getMessage()).showAndWait();
        }
    }

    public void preselectCacheRun(CachedDataSet run) {
        cacheMode.setSelected(true);
        // Called directly so the combo visibility follows the new mode, because the radio button
        // is changed in code rather than by a click.
        modeChanged();
        cacheRunCombo.getSelectionModel().select(run);
    }

    @FXML
    private void modeChanged() {
        boolean live = liveMode.isSelected();
        boolean cache = cacheMode.isSelected();
        // setManaged(false) also drops the hidden combo from layout, so it leaves no empty gap.
        connectionCombo.setVisible(live);
        connectionCombo.setManaged(live);
        cacheRunCombo.setVisible(cache);
        cacheRunCombo.setManaged(cache);
    }

    @FXML
    private void findClicked() {
        // Controls are read here on the JavaFX thread and captured as finals, because the Task
        // body runs on a background thread.
        final boolean live = liveMode.isSelected();
        final UdcConnectionSettings connection = connectionCombo.getSelectionModel().getSelectedItem();
        final CachedDataSet run = cacheRunCombo.getSelectionModel().getSelectedItem();

        // Only the source for the active mode must be present; the other combo's selection is
        // ignored.
        if ((live && connection == null) || (!live && run == null)) {
            getErrorAlert("Live Review", "No source selected.",
                    "Please select a connection (Live) or a cache run (Cache).").showAndWait();
            return;
        }

        final String systemCode = emptyToNull(systemCodeField.getText());
        final String recordType = emptyToNull(recordTypeField.getText());
        final String udcTable = live ? null : run.udcTableName();
        // The button stays disabled until one of the task handlers re-enables it, which prevents
        // overlapping searches.
        findButton.setDisable(true);
        statusLabel.setText("Searching...");

        Task<List<UdcDataItem>> task = new Task<>() {
            @Override
            protected List<UdcDataItem> call() throws Exception {
                // In live mode the system code filter goes to the processor as a list, which is
                // empty when no code was entered.
                List<String> systemCodes = systemCode != null ? List.of(systemCode) : new java.util.ArrayList<>();
                List<UdcDataItem> items;
                if (live) {
                    // Connection type 0 is served over XML, anything else over JDBC
                    if (connection.getConnectionType() == 0) {
                        items = new UdcDataProcessorXml().fetchUdcValues(connection, systemCodes);
                    } else {
                        items = new UdcDataProcessorJdbc().fetchUdcValues(connection, systemCodes);
                    }
                } else {
                    items = new java.util.ArrayList<>();
                    // Cache mode reads every row of the run's table and filters by system code in
                    // memory, ignoring case. Try-with-resources closes the result set even if
                    // reading a row fails.
                    try (ResultSet rs = DerbyDatabaseUdcDataHelper.selectUdcData(derby, udcTable)) {
                        while (rs.next()) {
                            UdcDataItem item = new UdcDataItem(
                                    rs.getString("udc_sy"),
                                    rs.getString("udc_rt"),
                                    rs.getString("udc_ky"),
                                    rs.getString("udc_dl01"),
                                    rs.getString("udc_dl02"),
                                    rs.getString("udc_sphd")
                            );
                            if (systemCode == null || systemCode.equalsIgnoreCase(item.getSystemCode())) {
                                items.add(item);
                            }
                        }
                    }
                }
                // The record type filter applies in both modes after the fetch and ignores case,
                // so "rt" keeps a row whose productCode is "RT".
                if (recordType != null) {
                    List<UdcDataItem> filtered = new java.util.ArrayList<>();
                    for (UdcDataItem item : items) {
                        if (recordType.equalsIgnoreCase(item.getProductCode())) {
                            filtered.add(item);
                        }
                    }
                    items = filtered;
                }
                return items;
            }
        };

        // Both handlers run on the JavaFX thread, so they may update controls directly.
        task.setOnSucceeded(e -> {
            resultsTable.setItems(FXCollections.observableArrayList(task.getValue()));
            statusLabel.setText(task.getValue().size() + " row(s) found.");
            findButton.setDisable(false);
        });
        task.setOnFailed(e -> {
            statusLabel.setText("");
            findButton.setDisable(false);
            Throwable ex = task.getException();
            getErrorAlert("Live Review", "Failed to fetch UDC data.",
                    ex != null ? ex.getMessage() : "Unknown error").showAndWait();
        });

        // A daemon thread means a search that is still running does not keep the JVM alive when
        // the application exits.
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private String emptyToNull(String text) {
        // Trims the input and treats blank text as no filter: "  AB " becomes "AB", and "   "
        // becomes null.
        return (text == null || text.trim().isEmpty()) ? null : text.trim();
    }
}
