package com.brivoza.database.jdb;

import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.retry.JDBRetryAccess;
import com.brivoza.database.impl.standalone.JDBStandaloneTransformAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;

/*
 * The connection factory for usage in connections which do not use a
 * business view
 */
class JDBStandaloneConnectionFactory implements JDBPhysicalAccessFactory
{
    private JDBConnectionManager mConnectionManager;
    private DatabaseSignon mDatabaseSignon;
    private ObjectLookupService mObjectLookupService;
    
    JDBStandaloneConnectionFactory(JDBConnectionManager connectionManager,
                                   DatabaseSignon databaseSignon,
                                   ObjectLookupService objectLookupService)
        throws JDBException 
    {
        mConnectionManager = connectionManager;
        mDatabaseSignon = databaseSignon;
        mObjectLookupService = objectLookupService;
    }
    
    /**
     * Return a new JDBPhysicalAccess
     *
     * @param handle the resource handle initializer for this facility
     *
     * @param dbds the database data source
     *
     * @param jdbFileObject the JDBDatabaseObject to get the
     * PhysicalAccess for; not used by this factory
     *
     * @param jdbType not used by this factory
     *
     * @return a JDBPhysicalAccess
     */
    public JDBPhysicalAccess newPhysicalAccess(JDBCondensedAccessHandle handle, 
                                               DatabaseDataSource dbds, 
                                               JDBDatabaseObject jdbFileObject,
                                               String jdbType)
        throws JDBException
    {
        // Each call asks the pool for a connection with this factory's signon and lookup service;
        // the file object and type play no part.
        JDBPhysicalAccess jdbPhysicalAccess = 
            mConnectionManager.getConnection(handle, dbds, mDatabaseSignon,
                                             mObjectLookupService);
		
        // Retry wraps the raw connection and transform wraps retry, so transformed calls are
        // retried but the transform itself is not repeated.
        JDBRetryAccess retryAccess = 
            new JDBRetryAccess(handle, jdbPhysicalAccess, mDatabaseSignon);
        jdbPhysicalAccess = 
            new JDBStandaloneTransformAccess(handle, retryAccess, dbds, 
                                             mDatabaseSignon, 
                                             mObjectLookupService);
        return jdbPhysicalAccess;
    }
    
    /**
     * Return a new JDBPhysicalAccess
     *
     * @param handle the resource handle initializer for this facility
     *
     * @param dbds the database data sources; only the first one is used
     *
     * @param jdbFileObject the JDBDatabaseObject to get the
     * PhysicalAccess for
     *
     * @param jdbType passed on unchanged
     *
     * @return a JDBPhysicalAccess
     */
    public JDBPhysicalAccess newPhysicalAccess(JDBCondensedAccessHandle handle, 
                                               DatabaseDataSource[] dbds, 
                                               JDBDatabaseObject jdbFileObject,
                                               String jdbType)
        throws JDBException
    {
		// Only the first data source is used; an empty array throws ArrayIndexOutOfBoundsException
		// and the others are ignored.
		return newPhysicalAccess(handle, dbds[0], jdbFileObject, jdbType);
    }
}
