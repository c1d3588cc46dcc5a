package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.retry.JDBRetryAccess;
import com.brivoza.database.impl.transform.JDBTransformAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;

/*
 * The connection factory for usage in connections which
 * involve business views
 */
class JDBStandaloneWithSpecConnectionFactory implements JDBPhysicalAccessFactory
{
    private JDBConnectionManager mConnectionManager;
    private DatabaseSignon mDatabaseSignon;
    private SpecMap mSpecMap;
    private ObjectLookupService mObjectLookupService;
    
    JDBStandaloneWithSpecConnectionFactory(JDBConnectionManager connectionManager,
                                           DatabaseSignon databaseSignon,
                                           SpecMap specMap,
                                           ObjectLookupService objectLookupService)
        throws JDBException
    {
        mConnectionManager = connectionManager;
        mDatabaseSignon = databaseSignon;
        mSpecMap = specMap;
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
        // The file object and type are ignored; the connection depends only on the data source and
        // this factory's signon.
        JDBPhysicalAccess jdbPhysicalAccess = 
            mConnectionManager.getConnection(handle, dbds, mDatabaseSignon, 
                                             mObjectLookupService);
		
        // The raw connection is kept as well as the retrying wrapper, and both are handed to the
        // transform layer.
        JDBRetryAccess retryAccess = 
            new JDBRetryAccess(handle, jdbPhysicalAccess, mDatabaseSignon);
        // the raw connection is passed alongside the retrying wrapper
        jdbPhysicalAccess = 
            new JDBTransformAccess(handle, retryAccess, mSpecMap, 
                                   dbds, jdbPhysicalAccess, false, 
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
		// Only the first data source is used; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return newPhysicalAccess(handle, dbds[0], jdbFileObject, jdbType);
    }
}
