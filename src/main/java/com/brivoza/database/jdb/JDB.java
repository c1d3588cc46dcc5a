package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.UserLoginInfo;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.SecurityToken;

/**
 * A utility class for applications to connect to the database.
 */
public class JDB {

    /** All user roles. */
    public static final String ALL_ROLES = "*ALL";

    private static final String DEFAULT_CONNECTOR_IMPL = "com.brivoza.database.jdb.JDBConnectorImpl";

    /**
     * Stays null when bootstrapping failed. The connect methods then throw NullPointerException
     * unless checkBootstrapException is called first.
     */
    private static JDBConnector sConnector;

    /**
     * Holds the first bootstrap failure only. A later failure never replaces it.
     */
    private static Throwable sBootstrapException = null;

    static {
        // Called first so that JDBVersion's static initializer logs version information before the
        // connector is loaded.
        JDBVersion.initialize();
        try {
            // Loaded by name, so a missing or unusable implementation does not stop JDB's class
            // from initializing. The failure is kept in sBootstrapException instead.
            sConnector = (JDBConnector)Class.forName(DEFAULT_CONNECTOR_IMPL).newInstance();
        } catch (ClassNotFoundException e) {
            recordBootstrapException(e);
        } catch (IllegalAccessException e) {
            recordBootstrapException(e);
        } catch (InstantiationException e) {
            recordBootstrapException(e);
        }
    }

    /**
     * Checks if there was a problem during bootstrapping, for example,
     * if we were unable to find a particular implementation class to load.
     *
     * @throws JDBException if a bootstrapping error is found.
     */
    static void checkBootstrapException() throws JDBException {
        // Each call wraps the same recorded Throwable in a new BOOTSTRAP_ERROR exception.
        if (sBootstrapException != null) {
            throw new JDBException(JDBErrorCode.BOOTSTRAP_ERROR, sBootstrapException, sBootstrapException.toString());
        }
    }

    /**
     * Records a bootstrapping error if and only if we did not already capture
     * a bootstrapping error.
     *
     * @param throwable Exception to record.
     */
    private static void recordBootstrapException(Throwable throwable) {
        // Keeps the earliest failure, since a later one may only be a consequence of it.
        if (sBootstrapException == null) {
            sBootstrapException = throwable;
        }
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password and environment.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password or environment
     *     where passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment) throws JDBException {
        // Each argument is checked in declaration order, and the exception message names the first
        // null one. The connector receives a null specMap.
        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        return sConnector.connect(user, password, environment, null);
    }

    /**
     * Attempts to create a new database connection using the token and
     * environment.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken or environment
     *     where passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment) throws JDBException {
        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        // A null specMap is passed to the connector.
        return sConnector.connect(securityToken, environment, null);
    }

    /**
     * Attempts to create a new database connection using the token,
     * environment and other spec information.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken, environment or
     *     specMap where passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        SpecMap specMap) throws JDBException {
        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        // Unlike the user-and-password overloads, this overload also rejects a null specMap.
        if (specMap == null) {
            throw new NullPointerException("specMap");
        }
        return sConnector.connect(securityToken, environment, specMap);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment and role.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database, or
     *     ALL_ROLES.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment or
     *     role was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }

        // This forwards to the role overload of the connector with a null specMap.
        return sConnector.connect(user, password, environment, role, null);
    }

    /**
     * Attempts to create a new database connection using the token,
     * environment and role.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database, or
     *     ALL_ROLES.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken, environment or
     *     role was passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role) throws JDBException {

        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }

        return sConnector.connect(securityToken, environment, role, null);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment, role and data source name.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param databaseName The name of the data source to use for access.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment,
     *     role or data source name was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role, String databaseName) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        // The message says "dataSourceName", not the parameter name databaseName.
        if (databaseName == null) {
            throw new NullPointerException("dataSourceName");
        }

        return sConnector.connect(user, password, environment, role, databaseName, null);
    }

    /**
     * Attempts to create a new database connection using the token,
     * environment, role and data source name.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param databaseName The name of the data source to use for access.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken, environment,
     *     role or data source name was passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, String databaseName) throws JDBException {

        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (databaseName == null) {
            throw new NullPointerException("dataSourceName");
        }

        return sConnector.connect(securityToken, environment, role, databaseName, null);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password and environment, with the role ALL_ROLES.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password or environment
     *     where passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        SpecMap specMap) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }

        // Uses ALL_ROLES and then goes through the public role overload, so the null checks there
        // run again. A null specMap is allowed.
        return connect(user, password, environment, ALL_ROLES, specMap);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment and role.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment or
     *     role was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role, SpecMap specMap) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }

        // A null specMap is passed through unchecked.
        return sConnector.connect(user, password, environment, role, specMap);
    }

    /**
     * Attempts to create a new database connection using the token,
     * environment and role.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken, environment,
     *     role or specMap was passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, SpecMap specMap) throws JDBException {

        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        // The token-and-role variant rejects a null specMap. The user-and-password role variant
        // does not.
        if (specMap == null) {
            throw new NullPointerException("specMap");
        }

        return sConnector.connect(securityToken, environment, role, specMap);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment, role and data source name.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param databaseName The name of the data source to use for access.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment,
     *     role or data source name was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role, String databaseName,  SpecMap specMap) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (databaseName == null) {
            throw new NullPointerException("dataSourceName");
        }

        return sConnector.connect(user, password, environment, role, databaseName, specMap);
    }

    /**
     * Attempts to create a new database connection using the user info
     * specified, by token if the user info holds one, otherwise by user
     * name and password.
     *
     * @param userInfo User info to use.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user info instance was passed
     *     in.
     */
    public static JDBDatabaseAccess connect(UserLoginInfo userInfo, SpecMap specMap) throws JDBException {
        if (userInfo == null) {
            throw new NullPointerException("userInfo");
        }

        // Only userInfo is checked for null. Its fields, and specMap, reach the connector
        // unchecked. The token path ignores the user name and password.
        if (userInfo.usingToken()) {
            return sConnector.connect(userInfo.getToken(), userInfo.getEnvironment(),
                userInfo.getRole(), specMap);
        }
        else {
            return sConnector.connect(userInfo.getUser(), userInfo.getPassword(),
                userInfo.getEnvironment(), userInfo.getRole(), specMap);
        }
    }

    /**
     * Attempts to create a new database connection using the user info
     * specified, by token if the user info holds one, otherwise by user
     * name and password.
     *
     * @param userInfo User info to use.
     * @param dataSource Data source to use for access.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user info instance was passed
     *     in.
     */
    public static JDBDatabaseAccess connect(UserLoginInfo userInfo, DatabaseDataSource dataSource,
                                            SpecMap specMap) throws JDBException {
        if (userInfo == null) {
            throw new NullPointerException("userInfo");
        }

        // A null dataSource is passed through unchecked, unlike the explicit dataSource overloads.
        if (userInfo.usingToken()) {
            return sConnector.connect(userInfo.getToken(), userInfo.getEnvironment(),
                userInfo.getRole(), dataSource, specMap);
        }
        else {
            return sConnector.connect(userInfo.getUser(), userInfo.getPassword(),
                userInfo.getEnvironment(), userInfo.getRole(), dataSource, specMap);
        }
    }

    /**
     * Attempts to create a new database connection using the user info
     * specified, by token if the user info holds one, otherwise by user
     * name and password.
     *
     * @param userInfo User info to use.
     * @param dataSourceName The name of the data source to use for access.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user info instance was passed
     *     in.
     */
    public static JDBDatabaseAccess connect(UserLoginInfo userInfo, String dataSourceName,
                                            SpecMap specMap) throws JDBException {
        if (userInfo == null) {
            throw new NullPointerException("userInfo");
        }

        // A null dataSourceName is passed through unchecked.
        if (userInfo.usingToken()) {
            return sConnector.connect(userInfo.getToken(), userInfo.getEnvironment(),
                userInfo.getRole(), dataSourceName, specMap);
        }
        else {
            return sConnector.connect(userInfo.getUser(), userInfo.getPassword(),
                userInfo.getEnvironment(), userInfo.getRole(), dataSourceName, specMap);
        }
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment, role and data source.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param dataSource The data source to use for access.
     * @param specMap Other spec-info to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment,
     *     role or data source was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role, DatabaseDataSource dataSource, SpecMap specMap) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (dataSource == null) {
            throw new NullPointerException("dataSource");
        }

        return sConnector.connect(user, password, environment, role, dataSource, specMap);
    }

    /**
     * Attempts to create a new database connection using the user name,
     * password, environment, role and data source.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user connecting to the database.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param dataSource The data source to use for access.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null user, password, environment,
     *     role or data source was passed in.
     */
    public static JDBDatabaseAccess connect(String user, String password, String environment,
        String role, DatabaseDataSource dataSource) throws JDBException {

        if (user == null) {
            throw new NullPointerException("user");
        }
        if (password == null) {
            throw new NullPointerException("password");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (dataSource == null) {
            throw new NullPointerException("dataSource");
        }

        // The connector receives a null specMap.
        return sConnector.connect(user, password, environment, role, dataSource, null);
    }

    /**
     * Attempts to create a new database connection using the token,
     * environment, role and data source.
     *
     * @param securityToken SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database.
     * @param dataSource The data source to use for access.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     * @throws NullPointerException if a null securityToken, environment,
     *     role or data source was passed in.
     */
    public static JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, DatabaseDataSource dataSource) throws JDBException {

        if (securityToken == null) {
            throw new NullPointerException("securityToken");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (role == null) {
            throw new NullPointerException("role");
        }
        if (dataSource == null) {
            throw new NullPointerException("dataSource");
        }

        // The connector receives a null specMap.
        return sConnector.connect(securityToken, environment, role, dataSource, null);
    }

    /**
     * Attempts to create a new database connection with an extended token
     * for the user name, password, environment and role.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database, or
     *     ALL_ROLES.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     */
    public static JDBDatabaseAccess connectExtendedToken(String user, String password,
    		String environment, String role) throws JDBException {

        // No argument is checked for null here, and the connector receives a null specMap.
        return sConnector.connectExtendedToken(user, password, environment, role, null);
    }
}
