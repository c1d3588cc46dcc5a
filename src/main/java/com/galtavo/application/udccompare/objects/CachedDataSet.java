/*
 * Describes one cached snapshot run: its source connection, start time, scope, description, a
 * status code and elapsed seconds. The id also names the two tables that hold the run's data.
 * Static helpers build these names so callers with only an id get the same names: for id 42 they
 * are udc42 and udctype42.
 */
package com.galtavo.application.udccompare.objects;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CachedDataSet {

	private static final DateTimeFormatter LABEL_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/**
	 * Status codes stored in status; CachedDataTableModel turns each into display text, and any
	 * other value shows as In Progress.
	 */
	public static final int IN_PROGRESS = 0;
	public static final int COMPLETE = 1;
	public static final int ERROR = 2;
	public static final int CANCELLED = 3;
	public static final int MISSING = 4;

	private long id;
	private String connectionName;
	private LocalDateTime started;
	private String systemCodeScope;
	private String description;
	private int status;
	private long durationSeconds;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public LocalDateTime getStarted() {
		return started;
	}

	public void setStarted(LocalDateTime started) {
		this.started = started;
	}

	public String getSystemCodeScope() {
		return systemCodeScope;
	}

	public void setSystemCodeScope(String systemCodeScope) {
		this.systemCodeScope = systemCodeScope;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String udcTableName() {
		return udcTableName(id);
	}

	public static String udcTableName(long cacheId) {
		return "udc" + cacheId;
	}

	public String udcTypesTableName() {
		return udcTypesTableName(id);
	}

	public static String udcTypesTableName(long cacheId) {
		return "udctype" + cacheId;
	}

	/**
	 * Joins the connection name, an em dash, the start time to the minute and a bracketed
	 * description. A null start leaves the time part empty. A null or blank description is dropped
	 * along with its brackets.
	 */
	public String label() {
		String when = started != null ? started.format(LABEL_FORMAT) : "";
		String desc = description == null || description.isBlank() ? "" : " (" + description + ")";
		return connectionName + " \u2014 " + when + desc;
	}

	/**
	 * Returning the label means anything that renders this object through toString, such as a
	 * default JavaFX list cell, shows the label.
	 */
	@Override
	public String toString() {
		return label();
	}
}
