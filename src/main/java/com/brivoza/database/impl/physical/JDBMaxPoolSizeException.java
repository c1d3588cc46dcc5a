package com.brivoza.database.impl.physical;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Reports that the connection pool of a data source holds its maximum number of connections and
 * none of them is free. The request can be tried again once a connection is checked in.
 */
public class JDBMaxPoolSizeException extends JDBException
{
    public JDBMaxPoolSizeException(DatabaseDataSource dataSource)
    {
        // The data source must not be null, since its name goes into the exception. The error code
        // is the general connect failure.
        super(JDBErrorCode.DATABASE_CONNECT_FAILED, dataSource.getName());
    }
}
