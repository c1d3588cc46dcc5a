package com.galtavo.application.udccompare.embeddeddb;

import java.time.LocalDateTime;

/**
 * Holds the settings of the most recent comparison so they can be restored; it has no behaviour
 * beyond its getters and setters.
 */
public class LastRun {

    private String leftConnection;
    /**
     * The meaning of the mode integers is set by whoever stores and reads them; this class does no
     * range checks.
     */
    private int leftMode;
    private String rightConnection;
    private int rightMode;
    /**
     * This is kept as a single string, unlike the List<String> scope the query helpers take, so a
     * caller has to split it before querying.
     */
    private String systemCodeScope;
    /**
     * Defaults to false until it is set.
     */
    private boolean diffOnly;
    private String lastFile;
    /**
     * Defaults to null until it is set, so callers must allow for a run that has never been
     * recorded.
     */
    private LocalDateTime lastRun;

    /**
     * Gets left connection.
     *
     * @return value of left connection
     */
    public String getLeftConnection() {
        return leftConnection;
    }

    /**
     * Sets left connection.
     *
     * @param leftConnection the left connection
     */
    public void setLeftConnection(String leftConnection) {
        this.leftConnection = leftConnection;
    }

    /**
     * Gets left mode.
     *
     * @return value of left mode
     */
    public int getLeftMode() {
        return leftMode;
    }

    /**
     * Sets left mode.
     *
     * @param leftMode the left mode
     */
    public void setLeftMode(int leftMode) {
        this.leftMode = leftMode;
    }

    /**
     * Gets right connection.
     *
     * @return value of right connection
     */
    public String getRightConnection() {
        return rightConnection;
    }

    /**
     * Sets right connection.
     *
     * @param rightConnection the right connection
     */
    public void setRightConnection(String rightConnection) {
        this.rightConnection = rightConnection;
    }

    /**
     * Gets right mode.
     *
     * @return value of right mode
     */
    public int getRightMode() {
        return rightMode;
    }

    /**
     * Sets right mode.
     *
     * @param rightMode the right mode
     */
    public void setRightMode(int rightMode) {
        this.rightMode = rightMode;
    }

    /**
     * Gets the System Codes scope.
     *
     * @return value of the system code scope
     */
    public String getSystemCodeScope() {
        return systemCodeScope;
    }

    /**
     * Sets the System Codes scope.
     *
     * @param systemCodeScope the system code scope
     */
    public void setSystemCodeScope(String systemCodeScope) {
        this.systemCodeScope = systemCodeScope;
    }

    /**
     * Gets diff only.
     *
     * @return value of diff only
     */
    public boolean isDiffOnly() {
        return diffOnly;
    }

    /**
     * Sets diff only.
     *
     * @param diffOnly the diff only
     */
    public void setDiffOnly(boolean diffOnly) {
        this.diffOnly = diffOnly;
    }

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
        this.lastFile = lastFile;
    }

    /**
     * Gets last run.
     *
     * @return value of last run
     */
    public LocalDateTime getLastRun() {
        return lastRun;
    }

    /**
     * Sets last run.
     *
     * @param lastRun the last run
     */
    public void setLastRun(LocalDateTime lastRun) {
        this.lastRun = lastRun;
    }
}
