package com.galtavo.application.udccompare.embeddeddb;

import com.alvibex.utility.database.jdbc.JdbcConnectionManager;

import java.time.LocalDateTime;

/**
 * One saved JDE connection, a row of the connections table. Connection type 0 reads the UDCs
 * through E1 XML, 1 straight from the database, whose vendor is the JdbcConnectionManager type
 * (1 AS400, 2 MS-SQL, 3 Oracle, 4 MySQL).
 */
public class UdcConnectionSettings {

    private String name;
    private String environment;
    private String server;
    private String jdeUser;
    private String jdePassword;
    /**
     * Stays 0 until set, since an int field has no unset state.
     */
    private int port;
    private String catalog;
    private String schema;
    private String properties;
    /**
     * Only 1 is labelled "Direct DB" by getConnectionTypeText; any other value, not just 0, shows
     * as "E1 XML".
     */
    private int connectionType;
    /**
     * Read only as the JdbcConnectionManager type, so it matters only for direct-database
     * connections.
     */
    private int dbType;
    /**
     * Null until the first cache build of this connection completes.
     */
    private LocalDateTime lastCacheBuild;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getJdeUser() {
        return jdeUser;
    }

    public void setJdeUser(String jdeUser) {
        this.jdeUser = jdeUser;
    }

    public String getJdePassword() {
        return jdePassword;
    }

    public void setJdePassword(String jdePassword) {
        this.jdePassword = jdePassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public LocalDateTime getLastCacheBuild() {
        return lastCacheBuild;
    }

    public void setLastCacheBuild(LocalDateTime lastCacheBuild) {
        this.lastCacheBuild = lastCacheBuild;
    }

    public String getConnectionTypeText() {
        return connectionType == 1 ? "Direct DB" : "E1 XML";
    }

    /**
     * The vendor label of JdbcConnectionManager, e.g. "MS-SQL" for type 2.
     */
    public String getDbTypeText() {
        // A new manager is built on each call, and only its type is set before the label is read.
        JdbcConnectionManager jdbc = new JdbcConnectionManager();
        jdbc.setType(dbType);
        return jdbc.getTypeString();
    }

    /**
     * The name, which is what a ComboBox of connections shows.
     */
    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }
}
