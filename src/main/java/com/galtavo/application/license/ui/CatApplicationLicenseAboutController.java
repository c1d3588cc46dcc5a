/*
 * Fills the labels of an About dialog from a CatApplicationLicense and closes the dialog's stage
 * on cancel. The FXML loader injects the labels, so setAbout works only after loading, and
 * setDialogStage must come before the cancel handler runs.
 */
package com.galtavo.application.license.ui;

import com.galtavo.application.license.CatApplicationLicense;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class CatApplicationLicenseAboutController  implements Initializable {

    @FXML
    private Label aboutLabel;

    @FXML
    private Label versionLabel;

    @FXML
    private Label keyLabel;

    @FXML
    private Label expireLabel;



   private Stage dialogStage;


    public CatApplicationLicenseAboutController() {

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setAbout (CatApplicationLicense license) {
       aboutLabel.setText(license.getApplicationName());
       versionLabel.setText(license.getVersion());
       keyLabel.setText(license.getKey());
       if(license.getExpire() != null) {
           // Dates show as month/day/year, e.g. 2030-06-15 becomes "06/15/2030"; with no expiry
           // the label keeps its FXML text.
           expireLabel.setText(license.getExpire().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
       }
   }
    @FXML
    private void cancelButton(ActionEvent event) {
        dialogStage.close();
    }



    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }
}
