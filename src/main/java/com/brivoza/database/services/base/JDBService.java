package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBDatabaseAccess;

/*
 ******************************************************************************
 * Interface for any JDBj service implementation.
 *
 */
public interface JDBService
{

    /*
     **************************************************************************
     * Get the service name used in configuration.
     *
     * @return Service name.
     *
     */
    public String getServiceName();

    /*
     **************************************************************************
     * Get the database access delegate.
     *
     * @return Database access delegate.
     *
     */
    public JDBDatabaseAccess getDatabaseAccess();
}
