package com.galtavo.application.toolkit.reporting;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A connection block written to the report header info panel: the connection block on
 * analysis reports, or the left/right blocks on comparison reports.
 *
 * <p>Minimal usage sets just the name plus whichever of environment, server, port, database
 * type, user and data timestamp are known - every field is optional and only
 * the set ones appear, one {@code Label | Value} pair per line, in the following order:
 * Connection (name), Connection Type, Environment, Server, Port, Catalog, Schema, Database Type,
 * User, Data Timestamp, then {@link #addProperty} entries in call order.
 */
public class ReportConnection {

	public static final DateTimeFormatter TIMESTAMP_FORMAT
		= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String name;
	private String connectionType;
	private String environment;
	private String server;
	private String port;
	private String catalog;
	private String schema;
	private String dbType;
	private String user;
	private String dataTimestamp;
	private final Map<String, String> properties = new LinkedHashMap<>();

	public ReportConnection(String name) {
		this.name = Objects.requireNonNull(name, "name");
	}

	public String getName() {
		return name;
	}

	public ReportConnection connectionType(String connectionType) {
		this.connectionType = connectionType;
		return this;
	}

	public ReportConnection environment(String environment) {
		this.environment = environment;
		return this;
	}

	public ReportConnection server(String server) {
		this.server = server;
		return this;
	}

	public ReportConnection port(int port) {
		// A zero or negative port counts as unset and is left out of the header rows.
		this.port = port > 0 ? Integer.toString(port) : null;
		return this;
	}

	public ReportConnection port(String port) {
		this.port = port;
		return this;
	}

	public ReportConnection catalog(String catalog) {
		this.catalog = catalog;
		return this;
	}

	public ReportConnection schema(String schema) {
		this.schema = schema;
		return this;
	}

	public ReportConnection dbType(String dbType) {
		this.dbType = dbType;
		return this;
	}

	public ReportConnection user(String user) {
		this.user = user;
		return this;
	}

	/** Written as {@code yyyy-MM-dd HH:mm:ss} (underlying data timestamp). */
	public ReportConnection dataTimestamp(LocalDateTime dataTimestamp) {
		// A null clears the timestamp; any other value is stored as preformatted text, for example
		// "2024-01-31 09:05:00".
		this.dataTimestamp = dataTimestamp == null ? null : dataTimestamp.format(TIMESTAMP_FORMAT);
		return this;
	}

	public ReportConnection dataTimestamp(String dataTimestamp) {
		this.dataTimestamp = dataTimestamp;
		return this;
	}

	/** A tool specific property - written after the standard rows ({@code Oracle Metadata Source = ALL_TAB_COLS}). */
	public ReportConnection addProperty(String label, Object value) {
		Objects.requireNonNull(label, "label");
		// A null value is skipped rather than written as empty; adding a label again replaces its
		// value but keeps its first position.
		if (value != null) {
			properties.put(label, value.toString());
		}
		return this;
	}

	/**
	 * The label to value rows of this block in output order (only the populated ones).
	 */
	public Map<String, String> getHeaderRows() {
		Map<String, String> rows = new LinkedHashMap<>();
		// The name is always written, even when blank, because it does not go through putIfSet.
		rows.put("Connection", name);
		putIfSet(rows, "Connection Type", connectionType);
		putIfSet(rows, "Environment", environment);
		putIfSet(rows, "Server", server);
		putIfSet(rows, "Port", port);
		putIfSet(rows, "Catalog", catalog);
		putIfSet(rows, "Schema", schema);
		putIfSet(rows, "Database Type", dbType);
		putIfSet(rows, "User", user);
		putIfSet(rows, "Data Timestamp", dataTimestamp);
		// Properties go in last, so a property labeled like a standard row, for example "Server",
		// overwrites that row's value in place.
		rows.putAll(properties);
		return Collections.unmodifiableMap(rows);
	}

	private static void putIfSet(Map<String, String> rows, String label, String value) {
		// Blank strings are treated like null, so "   " never produces a row.
		if (value != null && !value.isBlank()) {
			rows.put(label, value);
		}
	}
}
