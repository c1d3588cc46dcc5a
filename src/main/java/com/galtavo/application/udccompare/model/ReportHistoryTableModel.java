/*
 * Holds one ReportHistory entry as JavaFX string properties for a report history table. The
 * constructor formats the entry once and keeps only its id, not the history object. After that,
 * the setters change only what is displayed and never write back. Duration uses the same hh:mm:ss
 * formatting as cached data rows.
 */
package com.galtavo.application.udccompare.model;

import com.galtavo.application.udccompare.objects.ReportHistory;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ReportHistoryTableModel {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final long id;
	private final StringProperty taskType;
	private final StringProperty started;
	private final StringProperty outputFolder;
	private final StringProperty fileName;
	private final StringProperty connections;
	private final StringProperty progress;
	private final StringProperty status;
	private final StringProperty duration;

	public ReportHistoryTableModel(ReportHistory history) {
		this.id = history.getId();
		this.taskType = new SimpleStringProperty(history.getTaskType());
		// A null start time becomes an empty cell.
		this.started = new SimpleStringProperty(
				history.getStarted() != null ? history.getStarted().format(FORMAT) : "");
		this.outputFolder = new SimpleStringProperty(history.getOutputFolder());
		this.fileName = new SimpleStringProperty(
				history.getFileName() != null ? history.getFileName() : "");
		this.connections = new SimpleStringProperty(
				history.getConnections() != null ? history.getConnections() : "");
		this.progress = new SimpleStringProperty("");
		this.status = new SimpleStringProperty(statusText(history.getStatus()));
		this.duration = new SimpleStringProperty(CachedDataTableModel.formatDuration(history.getDurationSeconds()));
	}

	/**
	 * Uses the literal codes 1 to 3 with the same meanings as CachedDataSet's COMPLETE, ERROR and
	 * CANCELLED. There is no Missing Data case here, so a 4 reads as In Progress, as do 0 and any
	 * other value.
	 */
	private String statusText(int status) {
		switch (status) {
			case 1:
				return "Complete";
			case 2:
				return "Error";
			case 3:
				return "Cancelled";
			default:
				return "In Progress";
		}
	}

	public long getId() {
		return id;
	}

	public StringProperty taskTypeProperty() {
		return taskType;
	}

	public StringProperty startedProperty() {
		return started;
	}

	public StringProperty outputFolderProperty() {
		return outputFolder;
	}

	public StringProperty fileNameProperty() {
		return fileName;
	}

	public StringProperty connectionsProperty() {
		return connections;
	}

	/**
	 * A null text clears the cell.
	 */
	public void setConnections(String text) {
		connections.set(text != null ? text : "");
	}

	public StringProperty progressProperty() {
		return progress;
	}

	public void setProgress(String message) {
		progress.set(message != null ? message : "");
	}

	public StringProperty statusProperty() {
		return status;
	}

	/**
	 * Takes finished text rather than a code, so it bypasses statusText and shows whatever string
	 * it is given.
	 */
	public void setStatus(String statusText) {
		status.set(statusText);
	}

	public StringProperty durationProperty() {
		return duration;
	}

	/**
	 * Only the displayed text changes; the number of seconds is not kept.
	 */
	public void setDurationSeconds(long seconds) {
		duration.set(CachedDataTableModel.formatDuration(seconds));
	}
}
