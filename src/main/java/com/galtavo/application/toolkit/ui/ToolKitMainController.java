/*
 * Acts as the base for the main window controller. ToolKitApplication calls the setters with the
 * license state and database map, calls setDebugFromSettings, and calls postInitialize once the
 * window is shown. postInitialize opens the license validator when needed, exits when the license
 * is still invalid, and otherwise derives the AES key. Subclasses supply closeValidation and
 * saveSettings, which exit() and the window close handler call in that order.
 */
package com.galtavo.application.toolkit.ui;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.license.ui.CatApplicationLicenseAboutController;
import com.galtavo.application.license.ui.CatApplicationLicenseValidatorController;
import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;
import com.quanelio.utilities.encryption.factory.EncryptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class ToolKitMainController extends ToolKitController {

    // Standard Settings Values
    public static final String DB_VALUES = "defaults";
    /**
     * Key names for the settings map stored under DB_VALUES in databaseObjects; this class reads
     * only DEBUG.
     */
    public static final String POS_X = "X";
    public static final String POS_Y = "Y";
    public static final String WIDTH = "WIDTH";
    public static final String HEIGHT = "HEIGHT";
    public static final String MAXIMIZED = "MAXIMIZED";
    public static final String DEBUG = "DEBUG";
    
    // Standard Variables
    protected CatApplicationLicense license;
    protected boolean licenseFirstTime = true;
    protected boolean validLicense = false;
    protected boolean properInitialization = false;
    protected boolean debug;
    protected TreeMap<String, Object> databaseObjects;
    protected InputStream icon = null;
    /**
     * The key stays null until postInitialize confirms a valid license.
     */
    protected String encryptionKey = null;
    protected List<String> args = new ArrayList<>();

    // Standard Key Size
    public static final int KEY_SIZE = 16;
    
    public void setIcon(InputStream icon) {
        this.icon = icon;
    }

    public void setLicense(CatApplicationLicense license) {
        this.license = license;
    }

    public void setLicenseFirstTime(boolean licenseFirstTime) {
        this.licenseFirstTime = licenseFirstTime;
    }

    public void setValidLicense(boolean validLicense) {
        this.validLicense = validLicense;
    }
    
    protected void aboutAction() {
        // Load and open the Stage for the Application About screen
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/galtavo/application/license/ui/CatApplicationLicenseAbout.fxml"));
        Stage dialogStage = new Stage();
        // license must be set before this runs, because its application name becomes the dialog
        // title.
        dialogStage.setTitle(license.getApplicationName());
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.initOwner(stage);
        Scene scene;
        try {
            scene = new Scene(loader.<Parent>load());
            dialogStage.setScene(scene);
            CatApplicationLicenseAboutController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setAbout(license);
            // The dialog is modal to the whole application and owned by the main stage, so
            // showAndWait blocks until it closes.
            dialogStage.showAndWait();
        } catch (IOException ex) {
            getErrorAlert("Process Failure", "Failed to intialize the Application About screen.", ex.getMessage()).showAndWait();
        }
    }
    
    @FXML
    protected void validateLicenseAction() {
        try {
            int click = callLicenseValidate();
            // Only a click value of 1 from the validator marks the license valid and writes it to
            // the database; any other value leaves validLicense unchanged.
            if (click == 1) {
                // VALID LICENSE
                ToolKitLicenseDatabase.setKey(license);
                validLicense = true;
            }
        } catch (Exception ex) {
            getErrorAlert("Process Failure", "Failed to intialize the License validation screen.", ex.getMessage()).showAndWait();
            // If the validator screen cannot even be loaded, the application exits instead of
            // running unlicensed.
            Platform.exit();
        }
    }

    protected int callLicenseValidate() throws Exception {
        // Load and open the Stage for Validating a License Key
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/galtavo/application/license/ui/CatApplicationLicenseValidator.fxml"));
        Stage dialogStage = new Stage();
        dialogStage.setTitle(license.getApplicationName());
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.initOwner(stage);
        Scene scene = new Scene(loader.<Parent>load());
        dialogStage.setScene(scene);
        CatApplicationLicenseValidatorController controller = loader.getController();
        controller.setDialogStage(dialogStage);
        controller.setKey(license);
        controller.setLicenseUrl(ToolKitLicenseDatabase.getUrl());
        dialogStage.showAndWait();
        // The click value is read after the modal dialog closes, so the result is the user's final
        // choice.
        return controller.getClick();
    }

    protected void exitAction() {
        // Close the application
        Platform.exit();
    }

    @FXML
    public void exit() {
        if (closeValidation()) {
            try {
                // A failed save is ignored, so the application still exits.
                saveSettings();
            } catch (SQLException ex) {
            }
            exitAction();
        }
    }

    public void setProperInitialization(boolean properInitialization) {
        this.properInitialization = properInitialization;
    }

    public void setDatabaseObjects(TreeMap<String, Object> databaseObjects) {
        this.databaseObjects = databaseObjects;
    }

    public void postInitialize() {
        // The validator opens on a first run or after a failed start-up check; validLicense is
        // then tested again, so an accepted dialog lets the application continue.
        if (licenseFirstTime || !validLicense) {
            validateLicenseAction();
        }
        if (!validLicense) {
            disableAllActions();
            getErrorAlert("Invalid License", "The application license has not been validated.",
                    "Please contact Bluefield Systems to get a valid license.").showAndWait();
            Platform.exit();
            // Returning here skips key generation, leaving encryptionKey null while the exit is
            // processed.
            return;
        }
        // Generate the encryption key
        encryptionKey = EncryptionFactory.generateKeyAes(license.getKey(), KEY_SIZE);
    }

    public void postInitializeApplicationDatabase() {
        // Method needing to be overwritten
    }

    protected void disableAllActions() {
        // Method to disable all actions
    }

    protected void setDebugFromSettings() {
        // The settings map is cast unchecked; databaseObjects itself must be non-null, and a
        // missing map leaves debug at its current value.
        Map<String, String> defaults = (Map<String, String>) databaseObjects.get(DB_VALUES);
        if (defaults != null) {
            // A missing DEBUG entry counts as false, and any text other than "true" (ignoring
            // case) also parses to false.
            String dbug = defaults.getOrDefault(DEBUG, "false");
            debug = Boolean.parseBoolean(dbug);
        }
        // debugAction runs even without settings, so subclasses always get one call after debug is
        // decided.
        debugAction();
    }
    
    protected void debugAction() {
        // Method to perform debug functionality
    }

    abstract public boolean closeValidation();

    abstract public void saveSettings() throws SQLException;    
}
