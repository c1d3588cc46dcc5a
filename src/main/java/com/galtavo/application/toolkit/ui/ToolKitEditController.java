/*
 * Adds mode handling and shared OK and Cancel buttons to dialog controllers. OK runs validate()
 * and then saveData(); click becomes 1 only after both succeed, while Cancel sets 0.
 */
package com.galtavo.application.toolkit.ui;

import javafx.fxml.FXML;

public abstract class ToolKitEditController extends ToolKitController {

    public void setMode(int mode) {
        this.mode = mode;
        // An out-of-range mode, for example 3, falls back to 0.
        if (this.mode < 0 || this.mode > 2) {
            this.mode = 0;
        }
    }

    abstract protected void validate() throws Exception;

    abstract public void setData(Object data);

    abstract protected void saveData();

    protected String addToMessage(String message, String add) {
        // A newline is added only between messages, so the first message has no leading line
        // break.
        if (!message.isBlank()) {
            message = message + "\n";
        }
        message = message + add;
        return message;
    }

    @FXML
    private void cancelButton() {
        click = 0;
        stage.close();
    }

    @FXML
    private void okButton() {
        try {
            validate();
            saveData();
            click = 1;
            stage.close();
        } catch (Exception ex) {
            // A validation exception keeps the dialog open and shows its message.
            getErrorAlert("Invalid Data", "A required value is invalid.", ex.getMessage()).showAndWait();
        }
    }
    
}
