/*
 * Sets up the tool's window and startup. applicationDefinition puts the name, code, version and
 * main FXML into inherited fields. initializeApplicationDatabases prepares the embedded Derby
 * database, loads saved defaults and builds a window dimension from them. start then fits that
 * saved geometry to the primary screen before handing over to the inherited start.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.settings.DefaultSettingsDatabase;
import com.galtavo.application.toolkit.ui.ToolKitApplication;
import com.galtavo.application.toolkit.ui.WindowDimension;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;

import java.util.Map;
import java.util.TreeMap;

public class UdcCompareApplication extends ToolKitApplication {

    public static final String TOOL_NAME    = "CAT UDC Compare";
    public static final String TOOL_VERSION = "2.0";

    @Override
    protected void applicationDefinition() {
        APPLICATION_NAME        = TOOL_NAME;
        APPLICATION_CODE        = "catXUdcCompare";
        APPLICATION_VERSION     = TOOL_VERSION;
        fxmlControllerDocument  = "/com/galtavo/application/udccompare/UdcCompareMainFXMLDocument.fxml";
        disableClose            = false;
    }

    @Override
    protected void initializeApplicationDatabases() throws Exception {
        DerbyDatabaseHelper.intializeEmbeddedDatabase();

        DefaultSettingsDatabase settingsDb = new DefaultSettingsDatabase();
        Map<String, String> defaults = settingsDb.getDefaults();

        // The defaults are made available to the rest of the application under the "defaults" key
        // of databaseObjects.
        databaseObjects = new TreeMap<>();
        databaseObjects.put("defaults", defaults);
        properInitilization = true;

        // Position and size are each restored only when both of their keys exist. A non-numeric
        // value makes parseDouble throw NumberFormatException out of this method.
        if (defaults.containsKey("X") && defaults.containsKey("Y")) {
            dimension = new WindowDimension();
            dimension.setX(Double.parseDouble(defaults.get("X")));
            dimension.setY(Double.parseDouble(defaults.get("Y")));
        }
        if (defaults.containsKey("WIDTH") && defaults.containsKey("HEIGHT")) {
            if (dimension == null) {
                dimension = new WindowDimension();
            }
            dimension.setWidth(Double.parseDouble(defaults.get("WIDTH")));
            dimension.setHeight(Double.parseDouble(defaults.get("HEIGHT")));
        }
    }

    @Override
    public void start(javafx.stage.Stage stage) throws Exception {
        // Keep the saved window size and position within the primary screen
        javafx.geometry.Rectangle2D bounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // Height is capped at 90% of the visible screen height, and width at the full visible
        // width.
        double maxHeight = bounds.getHeight() * 0.9;
        if (dimension != null) {
            if (dimension.isHeightWidth()) {
                dimension.setWidth(Math.min(dimension.getWidth(), bounds.getWidth()));
                dimension.setHeight(Math.min(dimension.getHeight(), maxHeight));
            }
            if (dimension.isXY()) {
                // Worked example with visual bounds from 0,0 to 1920x1040: a saved 2000x1000
                // window at x=1500, y=200 is cut to 1920x936. Then x becomes min(1500, 1920-1920)
                // = 0 and y becomes min(200, 1040-936) = 104, so the window stays fully on screen.
                double x = Math.max(dimension.getX(), bounds.getMinX());
                double y = Math.max(dimension.getY(), bounds.getMinY());
                if (dimension.isHeightWidth()) {
                    x = Math.min(x, bounds.getMaxX() - dimension.getWidth());
                    y = Math.min(y, bounds.getMaxY() - dimension.getHeight());
                }
                dimension.setX(x);
                dimension.setY(y);
            }
        } else {
            // With no saved geometry the window opens at 1000 by 750, reduced to fit smaller
            // screens.
            dimension = new WindowDimension();
            dimension.setWidth(Math.min(1000.0, bounds.getWidth()));
            dimension.setHeight(Math.min(750.0, maxHeight));
        }
        super.start(stage);
    }
}
