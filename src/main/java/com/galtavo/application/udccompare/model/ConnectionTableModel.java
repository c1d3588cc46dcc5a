/*
 * Adapts one UdcConnectionSettings record into JavaFX string properties for a connection table
 * row. Every cell's text is computed once in the constructor, so later changes to the wrapped
 * settings do not show until a new row object is built. getConnection returns the wrapped settings
 * for actions on the selected row.
 */
package com.galtavo.application.udccompare.model;

import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionTableModel {

	/**
	 * Cells show time to the second; CachedDataSet labels show it only to the minute.
	 */
	private static final DateTimeFormatter FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final UdcConnectionSettings connection;
	private final StringProperty name;
	private final StringProperty environment;
	private final StringProperty connectionType;
	private final StringProperty server;
	private final StringProperty cacheBuildDate;

	public ConnectionTableModel(UdcConnectionSettings connection) {
		this.connection = connection;
		this.name = new SimpleStringProperty(connection.getName());
		this.environment = new SimpleStringProperty(connection.getEnvironment());
		// Connection type 1 also shows its database type
		this.connectionType = new SimpleStringProperty(
				connection.getConnectionType() == 1
						? connection.getConnectionTypeText() + " (" + connection.getDbTypeText() + ")"
						: connection.getConnectionTypeText());
		this.server = new SimpleStringProperty(connection.getServer());
		// A connection whose cache has never been built shows Never instead of an empty cell.
		this.cacheBuildDate = new SimpleStringProperty(
				connection.getLastCacheBuild() != null
						? connection.getLastCacheBuild().format(FORMAT)
						: "Never");
	}

	public UdcConnectionSettings getConnection() {
		return connection;
	}

	public StringProperty nameProperty() {
		return name;
	}

	public StringProperty environmentProperty() {
		return environment;
	}

	public StringProperty connectionTypeProperty() {
		return connectionType;
	}

	public StringProperty serverProperty() {
		return server;
	}

	public StringProperty cacheBuildDateProperty() {
		return cacheBuildDate;
	}
}
