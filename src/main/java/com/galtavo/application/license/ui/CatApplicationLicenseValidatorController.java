/*
 * Runs a license key dialog. setKey shows a license and takes a working copy, the validate button
 * checks the typed key through CatApplicationLicenseProcessor, and OK copies the working copy back
 * onto the original license. OK stays disabled until a check yields an expiry date after today.
 * The caller sets the stage, license and URL, shows the dialog, then reads getClick to learn which
 * button closed it.
 */
package com.galtavo.application.license.ui;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.license.CatApplicationLicenseProcessor;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class CatApplicationLicenseValidatorController  implements Initializable {

    @FXML
    private Label applicationLabel;

    @FXML
    private Label versionLabel;

    @FXML
    private TextField keyField;

    @FXML
    private TextField expireField;

    @FXML
    private Button okButton;


   private Stage dialogStage;

  private CatApplicationLicense license;

  /**
   * Working copy that validation edits, so the caller's license changes only when OK is pressed.
   */
  private CatApplicationLicense validatedLicense;

  /**
   * An empty URL makes CatLicenseKeyClient use its default base URI.
   */
  private String url = "";

  public static final int _OK = 1;
  public static final int _CANCEL = 0;
  /**
   * Starts at _CANCEL's value, so a dialog closed without either button reads as cancelled.
   */
  int  click = 0;

    public CatApplicationLicenseValidatorController() {

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Disabled before any key is checked; only validateButton enables it.
        okButton.setDisable(true);
    }

    public void setKey (CatApplicationLicense license) {
       this.license = license;
        if(this.license != null) {
            // Only these five fields are copied. With a null license nothing is shown, and
            // validateButton would then fall into its error alert.
            validatedLicense = new CatApplicationLicense();
            validatedLicense.setApplicationCode(this.license.getApplicationCode());
            validatedLicense.setApplicationName(this.license.getApplicationName());
            validatedLicense.setExpire(this.license.getExpire());
            validatedLicense.setKey(this.license.getKey());
            validatedLicense.setVersion(this.license.getVersion());
            applicationLabel.setText(license.getApplicationName());
            versionLabel.setText(license.getVersion());
            if(license.getKey() != null) keyField.setText(license.getKey());
            if(license.getExpire() != null) {
                expireField.setText(license.getExpire().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
            }
        }
    }

    public void setLicenseUrl(String url) {
        this.url = url;
    }

    @FXML
    private void cancelButtonClick() {
        click = CatApplicationLicenseValidatorController._CANCEL;
        dialogStage.close();
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public int getClick() {
        return click;
    }

    @FXML
    private void okButtonClick() {
        // Copies the fields back in place rather than swapping objects, so any reference the
        // caller holds to license sees the new key and expiry.
        license.setApplicationCode(validatedLicense.getApplicationCode());
        license.setApplicationName(validatedLicense.getApplicationName());
        license.setExpire(validatedLicense.getExpire());
        license.setKey(validatedLicense.getKey());
        license.setVersion(validatedLicense.getVersion());
        click = CatApplicationLicenseValidatorController._OK;
        dialogStage.close();
    }

    @FXML
    private void validateButton() {
        try {
            // The typed key goes into the working copy first, because the processor reads the
            // license it is given.
            validatedLicense.setKey(keyField.getText());
            CatApplicationLicenseProcessor process = new CatApplicationLicenseProcessor(validatedLicense);
            LocalDate expire = process.validate(url);
            if(expire != null) {
                // An expiry of today or earlier counts as not valid: the fields and the OK button
                // stay as they were and no alert is shown.
                if(expire.isAfter(LocalDate.now())) {
                    validatedLicense.setExpire(expire);
                    expireField.setText(validatedLicense.getExpire().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
                    okButton.setDisable(false);
                }
            }
            else {
                expireField.setText(new String());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("License Failure");
                alert.setHeaderText("The key has not been successfully validated.");
                // Shows the text the processor kept, either the server's message or its fixed
                // failure text.
                alert.setContentText(process.getMessage());
                alert.showAndWait();
            }
        } catch(Throwable ex) {
            expireField.setText(new String());
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("License Failure");
            alert.setHeaderText("The key has not been successfully validated.");
            alert.setContentText("There was a communication error. Please contact Northwind Software.");
            alert.showAndWait();
        }
    }
}
