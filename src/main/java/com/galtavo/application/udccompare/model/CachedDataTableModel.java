/*
 * Wraps one CachedDataSet as a table row of JavaFX string properties, turning its start time,
 * scope, status code and duration into display text when the row is built. setStatusCode and
 * setDurationSeconds write the new value into the wrapped data set and then refresh the matching
 * property, so the object and the row stay in step. Progress text lives only in the row and is
 * never stored on the data set.
 */
package com.galtavo.application.udccompare.model;

import com.galtavo.application.udccompare.objects.CachedDataSet;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CachedDataTableModel {

	private static final DateTimeFormatter FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final long id;
	private final CachedDataSet dataSet;
	private final StringProperty connectionName;
	private final StringProperty started;
	private final StringProperty systemCodeScope;
	private final StringProperty description;
	private final StringProperty progress;
	private final StringProperty status;
	private final StringProperty duration;

	public CachedDataTableModel(CachedDataSet dataSet) {
		this.id = dataSet.getId();
		this.dataSet = dataSet;
		this.connectionName = new SimpleStringProperty(dataSet.getConnectionName());
		// A missing start time shows as an empty cell rather than failing in format.
		this.started = new SimpleStringProperty(
				dataSet.getStarted() != null ? dataSet.getStarted().format(FORMAT) : "");
		// A null scope is shown as All.
		this.systemCodeScope = new SimpleStringProperty(
				dataSet.getSystemCodeScope() != null ? dataSet.getSystemCodeScope() : "All");
		this.description = new SimpleStringProperty(
				dataSet.getDescription() != null ? dataSet.getDescription() : "");
		this.progress = new SimpleStringProperty("");
		this.status = new SimpleStringProperty(statusText(dataSet.getStatus()));
		this.duration = new SimpleStringProperty(formatDuration(dataSet.getDurationSeconds()));
	}

	/**
	 * Splits seconds into hours, minutes and seconds, each padded to at least two digits, so 3725
	 * gives 01:02:05. Hours never wrap, so 360000 gives 100:00:00. ReportHistoryTableModel reuses
	 * this method.
	 */
	public static String formatDuration(long seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Any code outside the four named constants, IN_PROGRESS included, reads as In Progress.
	 */
	private String statusText(int status) {
		switch (status) {
			case CachedDataSet.COMPLETE:
				return "Complete";
			case CachedDataSet.ERROR:
				return "Error";
			case CachedDataSet.CANCELLED:
				return "Cancelled";
			case CachedDataSet.MISSING:
				return "Missing Data";
			default:
				return "In Progress";
		}
	}

	public long getId() {
		return id;
	}

	public CachedDataSet getDataSet() {
		return dataSet;
	}

	public StringProperty connectionNameProperty() {
		return connectionName;
	}

	public StringProperty startedProperty() {
		return started;
	}

	public StringProperty systemCodeScopeProperty() {
		return systemCodeScope;
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public StringProperty progressProperty() {
		return progress;
	}

	/**
	 * A null message clears the cell instead of storing null.
	 */
	public void setProgress(String message) {
		progress.set(message != null ? message : "");
	}

	public StringProperty statusProperty() {
		return status;
	}

	/**
	 * The data set is updated before the property, so listeners on the property already see the
	 * new code stored in the object.
	 */
	public void setStatusCode(int statusCode) {
		dataSet.setStatus(statusCode);
		status.set(statusText(statusCode));
	}

	public StringProperty durationProperty() {
		return duration;
	}

	public void setDurationSeconds(long seconds) {
		dataSet.setDurationSeconds(seconds);
		duration.set(formatDuration(seconds));
	}
}
