package com.galtavo.application.toolkit.embeddeddb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared Derby helpers; the static block makes sure the driver is registered before any caller
 * opens a connection.
 */
public abstract class EmbeddedDbHelper {	
	// constants
	private static final String PROTOCOL = "jdbc:derby:";

	private static final String DERBY_DRIVER_CLASS = "org.apache.derby.iapi.jdbc.AutoloadedDriver";

	private static final java.util.logging.Logger LOGGER = 
			java.util.logging.Logger.getLogger(EmbeddedDbHelper.class.getName());
	
	static {
		loadDerbyDriver();
	}

	/**
	 * Ensures the embedded Derby JDBC driver is registered with
	 * {@link java.sql.DriverManager} before any connection is opened.
	 *
	 * Loading the {@link #DERBY_DRIVER_CLASS} class explicitly makes its static
	 * initializer run and register the driver; a missing driver is logged
	 * rather than thrown.
	 */
	public static void loadDerbyDriver() {
		try {
			Class.forName(DERBY_DRIVER_CLASS);
		} catch (ClassNotFoundException ex) {
			LOGGER.log(Level.SEVERE,
					"Derby JDBC driver not found on classpath: " + DERBY_DRIVER_CLASS, ex);
		}
	}

	/**
	 * Opens the embedded database
	 * @param name database name
	 * @return Connection to the database or {@code null} if the connection could not be established.
	 */
	public static Connection openEmbeddedDatabase(String name) {
		LOGGER.fine("openEmbeddedDatabase: " + name);
		Connection conn = null;
		
		try {
			// create=true creates the database on first use; a failure returns null instead of
			// throwing, so callers must check for it.
			conn = DriverManager.getConnection(PROTOCOL +  name + ";create=true");

		} catch (SQLException sqle) {
			LOGGER.log(Level.SEVERE, "openEmbeddedDatabase failed: " + name, sqle);
		}
		
		return conn;
	}
	
	/**
	 * Closes the embedded database
	 */
	public static void closeEmbeddedDatabase(Connection conn) {
		if (conn == null)
			return;
		
		try {
			conn.close();

		} catch (SQLException sqle) {
			LOGGER.log(Level.SEVERE, "closeEmbeddedDatabase failed", sqle);
		}
	}
	
	/**
	 * Drops a table from the database
	 * @param statement
	 * @param table
	 */
	public static void dropTable(Statement statement, String table) {
		try {
			statement.execute("drop table " + table);

		} catch (SQLException ex) {
			// ignored - table did not exist
		}
	}
	
	/**
	 * Method to generate the create table sql
	 * 
	 * @param table
	 * @param columns
	 * @param primaryKeyColumns
	 * @throws SQLException
	 */
	public static void createTable(Statement statement, String table, String[][] columns, int[] primaryKeyColumns) throws SQLException {
		// Each column is {name, type}; primaryKeyColumns holds indexes into columns, not column
		// names.
		String sql = "create table " + table + "(";
		
		for (String[] column : columns)
			sql += column[0] + " " + column[1] + ", ";
		
		String pk = "";
		if (primaryKeyColumns != null && primaryKeyColumns.length > 0) {
			pk = "PRIMARY KEY (";
			for (int position : primaryKeyColumns) {
				// longer than "PRIMARY KEY (" means a column was already added
				if (pk.length() > 13)
					pk += ", ";
				pk += columns[position][0];
			}
			pk += ")";
		}
		
		// Without key columns the trailing ", " is removed before ")".
		if (pk.isEmpty() && sql.endsWith(", "))
			sql = sql.substring(0, sql.length() - 2);
		sql += pk + ")";

		LOGGER.fine("createTable: " + sql);
		statement.execute(sql);
	}
	
	/**
	 * Closes a Statement interface
	 * 
	 * @param statement
	 */
	public static void closeStatement(Statement statement) {
		try {
			if (statement != null)
				statement.close();

		} catch (SQLException ex) {};
	}
	
	/**
	 * Closes a Connection interface
	 * 
	 * @param connection
	 */
	public static void closeConnection(Connection connection) {
		try {
			if (connection != null)
				connection.close();

		} catch (SQLException ex) {};
	}
	
	/**
	 * Closes a ResultSet
	 * @param resultSet
	 */
	public static void closeResultSet(ResultSet resultSet) {
		try {
			if (resultSet != null)
				resultSet.close();

		} catch (SQLException ex) {};
	}
	
	/**
	 * Returns a int representation of boolean value,
	 * 0 = false, 1 = true.
	 * 
	 * @param value
	 * @return
	 */
	protected static int getInt(boolean value) {
		return value ? 1 : 0;
	}
	
	/**
	 * Returns a boolean value stored as a int,
	 * 0 == false
	 * 1 == true
	 * 
	 * @param value
	 * @return
	 */
	protected static boolean getBoolean(int value) {
		// Any value other than 1, including 2 or -1, reads as false.
		return (value == 1);
	}
	
	/**
	 * Reloads a table after the database table has been recreated.
	 * 
	 * @param table
	 * @param data
	 * @param columns
	 */
	protected static void upgradeTable(Connection conn, String table, ArrayList<Object[]> data, String[][] columns) throws SQLException {
		LOGGER.fine("upgradeTable: table=[" + table + "] rows=[" + data.size() + "]");
		
		PreparedStatement psInsert = null;
		
		String psString = "insert into " + table + " values (";
		for (int i = 0; i < columns.length; i++) {				
			if (i > 0)
				psString += ", ";
			
			psString += "?";
		}
		psString += ")";
		
		psInsert = conn.prepareStatement(psString);
		
		try {
			for (Object[] row : data) {
				psInsert.clearParameters();
				
				for (int j = 0; j < columns.length; j++) {
					// Rows shorter than the column list are padded with nulls, so columns added
					// since the data was saved load as null; extra row values are ignored.
					if (j < row.length)
						psInsert.setObject(j + 1, row[j]);
					
					else
						psInsert.setObject(j + 1, null);
				}
				
				psInsert.execute();
			}
			
		} finally {
			EmbeddedDbHelper.closeStatement(psInsert);
		}
	}
	
	/**
	 * Look for changes to the database and if required alter the table
	 * to complete the changes
	 * 
	 * @param statement
	 * @param tableName
	 * @param origColumns
	 * @param newColumns
	 * @throws SQLException
	 */
	protected static void alterTable(Statement statement, String tableName, String[] origColumns, String[][] newColumns) throws SQLException {
		// create arraylists for the check
		ArrayList<String> orig = new ArrayList<String>();
		for (int col = 0; col < origColumns.length; col++)
			orig.add(origColumns[col].toLowerCase());
		
		ArrayList<String> newCols = new ArrayList<String>();
		ArrayList<String> newTypes = new ArrayList<String>();
		for (int col = 0; col < newColumns.length; col++) {
			newCols.add(newColumns[col][0].toLowerCase());
			newTypes.add(newColumns[col][1].toLowerCase());
		}
		
		// generate sql
		List<String> alters = generateAlterScript(tableName, orig, newCols, newTypes);
		
		// execute alters
		for (String alter : alters) {
			LOGGER.fine("alterTable: " + alter);
			statement.execute(alter);
		}
	}
	
	/**
	 * Generate the alter sql syntax based on the old/new tables and columns
	 * 
	 * @param oldColumns
	 * @param newColumns
	 * @param newTypes
	 * @return
	 */
	private static List<String> generateAlterScript(String tableName, List<String> oldColumns, List<String> newColumns, List<String> newTypes) {
		ArrayList<String> alters = new ArrayList<String>();
		
		for (int i = 0; i < newColumns.size(); i++) {
			// Only missing columns are added; type changes and removed columns produce no ALTER
			// statements.
			if (!oldColumns.contains(newColumns.get(i)))
				alters.add(String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, newColumns.get(i), newTypes.get(i)));
		}
		
		return alters;
	}
	
	public static boolean databaseHasIdentityColumns(Connection conn) throws SQLException {
		// Check for the existence of any identity columns in the database
		String sql = "SELECT COUNT(*) FROM SYS.SYSCOLUMNS WHERE AUTOINCREMENTSTART IS NOT NULL";
		
		try (Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql)) {
			// Counts columns that have an autoincrement start; an empty result set also yields
			// false.
			boolean result = rs.next() && rs.getInt(1) > 0;
			LOGGER.fine("databaseHasIdentityColumns: result=[" + result + "]");
			return result;
		}
	}
	
	/**
	 * Shuts down the embedded database for the given name if it was previously
	 * booted, releasing any file locks held by the JVM.
	 *
	 * <p>Derby throws SQLState {@code 08006} when the database shuts down
	 * cleanly, which is the expected, successful outcome and is not logged.  Other
	 * SQL errors indicate a genuine problem and are logged at WARNING level.
	 *
	 * @param dbName The Derby database name (as used in the JDBC connection URL)
	 */
	public static void shutdownEmbeddedDatabase(String dbName) {
		try {
			// A successful Derby shutdown is reported as an SQLException with state 08006, so the
			// catch is the normal path.
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (SQLException e) {
			// SQLState 08006 = database shutdown successful - not an error
			if (!"08006".equals(e.getSQLState()))
				LOGGER.log(Level.WARNING, "Unexpected error during Derby shutdown of " + dbName, e);
		}
	}
	
	/**
	 * Shuts down and deletes the embedded Derby database directory for the given name,
	 * making the schema available for recreation.
	 *
	 * <p>The Derby filesystem root ({@code derby.system.home} system property, falling
	 * back to the JVM working directory) is used to resolve a relative {@code dbName}.
	 * The directory tree is only deleted if it exists.
	 *
	 * @param dbName The Derby database name (as used in the JDBC connection URL)
	 */
	public static void resetDatabase(String dbName) {
		// Derby must be shut down before its files can be deleted
		try {
			// Derby must release its file locks before the files can be deleted; any error here is
			// ignored, including failures other than a clean shutdown.
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a shutdown through an exception - ignored
		}
		// resolve location under derby.system.home
		String home = System.getProperty("derby.system.home");
		File dbDir = (home != null) ? new File(home, dbName) : new File(dbName);
		// A relative path, including a relative derby.system.home, is resolved against user.dir.
		if (!dbDir.isAbsolute())
			dbDir = new File(System.getProperty("user.dir", "."), dbDir.getPath());
		LOGGER.warning("resetDatabase: deleting database=[" + dbName + "] dir=[" + dbDir.getAbsolutePath() + "]");
		// Deletion results are not checked, so a locked file can leave the directory partly
		// removed without any error.
		deleteDirectoryRecursively(dbDir);
	}
	
	/**
	 * Makes sure the table exists with the right schema, creating or upgrading
	 * it as needed.
	 *
	 * <p>Column names are compared case-insensitively: the Derby system catalog
	 * returns unquoted identifiers in upper case, so both sides are lower-cased
	 * before {@link #alterTable(Statement, String, String[], String[][])} looks
	 * for missing columns.
	 *
	 * @param connection The database connection
	 * @param tableName The table to validate
	 * @param columns The expected columns (name, type) descriptions
	 * @param primaryKeys The columns that make up the primary key
	 * @throws SQLException
	 */
    public static void validateTable(Connection connection, String tableName, String[][] columns, int[] primaryKeys) throws SQLException {
    	// SQL to query the Derby system catalog for the table's columns
    	String catalogSql = "SELECT c.COLUMNNAME FROM SYS.SYSCOLUMNS c "
    			          + "JOIN SYS.SYSTABLES t ON c.REFERENCEID = t.TABLEID "
    			          + "WHERE t.TABLENAME = ? "
    			          + "ORDER BY c.COLUMNNUMBER";
        
        Statement s = null;
        
        try {
            // Get the statement interface
            s = connection.createStatement();
            
            List<String> found = new ArrayList<>();
            
            // Open catalog statement
            try (PreparedStatement catStmt = connection.prepareStatement(catalogSql)) {
            	// Derby stores unquoted table names in upper case, so a name like "license" is
            	// looked up as "LICENSE".
            	catStmt.setString(1, tableName.toUpperCase());
            	try (ResultSet rs = catStmt.executeQuery()) {
            		while (rs.next())
            			// Derby stores unquoted identifiers in UPPER case - normalise both sides
            			found.add(rs.getString(1).toLowerCase());
            	}
            }
            	
            LOGGER.fine("validateTable: table=[" + tableName + "] existing columns=[" + found.size() + "]");
            
            // Check the table has been created
            if (found.isEmpty()) {
            	// No table - create it
            	LOGGER.fine("validateTable: creating table=[" + tableName + "]");
            	createTable(s, tableName, columns, primaryKeys);
            
            } else {
            	// exists - check it is the correct design
            	LOGGER.fine("validateTable: altering table=[" + tableName + "]");
            	alterTable(s, tableName, found.toArray(new String[0]), columns);
            }
            
        } finally {
        	closeStatement(s);
        }
    }
	
	/**
	 * Recursively deletes the given directory and all its contents.
	 *
	 * @param dir The directory to delete
	 */
	private static void deleteDirectoryRecursively(File dir) {
		if (dir == null || !dir.exists())
			return;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children are emptied first because File.delete removes a directory only when it
				// is empty.
				if (f.isDirectory())
					deleteDirectoryRecursively(f);
				else
					f.delete();
			}
		}
		dir.delete();
	}
}
