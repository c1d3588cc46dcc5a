package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.SecurityToken;

/**
 * A JDBConnector interface.
 */
public interface JDBConnector {

    /**
     * Connects to the database using the specified user, password and
     * environment.
     *
     * @param user User name.
     * @param password Password.
     * @param environment Database environment.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(String user, String password, String environment,
        SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified security token and
     * environment.
     *
     * @param securityToken Valid SecurityToken.
     * @param environment Database environment.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified user, password,
     * environment and role.
     *
     * @param user User name.
     * @param password Password.
     * @param environment Database environment.
     * @param role Role of user.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(String user, String password, String environment,
        String role, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified security token,
     * environment and role.
     *
     * @param securityToken Valid SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of user.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified user, password,
     * environment, role and data source name.
     *
     * @param user User name.
     * @param password Password.
     * @param environment Database environment.
     * @param role Role of user.
     * @param dataSourceName The name of the data source to use for access.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(String user, String password, String environment,
        String role, String dataSourceName, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified security token,
     * environment, role and data source name.
     *
     * @param securityToken Valid SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of user.
     * @param dataSourceName The name of the data source to use for access.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, String dataSourceName, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified user, password,
     * environment, role and data source.
     *
     * @param user User name.
     * @param password Password.
     * @param environment Database environment.
     * @param role Role of user.
     * @param dataSource The data source to use for access.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(String user, String password, String environment,
        String role, DatabaseDataSource dataSource, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database using the specified security token,
     * environment, role and data source.
     *
     * @param securityToken Valid SecurityToken instance.
     * @param environment Database environment.
     * @param role Role of user.
     * @param dataSource The data source to use for access.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if error occurs connecting.
     */
    JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, DatabaseDataSource dataSource, SpecMap specMap) throws JDBException;

    /**
     * Connects to the database with an extended token for the specified
     * user, password, environment and role.
     *
     * @param user User name connecting to the database.
     * @param password Password of the user.
     * @param environment Database environment.
     * @param role Role of the user connecting to the database, or
     *     JDB#ALL_ROLES.
     * @param specMap Optional spec information to set on the instance.
     * @return JDBDatabaseAccess instance.
     * @throws JDBException if a database error occurs.
     */
    JDBDatabaseAccess connectExtendedToken(String user, String password, String environment,
        String role, SpecMap specMap) throws JDBException;

}
