/*
 * Reads value rows and type rows from two tables over a JDBC connection, optionally limited to a
 * list of system codes, and turns each row into an item with every text column trimmed. Each
 * public fetch opens its own connection through openConnection and builds one query with
 * buildSystemCodeFilter. It fills the placeholders with bindSystemCodes and closes the connection
 * in a finally block whether or not the query fails. The filter builder and the binder receive the
 * same list, so the placeholder count matches the bound parameters.
 */
package com.galtavo.application.udccompare.process;

import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.objects.UdcTypeItem;
import com.alvibex.utility.database.jdbc.JdbcConnectionManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class UdcDataProcessorJdbc {

	/**
	 * Returns one item per matching row, in the order the driver yields them. A null or empty list
	 * of codes reads the whole table.
	 */
	public List<UdcDataItem> fetchUdcValues(UdcConnectionSettings connection, List<String> systemCodes) throws Exception {
		List<UdcDataItem> items = new ArrayList<UdcDataItem>();

		JdbcConnectionManager jdbc = openConnection(connection);
		try {
			String sql = "SELECT DRSY, DRRT, DRKY, DRDL01, DRDL02, DRSPHD FROM " + connection.getSchema() + ".F0005"
					+ buildSystemCodeFilter("DRSY", systemCodes);
			try (PreparedStatement ps = jdbc.createPreparedStatement(sql)) {
				bindSystemCodes(ps, systemCodes);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						items.add(new UdcDataItem(
								trimmed(rs.getString("DRSY")),
								trimmed(rs.getString("DRRT")),
								trimmed(rs.getString("DRKY")),
								trimmed(rs.getString("DRDL01")),
								trimmed(rs.getString("DRDL02")),
								trimmed(rs.getString("DRSPHD"))));
					}
				}
			}
		} finally {
			// Runs even when preparing or executing throws, so each call leaves no connection
			// open. The statement and result set have already been closed by try-with-resources
			// before this point.
			jdbc.closeConnection();
		}

		return items;
	}

	public List<UdcTypeItem> fetchUdcTypes(UdcConnectionSettings connection, List<String> systemCodes) throws Exception {
		List<UdcTypeItem> items = new ArrayList<UdcTypeItem>();

		JdbcConnectionManager jdbc = openConnection(connection);
		try {
			String sql = "SELECT DTSY, DTRT, DTDL01, DTCDL, DTLN2, DTCNUM FROM " + connection.getSchema() + ".F0004"
					+ buildSystemCodeFilter("DTSY", systemCodes);
			try (PreparedStatement ps = jdbc.createPreparedStatement(sql)) {
				bindSystemCodes(ps, systemCodes);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						items.add(new UdcTypeItem(
								trimmed(rs.getString("DTSY")),
								trimmed(rs.getString("DTRT")),
								trimmed(rs.getString("DTDL01")),
								trimmed(rs.getString("DTCDL")),
								trimmed(rs.getString("DTLN2")),
								trimmed(rs.getString("DTCNUM"))));
					}
				}
			}
		} finally {
			jdbc.closeConnection();
		}

		return items;
	}

	private JdbcConnectionManager openConnection(UdcConnectionSettings connection) throws Exception {
		JdbcConnectionManager jdbc = new JdbcConnectionManager();
		jdbc.setServer(connection.getServer());
		jdbc.setSchema(connection.getSchema());
		jdbc.setCatalog(connection.getCatalog());
		jdbc.setPort(connection.getPort());
		jdbc.setType(connection.getDbType());
		jdbc.setUserid(connection.getJdeUser());
		jdbc.setPassword(connection.getJdePassword());
		jdbc.setProperties(connection.getProperties());
		jdbc.openConnection();
		return jdbc;
	}

	/**
	 * Makes one placeholder per code. For example, three codes give " WHERE DRSY IN (?, ?, ?)". A
	 * null or empty list gives an empty string, so the query has no WHERE clause at all.
	 */
	private String buildSystemCodeFilter(String column, List<String> systemCodes) {
		if (systemCodes == null || systemCodes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" WHERE " + column + " IN (");
		for (int i = 0; i < systemCodes.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("?");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Binds the codes to parameters 1 to n in list order, matching the placeholders. An empty list
	 * binds nothing, which agrees with the empty filter.
	 */
	private void bindSystemCodes(PreparedStatement ps, List<String> systemCodes) throws Exception {
		if (systemCodes == null) {
			return;
		}
		for (int i = 0; i < systemCodes.size(); i++) {
			ps.setString(i + 1, systemCodes.get(i));
		}
	}

	/**
	 * Null stays null, so a missing column value is passed on as null rather than as an empty
	 * string.
	 */
	private String trimmed(String value) {
		return value != null ? value.trim() : null;
	}
}
