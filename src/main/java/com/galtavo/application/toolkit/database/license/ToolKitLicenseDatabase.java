package com.galtavo.application.toolkit.database.license;

import com.galtavo.application.license.CatApplicationLicense;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps a single license row in the embedded "settings" database; every read and write targets the
 * row whose lic_id is 1.
 */
public class ToolKitLicenseDatabase {
	// constants
	private static final String PROTOCOL = "jdbc:derby:";
	private static final String DB_NAME = "settings";
	
	private static final String TABLE_LICENSE = "license";
	private static final String TC_LICENSE_ID = "lic_id";
	private static final String TC_LICENSE_CODE = "lic_appcode";
	private static final String TC_LICENSE_NAME = "lic_appname";
	private static final String TC_LICENSE_VERSION = "lic_version";
	private static final String TC_LICENSE_KEY = "lic_key";
	private static final String TC_LICENSE_EXPIRE = "lic_expire";
	private static final String TC_LICENSE_URL = "lic_url";
	/**
	 * Column order here must match TC_LICENSE_TYPES and the positional parameters in insertKey and
	 * updateKey, since all three are built by index.
	 */
	private static final String TC_LICENSE_COLUMNS[] = 
		{ 	TC_LICENSE_ID, 
			TC_LICENSE_CODE, 
			TC_LICENSE_NAME, 
			TC_LICENSE_VERSION, 
			TC_LICENSE_KEY, 
			TC_LICENSE_EXPIRE,
			TC_LICENSE_URL, };
	private static final String TC_LICENSE_TYPES[] = 
		{"int", 			
			"varchar(50)", 
			"varchar(100)", 
			"varchar(10)", 
			"varchar(256)", 
			"date",
			"varchar(500)" };
	
	/**
	 * Opens the embedded database.
	 * 
	 * @return
	 * @throws Exception
	 */
	private static Connection openSettingsDatabase() throws Exception {
		Connection conn = null;
		
		// create=true makes the first call create the database directory, so opening never fails
		// only because the database is absent.
		conn = DriverManager.getConnection( "jdbc:derby:" + DB_NAME + ";create=true" );

		return conn;
	}
	
	/**
	 * Closes the settings database
	 * 
	 * @param conn
	 */
	private static void closeSettingsDatabase(Connection conn) {
		try {
			if (conn != null)
				conn.close();
			
		} catch (SQLException sqle) {
			System.out.println(sqle.getMessage()); // formatted error message.
		}
	}
	
	/**
	 * Retrieves the license key from the embedded database.
	 * 
	 * @return 	CatApplicationLicense object
	 * @throws Exception
	 */
	public static CatApplicationLicense getKey() throws Exception {
		CatApplicationLicense license = null;
		Connection connection = null;
		
		try {
			connection = openSettingsDatabase();
			license = ToolKitLicenseDatabase.getKey(connection);
			
		} finally {
			closeSettingsDatabase(connection);
		}
		
		return license;
	}
	
	/**
	 * Retrieves the license key from the embedded database.
	 * 
	 * @param connection
	 * @return 	CatApplicationLicense object
	 * @throws Exception
	 */
	private static CatApplicationLicense getKey(Connection connection) throws Exception {
		CatApplicationLicense license = null;
		Statement s = null;
		ResultSet rs = null;
		
		try {
			s = connection.createStatement();
			// Only the first row is read; with a single-row table that is the row with lic_id 1.
			rs = s.executeQuery("SELECT * FROM license");
			
			if ((rs != null) &&(rs.next())) {
				license = new CatApplicationLicense();
				license.setApplicationCode(rs.getString(TC_LICENSE_CODE));
				license.setApplicationName(rs.getString(TC_LICENSE_NAME));
				
				Date exDate = rs.getDate(TC_LICENSE_EXPIRE);
				if (exDate != null)
					license.setExpire(exDate.toLocalDate());
				license.setKey(rs.getString(TC_LICENSE_KEY));
				license.setVersion(rs.getString(TC_LICENSE_VERSION));
			}
			
		} catch (SQLException se) {
			// possibly the table is missing or has a different layout
			
			// try recreating the table
			dropLicenseTable(s);
			// A failed query drops and recreates the table, losing any stored key and URL; the
			// license returned is then null.
			createLicenseTable(s);
			
			// now set the key if there was one read
			if (license != null)
				setKey(connection, license);
			
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {};
			
			try {
				if (s != null)
					s.close();
			
			} catch (SQLException ex) {};
		}
		
		// Returns null when the table is empty or had to be recreated.
		return license;
	}
	
	/**
	 * Sets the embedded database license details
	 * 
	 * @param license
	 * @throws Exception
	 */
	public static void setKey(CatApplicationLicense license) throws Exception {
		Connection connection = null;
		
		try {
			connection = openSettingsDatabase();
			
			setKey(connection, license);
			
		} finally {
			closeSettingsDatabase(connection);
		}
	}
	
	/**
	 * Sets the embedded database license details for the connection
	 * 
	 * @param connection
	 * @param license
	 * @throws Exception
	 */
	private static void setKey(Connection connection, CatApplicationLicense license) throws Exception {
		Statement s = null;
		ResultSet rs = null;
		
		try {
			s = connection.createStatement();
			
			// check if there is an entry in the table
			CatApplicationLicense fetchKey = getKey(connection);
			
			// Reading first decides between UPDATE and INSERT, because insertKey always uses id 1
			// and a second insert would break the primary key.
			if (fetchKey != null)
				updateKey(connection, license);
			else
				insertKey(connection, license);
			
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {};
			
			try {
				if (s != null)
					s.close();
			
			} catch (SQLException ex) {};
		}
	}
	
	/**
	 * Retrieves the Web Service URL
	 * 
	 * @return 
	 * @throws Exception
	 */
	public static String getUrl() throws Exception {
		String url = null;
		Connection connection = null;
		
		try {
			connection = openSettingsDatabase();
			
			url = getUrl(connection);
			
		} finally {
			closeSettingsDatabase(connection);
		}
		
		return url;
	}
	
	/**
	 * Retrieves the Web Service URL
	 * 
	 * @return 
	 * @throws Exception
	 */
	private static String getUrl(Connection connection) throws Exception {
		String url = null;
		Statement s = null;
		ResultSet rs = null;
		
		try {
			s = connection.createStatement();
			rs = s.executeQuery("SELECT * FROM license");
			
			if ((rs != null) &&(rs.next())) {
				// The URL is not carried in CatApplicationLicense; it is only read and written
				// through these URL methods.
				url = rs.getString(TC_LICENSE_URL);
			}
			
		} catch (SQLException se) {
			// possibly the table is missing or has a different layout
			
			// try recreating the table
			dropLicenseTable(s);
			// After recreation the table is empty, so null is returned.
			createLicenseTable(s);

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {};
			
			try {
				if (s != null)
					s.close();
			
			} catch (SQLException ex) {};
		}
		
		return url;
	}
	
	/**
	 * Update the licensing Web Service URL
	 * 
	 * @param newUrl	New Web Service URL
	 * @throws Exception
	 */
	public static void updateLicenseUrl(String newUrl) throws Exception {
		Connection connection = null;
		PreparedStatement psUpdate = null;
		// The connection is opened outside the try, so it is closed only on the normal path; an
		// exception from getUrl or the update skips closeSettingsDatabase.
		connection = ToolKitLicenseDatabase.openSettingsDatabase();
		String psString = "update " + TABLE_LICENSE + " set " + TC_LICENSE_URL + " = ?";
		// Updates only row 1.
		psString += " where " + TC_LICENSE_ID + " = 1";
		try {
			
			String url = getUrl(connection);
			
			// getUrl returns null when no row exists; a blank license row is stored first, so the
			// URL can be set before the first start.
			if (url == null)
				insertKey(connection, new CatApplicationLicense());
			if (!newUrl.equals(url)) {
				psUpdate = connection.prepareStatement(psString);
				psUpdate.clearParameters();
				psUpdate.setString(1, newUrl);
				psUpdate.execute();
			}
			
		} finally {
			try {
				if (psUpdate != null)
					psUpdate.close();
			} catch(SQLException ex) {};
		}
		
		closeSettingsDatabase(connection);
	}
	
	/**
	 * Update the current key
	 * 
	 * @param connection
	 * @param license
	 * @throws Exception
	 */
	private static void updateKey(Connection connection, CatApplicationLicense license) throws Exception {
		String psString = "update " + TABLE_LICENSE + " set ";

		// Stops one short of the end, so lic_url is left out and its stored value survives a key
		// update; for 7 columns this sets positions 1 to 5.
		for (int i = 1; i < TC_LICENSE_COLUMNS.length - 1; i++) {
			if (i > 1)
				psString += ", ";
			
			psString += TC_LICENSE_COLUMNS[i] + " = ?";
		}

		// Matches the fixed id that insertKey writes.
		psString += " where " + TC_LICENSE_COLUMNS[0] + " = 1";
		
		PreparedStatement psUpdate = null;
		try {
			psUpdate = connection.prepareStatement(psString);

			int i = 1;
			psUpdate.clearParameters();
			psUpdate.setString(i++, license.getApplicationCode());
			psUpdate.setString(i++, license.getApplicationName());
			psUpdate.setString(i++, license.getVersion());
			psUpdate.setString(i++, license.getKey());
			psUpdate.setDate(i++, license.getExpire() != null ? Date.valueOf(license.getExpire()) : null);
			
			psUpdate.execute();
			
		} finally {
			try {
				if (psUpdate != null)
					psUpdate.close();
			} catch(SQLException ex) {};
		}
	}
	
	/**
	 * Insert a new license key
	 * 
	 * @param connection
	 * @param license
	 * @throws Exception
	 */
	private static void insertKey(Connection connection, CatApplicationLicense license) throws Exception {
		String psString = "insert into " + TABLE_LICENSE + " values(";

		for (int i = 0; i < TC_LICENSE_COLUMNS.length; i++) {
			if (i > 0)
				psString += ", ";
			
			psString += " ?";
		}

		psString += ")";
		
		PreparedStatement psUpdate = null;
		try {
			psUpdate = connection.prepareStatement(psString);

			int i = 1;
			psUpdate.clearParameters();
			// Always id 1, the single row that updates and the URL change address.
			psUpdate.setInt(i++, 1);
			psUpdate.setString(i++, license.getApplicationCode());
			psUpdate.setString(i++, license.getApplicationName());
			psUpdate.setString(i++, license.getVersion());
			psUpdate.setString(i++, license.getKey());
			psUpdate.setDate(i++, license.getExpire() != null ? Date.valueOf(license.getExpire()) : null);
			// A new row starts with an empty URL until updateLicenseUrl sets it.
			psUpdate.setString(i++, "");
			
			psUpdate.execute();
			
		} finally {
			try {
				if (psUpdate != null)
					psUpdate.close();
			} catch(SQLException ex) {};
		}
	}
	
	/**
	 * Creates the license table
	 * 
	 * @param s
	 * @throws SQLException
	 */
	private static void createLicenseTable(Statement s) throws SQLException {
		String sql = "create table " + TABLE_LICENSE + " (";
		
		for (int i = 0; i < TC_LICENSE_COLUMNS.length; i++)
			sql += TC_LICENSE_COLUMNS[i] + " " + TC_LICENSE_TYPES[i] + ", ";
			
		// Each column clause ends with ", ", so appending the primary key clause completes the
		// list without leaving a trailing comma.
		sql += " primary key(" + TC_LICENSE_COLUMNS[0] + "))";
		
		s.execute(sql);
	}
	
	/**
	 * Drops the license table if it exists
	 * 
	 * @param statement
	 * @throws SQLException
	 */
	private static void dropLicenseTable(Statement statement) throws SQLException {
		try {
			statement.execute("drop table " + TABLE_LICENSE);

		} catch (SQLException ex) {
			// ignored - table did not exist
		}
	}
}
