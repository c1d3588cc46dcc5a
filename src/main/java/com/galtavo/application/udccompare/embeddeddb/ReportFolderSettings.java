package com.galtavo.application.udccompare.embeddeddb;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the last folders used for report exports and comparisons.
 */
public final class ReportFolderSettings {

    /**
     * Failures are logged, never thrown, so a settings problem cannot block a save dialog.
     */
    private static final Logger LOGGER = Logger.getLogger(ReportFolderSettings.class.getName());

    private ReportFolderSettings() {
        // Utility class.
    }

    /**
     * Resolves the initial folder for a report save dialog.
     *
     * <p>Uses the folder last used for the same report type. If that folder is missing or invalid,
     * falls back to the folder last used for the other report type (Export vs Compare). Returns
     * {@code null} when nothing can be resolved.</p>
     *
     * @param reportType report type label
     * @return folder to start the save dialog in, or null
     */
    public static File resolveInitialFolder(String reportType) {
        try {
            ApplicationSettings settings = DerbyDatabaseHelper.selectSettings();
            // Only the exact label "UDC Compare" picks the compare folder; any other value,
            // including null, is treated as Export.
            boolean compare = "UDC Compare".equals(reportType);
            File own = existingDirectory(compare ? settings.getLastCompareFolder() : settings.getLastExportFolder());
            if (own != null) {
                return own;
            }
            // May still be null when neither stored folder exists as a directory.
            return existingDirectory(compare ? settings.getLastExportFolder() : settings.getLastCompareFolder());
        } catch (Exception ex) {
            // Any exception, including a runtime one from loading settings, falls back to no
            // initial folder.
            LOGGER.log(Level.WARNING, "Could not load last report folder: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Persists the parent folder of the selected file after a save operation.
     *
     * @param reportType report type label
     * @param chosenFile file selected in the save dialog
     */
    public static void saveFolder(String reportType, File chosenFile) {
        // A bare file name with no parent directory is not stored, so the earlier folder remains.
        if (chosenFile == null || chosenFile.getParent() == null) {
            return;
        }

        try {
            // The settings are read, changed and written back as a whole, so the other report
            // type's folder is kept.
            ApplicationSettings settings = DerbyDatabaseHelper.selectSettings();

            if ("UDC Compare".equals(reportType)) {
                settings.setLastCompareFolder(chosenFile.getParent());
            } else {
                settings.setLastExportFolder(chosenFile.getParent());
            }

            DerbyDatabaseHelper.updateSettings(settings);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not save last report folder: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the folder when {@code path} points to an existing directory.
     *
     * @param path stored folder path
     * @return existing directory, or null
     */
    private static File existingDirectory(String path) {
        // A blank stored path counts as unset rather than as the current directory.
        if (path == null || path.isBlank()) {
            return null;
        }
        File dir = new File(path);
        // A path that now points to a file or to nothing gives null, which lets the caller fall
        // back to the other folder.
        return dir.isDirectory() ? dir : null;
    }
}
