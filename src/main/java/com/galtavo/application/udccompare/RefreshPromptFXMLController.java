/*
 * Backs the dialog that collects options for building a cache: a connection name, a list of system
 * codes and a description. The caller supplies the stage and the connection names, shows the
 * dialog, then reads click and the getters after it closes. OK sets click to 1 only when a
 * connection is selected, and Cancel sets it to 0.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitController;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RefreshPromptFXMLController extends ToolKitController {

    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    @FXML private ComboBox<String> cbConnection;
    @FXML private TextField         tfSystemCodes;
    @FXML private TextField         tfDescription;

    private Stage dialogStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each change of connection overwrites the description with the name plus the current time
        // in month/day/year 24-hour format, which discards any text typed earlier.
        cbConnection.valueProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                tfDescription.setText(newVal + " " + LocalDateTime.now().format(DT_FMT));
            }
        });
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setConnections(List<String> names, String preselected) {
        cbConnection.getItems().setAll(names);
        // An unknown or null preselection falls back to the first name; an empty list leaves
        // nothing selected.
        if (preselected != null && names.contains(preselected)) {
            cbConnection.getSelectionModel().select(preselected);
        } else if (!names.isEmpty()) {
            cbConnection.getSelectionModel().selectFirst();
        }
    }

    @FXML
    private void okClicked() {
        if (cbConnection.getSelectionModel().getSelectedItem() == null) {
            getErrorAlert("Cache Build Options", "No connection selected.",
                    "Please select a connection.").showAndWait();
            return;
        }
        click = 1;
        // dialogStage must already have been set through setDialogStage before either button is
        // used.
        dialogStage.close();
    }

    @FXML
    private void cancelClicked() {
        click = 0;
        dialogStage.close();
    }

    public String getSelectedConnectionName() {
        return cbConnection.getSelectionModel().getSelectedItem();
    }

    public List<String> getSystemCodes() {
        List<String> codes = new ArrayList<>();
        String text = tfSystemCodes.getText();
        // Blank input, or "*ALL" in any case, returns an empty list. Otherwise "01, 02,,03" yields
        // [01, 02, 03], skipping empty entries.
        if (text == null || text.trim().isEmpty() || "*ALL".equalsIgnoreCase(text.trim())) {
            return codes;
        }
        for (String code : text.split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        return codes;
    }

    public String getDescription() {
        return tfDescription.getText();
    }
}
