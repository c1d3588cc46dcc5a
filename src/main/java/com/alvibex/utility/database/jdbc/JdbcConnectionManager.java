/*
 * Holds the settings for one connection to one of four database kinds, turns them into a driver
 * class name and a JDBC URL, and owns the single Connection opened from them. A caller fills the
 * fields through a constructor or the setters, then calls openConnection, which closes any earlier
 * connection, loads the class from getDriverClass and hands getUrl, userid and password to
 * DriverManager. createStatement and createPreparedStatement work on that connection, so
 * openConnection must come first. getUrl writes back into port and catalog for some types, so
 * later reads of those fields see the adjusted values.
 */
package com.alvibex.utility.database.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supporting class for abstracting database URL
 *
 */
public class JdbcConnectionManager implements Cloneable {
    /**
     * Returned by toString; it stays null unless setDescription is called, since no constructor
     * sets it.
     */
    private String description;
    private String server;
    private String schema;
    /**
     * Holds one of the AS400, MSSQL, ORACLE or MY_SQL codes; the no-argument constructor leaves 0,
     * which every switch here sends to its default branch.
     */
    private int type;
    /**
     * Zero means no port chosen: setType(String) fills a default only when it is 0, and getUrl
     * drops it from MS-SQL URLs or replaces it for MySQL.
     */
    private int port;
    private String catalog;
    private String userid;
    private String password;
    /**
     * Null whenever no connection is open; isOpen and closeConnection test it.
     */
    private Connection connection;
    /**
     * Extra connection options appended by getUrl, each database type with its own separator.
     */
    private String properties;
    private boolean notUnicode = true;
    
    private static final Logger LOGGER = Logger.getLogger(JdbcConnectionManager.class.getName());
    
    /**
     * setType(int) stores any int without checking it against these codes.
     */
    public static final int AS400 = 1;
    public static final int MSSQL = 2;
    public static final int ORACLE = 3;
    public static final int MY_SQL = 4;
    
    /**
     * Default ports; AS400 has none, so the first constructor leaves port at 0 for it.
     */
    public static final int MSSQL_PORT = 1433;
    public static final int ORACLE_PORT = 1521;
    public static final int MY_SQL_PORT = 3306;
    
    /**
     * setType(String) matches these exactly and case-sensitively, and getTypeString maps the codes
     * back to them.
     */
    public static final String AS400_STRING = "AS400/DB2";
    public static final String MSSQL_STRING = "MS-SQL";
    public static final String ORACLE_STRING = "Oracle";
    public static final String MYSQL_STRING = "MySQL";
    
    /**
     * MySQL URL parameters that getUrl adds unless the properties already name the same key.
     */
    private static final String MYSQL_TIMEZONE = "serverTimezone=";
    private static final String MYSQL_ZERODATE = "zeroDateTimeBehavior=";
    private static final String MYSQL_CONVERTTONULL = "CONVERT_TO_NULL";
    private static final String MYSQL_UTC = "UTC";
    private static final String MYSQL_USESSL = "useSSL=";
    private static final String MYSQL_FALSE = "false";
    
    /**
     * Loaded by Class.forName in openConnection, so the matching driver must be on the classpath.
     */
    private static final String _AS400_CLASS = "com.ibm.as400.access.AS400JDBCDriver";
    private static final String _MSSQL_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String _ORACLE_CLASS = "oracle.jdbc.driver.OracleDriver";
    private static final String _MYSQL_CLASS = "com.mysql.cj.jdbc.Driver";
    
    /**
     * The <server>, <port> and <database> placeholders are filled by String.replace in getUrl; the
     * Oracle template has no separator before <database>, so getUrl puts one on the catalog.
     */
    private static final String _AS400_URL = "jdbc:as400://<server>/<database>";
    private static final String _MSSQL_URL = "jdbc:sqlserver://<server>:<port>;databaseName=<database>";
    private static final String _MSSQL_URL_ZP = "jdbc:sqlserver://<server>;databaseName=<database>";
    private static final String _MSSQL_URL_URL = "jdbc:sqlserver://<server>";
    private static final String _ORACLE_URL = "jdbc:oracle:thin:@<server>:<port><database>";
    private static final String _ORACLE_URL_CUSTOM = "jdbc:oracle:thin:@<server>";
    private static final String _MYSQL_URL = "jdbc:mysql://<server>:<port>/<database>";
    
    /**
     * 
     * @param server
     * @param schema
     * @param type
     * @param catalog
     * @param userid
     * @param password 
     */
    public JdbcConnectionManager(String server, String schema, int type, String catalog, 
            String userid, String password) {
        // The default port follows the type; for AS400 or an unknown code the port stays 0.
        this.server = server;
        this.schema = schema;
        this.type = type;
        switch (getType()) {
            case MSSQL:
                this.port = MSSQL_PORT;
                break;
            case ORACLE:
                this.port = ORACLE_PORT;
                break;
            case MY_SQL:
                this.port = MY_SQL_PORT;
                break;
        }
        this.catalog = catalog;
        this.userid = userid;
        this.password = password;
        this.properties = null;
    }
    
    /**
     * Constructor that takes in an port as well
     * @param server
     * @param schema
     * @param type
     * @param port
     * @param catalog
     * @param userid
     * @param password 
     */
    public JdbcConnectionManager(String server, String schema, int type, int port, String catalog, 
            String userid, String password) {
        // The given port is kept as is, even 0 or negative.
        this.server = server;
        this.schema = schema;
        this.type = type;
        this.port = port;
        this.catalog = catalog;
        this.userid = userid;
        this.password = password;
        this.properties = null;
    }
    
    /**
     * Constructor that starts with empty connection values.
     */
    public JdbcConnectionManager() {
        // Empty strings rather than null keep getUrl from passing null into String.replace, which
        // would throw a NullPointerException.
        this.catalog = new String();
        this.password = new String();
        this.schema = new String();
        this.server = new String();
        this.type = 0;
        this.userid = new String();
        this.properties = null;
    }
    
    /**
     * Any type outside the four codes falls back to the AS400 driver, matching getUrl's default
     * branch.
     */
    public String getDriverClass() {
        String dbClass;
        
        switch (getType()) {
            case AS400:
                dbClass = JdbcConnectionManager._AS400_CLASS;
                break;
            case MSSQL:
                dbClass = JdbcConnectionManager._MSSQL_CLASS;
                break;
            case ORACLE:
                dbClass = JdbcConnectionManager._ORACLE_CLASS;
                break;
            case MY_SQL:
                dbClass = JdbcConnectionManager._MYSQL_CLASS;
                break;
            default:
                dbClass = JdbcConnectionManager._AS400_CLASS;
                break;
        }
        
        return dbClass;
    }
    
    /**
     * Builds the URL from the template for the type; MS-SQL, Oracle and MySQL branches may
     * overwrite the port or catalog fields along the way.
     */
    public String getUrl() {
        String fullUrl;
        
        switch (getType()) {
            case MSSQL:
                // With no catalog only the server is used and properties are not appended.
                if ((catalog == null) || catalog.isEmpty()) {
                    fullUrl = _MSSQL_URL_URL.replace("<server>", getServer());
                } else {
                    // a backslash means a named instance, so no port is set
                    if (server.contains("\\")) {
                        port = 0;
                    }
                    if (port > 0) {
                        fullUrl = _MSSQL_URL.replace("<server>", getServer()).replace("<database>", getCatalog())
                            .replace("<port>", Integer.toString(port));
                    } else {
                        fullUrl = _MSSQL_URL_ZP.replace("<server>", getServer()).replace("<database>", getCatalog());
                    }
                    
                    // A leading ';' is added when missing, so "encrypt=true" ends the URL as
                    // ";encrypt=true".
                    if ((properties != null) && !properties.isEmpty()) {
                        if (properties.charAt(0) == ';') {
                            fullUrl += properties;
                        } else {
                            fullUrl += ";" + properties;
                        }
                    }
                }
                break;
            case ORACLE:
                // Trimming makes a blank catalog count as empty; the server value then becomes
                // everything after the '@'.
                if ((catalog == null) || catalog.trim().isEmpty()) {
                    fullUrl = _ORACLE_URL_CUSTOM.replace("<server>", getServer());
                } else {
                    // The prefix is stored back into catalog, so getCatalog returns it afterwards;
                    // with server "db", port 1521, catalog "ORCL" the URL is
                    // "jdbc:oracle:thin:@db:1521:ORCL", while "/orclpdb" is kept as given.
                    if (!catalog.startsWith(":") && !catalog.startsWith("/")) {
                        catalog = ":" + catalog;
                    }
                    fullUrl = _ORACLE_URL.replace("<server>", getServer()).replace("<database>", getCatalog())
                        .replace("<port>", Integer.toString(port));
                    
                    // Properties are joined with a '/' unless they already start with one.
                    if ((properties != null) && !properties.isEmpty()) {
                        if (properties.charAt(0) == '/') {
                            fullUrl += properties;
                        } else {
                            fullUrl += "/" + properties;
                        }
                    }
                }
                break;
            case MY_SQL:
                // A zero or negative port is replaced by 3306 and stored in the field.
                if (port <= 0) {
                    port = MY_SQL_PORT;
                }
                fullUrl = _MYSQL_URL.replace("<server>", getServer()).replace("<database>", getCatalog())
                        .replace("<port>", Integer.toString(port));
                
                // With no properties all three defaults are added:
                // "?serverTimezone=UTC&zeroDateTimeBehavior=CONVERT_TO_NULL&useSSL=false".
                if ((properties == null) || properties.isEmpty()) {
                    fullUrl += "?" + JdbcConnectionManager.MYSQL_TIMEZONE + JdbcConnectionManager.MYSQL_UTC 
                            + "&" + JdbcConnectionManager.MYSQL_ZERODATE + JdbcConnectionManager.MYSQL_CONVERTTONULL
                            + "&" + JdbcConnectionManager.MYSQL_USESSL + JdbcConnectionManager.MYSQL_FALSE;
                    
                } else {
                    // The '?' is added only when the properties do not already begin with it.
                    if (properties.charAt(0) != '?') {
                        fullUrl += "?";
                    }
                    fullUrl += properties;
                    
                    // Each key is checked case-insensitively; properties "useSSL=true" give
                    // "?useSSL=true&serverTimezone=UTC&zeroDateTimeBehavior=CONVERT_TO_NULL".
                    if (!properties.toLowerCase().contains(JdbcConnectionManager.MYSQL_TIMEZONE.toLowerCase())) {
                        fullUrl += "&" + JdbcConnectionManager.MYSQL_TIMEZONE + JdbcConnectionManager.MYSQL_UTC;
                    }
                    
                    if (!properties.toLowerCase().contains(JdbcConnectionManager.MYSQL_ZERODATE.toLowerCase())) {
                        fullUrl += "&" + JdbcConnectionManager.MYSQL_ZERODATE + JdbcConnectionManager.MYSQL_CONVERTTONULL;
                    }
                    if (!properties.toLowerCase().contains(JdbcConnectionManager.MYSQL_USESSL.toLowerCase())) {
                        fullUrl += "&" + JdbcConnectionManager.MYSQL_USESSL + JdbcConnectionManager.MYSQL_FALSE;
                    }
                }
                break;
            default:
                fullUrl = _AS400_URL.replace("<server>", getServer()).replace("<database>", "");
                if ((properties != null) && !properties.isEmpty()) {
                    if (properties.charAt(0) == ';') {
                        fullUrl += properties;
                    } else {
                        fullUrl += ";" + properties;
                    }
                }
                break;
        }
        
        return fullUrl;
    }
    
    /**
     * A failing close is logged rather than thrown, and the field is cleared anyway so isOpen
     * turns false.
     */
    public void closeConnection() {
        if (getConnection() != null) {
            LOGGER.fine("closeConnection: type=[" + getTypeString() + "] server=[" + server + "]");
            try {
                getConnection().close();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "closeConnection failed: server=[" + server + "]", ex);
            }
            this.connection = null;
        }
    }

    /**
     * getUrl runs twice, once for the log line and once to connect, so its write-backs to port and
     * catalog have happened before connecting; the password is left out of the log.
     */
    public void openConnection() throws ClassNotFoundException, SQLException {
        if (connection != null) {
            // closeConnection has already cleared the field, so the next line changes nothing.
            closeConnection();
            connection = null;
        }
        LOGGER.fine("openConnection: type=[" + getTypeString() + "] server=[" + server 
                   + "] schema=[" + schema + "] url=[" + getUrl() + "] user=[" + userid + "]");
        Class.forName(getDriverClass());
        connection = DriverManager.getConnection(getUrl(), userid, password);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only an exact match of a display name is accepted; an unknown name throws and leaves type
     * and port unchanged.
     */
    public void setType(String typeString) throws Exception {
        switch (typeString) {
            case AS400_STRING:
                this.type = AS400;
                break;
            case MSSQL_STRING:
                this.type = MSSQL;
                // The default is applied only when port is still 0, so a port set earlier survives
                // a type change.
                if (port == 0) {
                    this.port = MSSQL_PORT;
                }
                break;
            case ORACLE_STRING:
                this.type = ORACLE;
                if (port == 0) {
                    this.port = ORACLE_PORT;
                }
                break;
            case MYSQL_STRING:
                this.type = MY_SQL;
                if (port == 0) {
                    this.port = MY_SQL_PORT;
                }
                break;
            default:
                throw new Exception("Invalid database type string");
        }
    }
    
    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Null until openConnection succeeds and again after closeConnection.
     */
    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Returns "ERROR" for 0 from the no-argument constructor or any other unknown code.
     */
    public String getTypeString() {
        switch (type) {
            case AS400:
                return AS400_STRING;
            case MSSQL:
                return MSSQL_STRING;
            case ORACLE:
                return ORACLE_STRING;
            case MY_SQL:
                return MYSQL_STRING;
            default:
                return "ERROR";
        }
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Uses the field directly, so calling this before openConnection throws a
     * NullPointerException.
     */
    public PreparedStatement createPreparedStatement(String sqlString) throws SQLException {
        return connection.prepareStatement(sqlString);
    }
    
    /**
     * Null is ignored and any SQLException on close is dropped, so callers can use it in cleanup
     * without their own try block.
     */
    public static void closePreparedStatement(PreparedStatement pStatement) {
        if (pStatement != null) {
            try {
                pStatement.close();
            } catch (SQLException e) {
            }
        }
    }    
    
    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }
    
    public static void closeStatement(Statement statement) {
         try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
        }
    }
    
    public static void closeResultSet(ResultSet results) {
         try {
            if (results != null) {
                results.close();
            }
        } catch (SQLException e) {
        }
    }

    public boolean isNotUnicode() {
        return notUnicode;
    }

    public void setNotUnicode(boolean notUnicode) {
        this.notUnicode = notUnicode;
    }
    
    /**
     * Boolean.valueOf gives true only for "true" in any case, so any other text sets false; null
     * leaves the value unchanged.
     */
    public void setNotUnicode(String notUnicodeString) {
        if (notUnicodeString != null) {
            this.notUnicode = Boolean.valueOf(notUnicodeString);
        }
    }
    
    /**
     * May return null, since description has no default.
     */
    @Override
    public String toString() {
        return description;
    }
    
    /**
     * Reports only whether a Connection object is held, not whether the database still answers.
     */
    public boolean isOpen() {
        if (connection != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public JdbcConnectionManager clone() {
        JdbcConnectionManager cloned = new JdbcConnectionManager();
        cloned.description = description;
        cloned.server = server;
        cloned.schema = schema;
        cloned.type = type;
        cloned.port = port;
        cloned.catalog = catalog;
        cloned.userid = userid;
        cloned.password = password;
        cloned.properties = properties;
        cloned.notUnicode = notUnicode;
        return cloned;
    }
}
