/*
 * Bases a JavaFX desktop application on an init, start and stop lifecycle that subclasses fill in
 * through hook methods. On the launcher thread, init() reads subclass settings, configures
 * java.util.logging from a token-substituted logging.properties, opens the subclass databases and,
 * if that succeeded, checks the license against the server with a fallback to the cached expiry.
 * On the FX thread, start() loads the subclass FXML and hands the license state and database map
 * to a ToolKitMainController, sizes the scene through StageSizing, and shows the stage.
 * Post-initialization runs once the window is shown, and stop() closes the databases.
 */
package com.galtavo.application.toolkit.ui;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.license.CatApplicationLicenseProcessor;
import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public abstract class ToolKitApplication extends Application {

    /**
     * These flags are set during init() and copied into the controller in start();
     * properInitilization starts false, so a subclass must set it to true or start() shows only
     * the error dialog.
     */
    protected boolean validLicense = false;
    protected boolean licenseFirstRun = true;
    protected boolean properInitilization = false;
    protected String APPLICATION_NAME = "";
    protected String APPLICATION_CODE = "";
    protected String APPLICATION_VERSION = "";
    protected String licenseMessage = "";
    protected String fxmlControllerDocument = "";
    protected CatApplicationLicense license = null;
    protected ToolKitMainController controller;
    protected TreeMap<String, Object> databaseObjects = null;

    protected InputStream icon = null;
    protected boolean disableClose = false;
    protected boolean disableLicense = false;
    /**
     * When null, the scene uses the root's preferred size (clamped) and the stage keeps its
     * default position.
     */
    protected WindowDimension dimension = null;
    protected List<String> args = null;
    protected Exception initEx = null;

    private static final Logger LOGGER = Logger.getLogger(ToolKitApplication.class.getName());

    // Register the Derby JDBC driver at class initialization when it is on the classpath.
    private static final String DERBY_DRIVER_CLASS = "org.apache.derby.iapi.jdbc.AutoloadedDriver";

    static {
        try {
            Class.forName(DERBY_DRIVER_CLASS);
        } catch (ClassNotFoundException ex) {
            // A missing driver is logged at FINE and otherwise ignored, so applications that don't
            // use Derby still start.
            LOGGER.log(Level.FINE, "Derby JDBC driver not found on classpath: " + DERBY_DRIVER_CLASS, ex);
        }
    }

    private void initializeLogging() {
        try {
            // Tokens are substituted with the current working directory and app name.
            String appName = (APPLICATION_CODE != null && !APPLICATION_CODE.isBlank())
                    ? APPLICATION_CODE : "CatApplication";
            // Backslashes become forward slashes because java.util.Properties treats a backslash
            // as an escape, which would damage a Windows path substituted for ${appdir}.
            String appDir  = System.getProperty("user.dir", ".").replace("\\", "/");

            // Prefer an external, user-editable config in the working directory,
            // otherwise fall back to the copy bundled with the application.
            File externalConfig = new File(System.getProperty("user.dir"), "logging.properties");

            // An existing file in the working directory wins, so a user's edits are not replaced
            // by the bundled template.
            if (externalConfig.exists()) {
                try (InputStream in = new FileInputStream(externalConfig)) {
                    String content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    content = content.replace("${appdir}",  appDir);
                    content = content.replace("${appname}", appName);
                    LogManager.getLogManager().readConfiguration(
                            new ByteArrayInputStream(content.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                }
            } else {
                // If the working directory is writable, drop a default external
                // logging.properties so it can be found on the next launch.
                // Best-effort: failure (e.g. a read-only install directory) is fine.
                try (InputStream template = ToolKitApplication.class.getResourceAsStream("logging.properties")) {
                    if (template != null) {
                        // This runs only when the file is absent, so the copy never has to
                        // overwrite an existing file.
                        Files.copy(template, externalConfig.toPath());
                    }
                } catch (IOException writeEx) {
                    System.err.println("Could not write default logging.properties: " + writeEx.getMessage());
                }

                // Read the newly written external file, otherwise the bundled copy
                try (InputStream in = externalConfig.exists()
                        ? new FileInputStream(externalConfig)
                        : ToolKitApplication.class.getResourceAsStream("logging.properties")) {
                    // The bundled resource can also be missing, in which case logging keeps the
                    // JVM defaults.
                    if (in != null) {
                        String content = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                        content = content.replace("${appdir}",  appDir);
                        content = content.replace("${appname}", appName);
                        LogManager.getLogManager().readConfiguration(
                                new ByteArrayInputStream(content.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here is reported on stderr but never stops start-up, because logging is
            // optional.
            System.err.println("WARNING: logging configuration failed: " + ex.getMessage());
        }
    }
    
    /**
     * applicationDefinition runs first so APPLICATION_CODE is set before ${appname} is substituted
     * and before the license is stamped with it.
     */
    @Override
    public void init() throws Exception {
        // Method to set instance variables for specific Application Configurations
        applicationDefinition();

        initializeLogging();

        Application.Parameters params = getParameters();
        if (params != null) {
            args = params.getRaw();
        }

        // An exception is kept in initEx so start() can show its message and stack trace, because
        // init() runs off the FX thread and cannot open a dialog itself.
        try {
            initializeApplicationDatabases();
        }
        catch(Exception ex) {
            initEx = ex;
            properInitilization = false;
        }

        // The license is only checked when the subclass marked initialization as successful, which
        // means validLicense stays false otherwise.
        if (properInitilization) {
            // Validate the license
            validateLicense();
        }
    }

    protected void applicationDefinition() {
        // Method to set instance variables for specific Application Configuration
    }

    protected void initializeApplicationDatabases() throws Exception {
        // Method to update databaseObjects Map
    }

    @Override
    public void stop() throws Exception {
        // Called by JavaFX on exit, including after Platform.exit() from the error paths in
        // start().
        shutdownApplicationDatabases();
    }

    protected void shutdownApplicationDatabases() throws Exception {
        // Method to need overwriting
    }

    protected void validateLicense() throws Exception {
        if (!disableLicense) {
            // The stored record is re-stamped with this application's code, name and version and
            // written back before validation, so the database always holds a record for the
            // running application.
            license = ToolKitLicenseDatabase.getKey();

                if (license == null) {
                    license = new CatApplicationLicense();
                }

                // Make sure the License is for this application in particular
                license.setApplicationCode(APPLICATION_CODE);
                license.setApplicationName(APPLICATION_NAME);
                license.setVersion(APPLICATION_VERSION);
            ToolKitLicenseDatabase.setKey(license);

            String licenseUrl = ToolKitLicenseDatabase.getUrl();
            // A blank key skips server validation, which leaves licenseFirstRun true and
            // validLicense false, so postInitialize later opens the validator dialog.
            boolean keyBlank = license.getKey().isBlank();
            LOGGER.info("validateLicense: licenseUrl=[" + licenseUrl + "] keyBlank=" + keyBlank);

            if (!keyBlank) {
                licenseFirstRun = false;
                try {
                    CatApplicationLicenseProcessor processor = new CatApplicationLicenseProcessor(license);
                    LocalDate validDate = processor.validate(licenseUrl);
                    licenseMessage = processor.getMessage();

                    LOGGER.info("validateLicense: server returned validDate=" + validDate + " message=[" + licenseMessage + "]");

                    // The server date must be strictly after today: a date equal to today counts
                    // as expired and falls through to the cached expiry check.
                    if (validDate != null && validDate.isAfter(LocalDate.now())) {
                        // Server confirmed the license is still valid — update stored expiry if changed.
                        validLicense = true;
                        LOGGER.info("validateLicense: auto-validation SUCCESS, expire=" + validDate);
                        // The database is written only when the expiry date changed, which avoids
                        // a write on every launch.
                        if (license.getExpire() == null || !validDate.isEqual(license.getExpire())) {
                            license.setExpire(validDate);
                            ToolKitLicenseDatabase.setKey(license);
                        }
                    } else if (license.getExpire() != null && license.getExpire().isAfter(LocalDate.now())) {
                        // Server validation failed but local cached expiry is still in the future.
                        // Grant access based on the cached expiry without updating the DB.
                        validLicense = true;
                        LOGGER.log(Level.WARNING, "validateLicense: server validation failed; using cached expiry={0}", license.getExpire());
                    } else {
                        // Both the server check and the local cache indicate the license is expired.
                        LOGGER.log(Level.WARNING, "validateLicense: server validation failed and no valid cached expiry (cachedExpire={0})", license.getExpire());
                        // The server's date, which may be null, replaces the in-memory expiry but
                        // is not saved to the database.
                        license.setExpire(validDate);
                    }
                } catch (Exception ex) {
                    // Unexpected exception during validation — rely on the cached expiry if available.
                    if (license.getExpire() != null && license.getExpire().isAfter(LocalDate.now())) {
                        validLicense = true;
                        LOGGER.log(Level.WARNING, "validateLicense: exception during validation; falling back to cached expiry=" + license.getExpire(), ex);
                    } else {
                        LOGGER.log(Level.WARNING, "validateLicense: exception during validation and no valid cached expiry", ex);
                    }
                }
            }

            LOGGER.info("validateLicense: final result — validLicense=" + validLicense + " licenseFirstRun=" + licenseFirstRun);
        } else {
            // With licensing disabled, a one-month in-memory license is created and nothing is
            // read from or written to the database.
            licenseFirstRun = false;
            validLicense = true;
            license = new CatApplicationLicense();
            license.setApplicationCode(APPLICATION_CODE);
            license.setApplicationName(APPLICATION_NAME);
            license.setExpire(LocalDate.now().plusMonths(1));
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // In the error path the dialog is shown and the application exits before any FXML is
        // loaded.
        if (!properInitilization) {
            String message =  "The application could not be properly initialized";
            if (initEx != null) {
                message = initEx.getMessage();
                // Each stack frame is appended on its own line so the dialog shows where
                // initialization failed.
                for (StackTraceElement s: initEx.getStackTrace()) {
                    message += "\n" + s.toString();
                }
            }
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            alert.setTitle("Initialization Error");
            alert.setHeaderText("Application Already Running");
            alert.showAndWait();
            Platform.exit();
            return;
        }

        // Create the parameter map
        TreeMap<String, Object> parameters = new TreeMap<>();
        // Raw arguments are keyed by their position as a string, so a TreeMap orders them by text:
        // with eleven arguments, "10" sorts before "2".
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                parameters.put(Integer.toString(i), args.get(i));
            }
        }

        // Load the FXML Files
        ToolKitResourceBundle rb = new ToolKitResourceBundle(parameters);
        // A path without a leading slash resolves against the package of the runtime subclass,
        // because getClass() is used.
        URL resouceUrl = getClass().getResource(fxmlControllerDocument);
        FXMLLoader loader = new FXMLLoader(resouceUrl, rb);
        Parent root;
        try {
            root = loader.load();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "FXML load failure", ex);
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to load application UI:\n" + ex.getMessage(), ButtonType.OK);
            alert.setTitle("Startup Error");
            alert.setHeaderText("FXML Load Failure");
            alert.showAndWait();
            Platform.exit();
            return;
        }
        // The FXML's controller must extend ToolKitMainController, because every later step calls
        // it through that type.
        controller = loader.getController();
        controller.setStage(stage);
        controller.setLicense(license);
        controller.setLicenseFirstTime(licenseFirstRun);
        controller.setValidLicense(validLicense);
        controller.setProperInitialization(properInitilization);
        controller.setDatabaseObjects(databaseObjects);
        // This reads databaseObjects directly, so initializeApplicationDatabases must have filled
        // that map first.
        controller.setDebugFromSettings();

        // Call for Application Database Post Initialization
        // Call after stage is visible so error dialogs have a valid owner window
        stage.addEventFilter(WindowEvent.WINDOW_SHOWN, event -> {
            try {
                controller.postInitialize();
                controller.postInitializeApplicationDatabase();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Post-initialization failure", ex);
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error during post-initialization:\n" + ex.getMessage(), ButtonType.OK);
                alert.setTitle("Startup Error");
                alert.setHeaderText("Post-Initialization Failure");
                alert.showAndWait();
                Platform.exit();
            }
        });

        // Define what happens when the stage is closed, this does not call controller.exit()
        stage.setOnCloseRequest(event -> {
            // A false result consumes the event, so the window stays open and settings are not
            // saved.
            if (!controller.closeValidation()) {
                event.consume();
            } else {
                try {
                    controller.saveSettings();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Failed to save settings on close", ex);
                }
            }
        });

        // Define the scene and properties
        stage.setTitle(APPLICATION_NAME);
        if (disableClose) {
            // This replaces the handler set above, so every window close request is ignored and
            // neither closeValidation nor saveSettings runs from the close button.
            stage.setOnCloseRequest(e -> e.consume());
        }

        // Load the Icon for the Stage
        icon = getClass().getClassLoader().getResourceAsStream("CAT_Icon16.png");
        // Without the icon resource the stage keeps the default icon and the controller's icon
        // stays null.
        if (icon != null) {
            stage.getIcons().add(new Image(icon));
            controller.setIcon(icon);
        }

        // Clamp any explicitly-specified size to 90% of the primary screen's
        // visual bounds.
        double explicitWidth = dimension != null && dimension.isHeightWidth()
                ? dimension.getWidth() : -1;
        double explicitHeight = dimension != null && dimension.isHeightWidth()
                ? dimension.getHeight() : -1;
        double[] size = StageSizing.clampedSize(root, explicitWidth, explicitHeight, 0.9);
        Scene scene = new Scene(root, size[0], size[1]);
        stage.setScene(scene);
        // The stage is shown before it is maximized or positioned, and showing it triggers the
        // post-initialization filter.
        stage.show();

        // Set the Position of the Stage
        if (dimension != null && dimension.isMaximized()) {
            // Maximizing takes precedence, so saved X and Y values are ignored for a maximized
            // window.
            stage.setMaximized(true);
        }
        else if (dimension != null && dimension.isXY()) {
            stage.setX(dimension.getX());
            stage.setY(dimension.getY());
        }
    }
}
