package com.galtavo.application.udccompare.embeddeddb;

/**
 * The single row of the settings table: the last report file and the folders last used for
 * exports and comparisons.
 */
public class ApplicationSettings {

    /**
     * Each field holds one settings column (set_lastfile, set_lastexportfolder,
     * set_lastcomparefolder). A field left null was never saved, since selectSettings hands back a
     * blank object when there is no row.
     */
    private String lastFile;
    private String lastExportFolder;
    private String lastCompareFolder;

    /**
     * Gets last file.
     *
     * @return value of last file
     */
    public String getLastFile() {
        return lastFile;
    }

    /**
     * Sets last file.
     *
     * @param lastFile the last file
     */
    public void setLastFile(String lastFile) {
        // The value is stored as given; updateSettings writes a null as SQL NULL.
        this.lastFile = lastFile;
    }

    /**
     * Gets the last export folder.
     *
     * @return value of the last export folder
     */
    public String getLastExportFolder() {
        return lastExportFolder;
    }

    /**
     * Sets the last export folder.
     *
     * @param lastExportFolder the last export folder
     */
    public void setLastExportFolder(String lastExportFolder) {
        this.lastExportFolder = lastExportFolder;
    }

    /**
     * Gets the last compare folder.
     *
     * @return value of the last compare folder
     */
    public String getLastCompareFolder() {
        return lastCompareFolder;
    }

    /**
     * Sets the last compare folder.
     *
     * @param lastCompareFolder the last compare folder
     */
    public void setLastCompareFolder(String lastCompareFolder) {
        this.lastCompareFolder = lastCompareFolder;
    }
}
