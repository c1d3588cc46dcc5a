package com.galtavo.application.toolkit.ui;

import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Base of the tool kit's FXML controllers: the stage the controller runs in, the button that
 * closed it (1 for OK, 0 for Cancel), the edit mode, and the alerts and dialog stages it opens.
 */
public abstract class ToolKitController implements Initializable {

    protected Stage stage;
    /**
     * Starts at 0, so a stage closed without pressing either button reads as Cancel.
     */
    protected int click = 0;
    protected int mode = 0;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public int getClick() {
        return click;
    }

    protected Alert getErrorAlert(String title, String header, String content) {
        return getAlert(Alert.AlertType.ERROR, title, header, content);
    }

    protected Alert getInfoAlert(String title, String header, String content) {
        return getAlert(Alert.AlertType.INFORMATION, title, header, content);
    }

    /**
     * The caller compares the result of showAndWait with ButtonType.OK.
     */
    protected Alert getConfirmation(String title, String header, String content) {
        return getAlert(Alert.AlertType.CONFIRMATION, title, header, content);
    }

    private Alert getAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        // An alert opened before the stage is set has no owner.
        if (stage != null) {
            alert.initOwner(stage);
        }
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    /**
     * Returns a modal dialog stage owned by this controller's stage; the caller sets its scene.
     */
    protected Stage getDialogStage(String title) {
        Stage dialogStage = new Stage();
        dialogStage.setTitle(title);
        // Modality, style and owner can only be set before the dialog is first shown, so they are
        // set here rather than by the caller. APPLICATION_MODAL blocks input to every other window
        // of the application until it closes.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initStyle(StageStyle.UTILITY);
        // Before setStage is called, the dialog has no owner.
        if (stage != null) {
            dialogStage.initOwner(stage);
        }
        return dialogStage;
    }
}
