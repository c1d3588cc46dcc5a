/*
 * Plain mutable holder of one report run: every field is set and read back through its own
 * accessor, with no checks, no defaults beyond Java's zero and null, and no value derived from
 * another.
 */
package com.galtavo.application.udccompare.objects;

import java.time.LocalDateTime;

/**
 * One report run (a compare or an export), a row of the report_history table.
 */
public class ReportHistory {

	private long id;
	/**
	 * Free text rather than a fixed set, so any value set is kept as given.
	 */
	private String taskType;
	private LocalDateTime started;
	private String outputFolder;
	private String fileName;
	/**
	 * One string for all connections of the run; this class neither splits nor joins it.
	 */
	private String connections;
	/**
	 * 0 in progress, 1 complete, 2 error, 3 cancelled, as for a cache run.
	 */
	private int status;
	/**
	 * Whole seconds; reads 0 until set.
	 */
	private long durationSeconds;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public LocalDateTime getStarted() {
		return started;
	}

	public void setStarted(LocalDateTime started) {
		this.started = started;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getConnections() {
		return connections;
	}

	public void setConnections(String connections) {
		this.connections = connections;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
	}
}
