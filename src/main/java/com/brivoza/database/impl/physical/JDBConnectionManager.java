package com.brivoza.database.impl.physical;

import com.ibm.as400.access.CharConverter;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.util.BaseCacheStatistics;
import com.brivoza.base.util.CacheStatistics;
import com.brivoza.base.util.Counter;
import com.brivoza.base.util.RetryException;
import com.brivoza.base.util.Retryer;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.impl.as400.AS400ConnectionParams;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.oracle.OracleConnectionParams;
import com.brivoza.database.impl.oracle.OracleTNS;
import com.brivoza.database.impl.sql.SQLPhysicalConnection;
import com.brivoza.database.impl.sqlserver.SQLServerConnectionParams;
import com.brivoza.database.impl.udb.UDBConnectionParams;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.security.DatabaseSignon;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import oracle.jdbc.OracleConnection;

/** Manages connections to the database.
 * Maintains the Driver for connecting to various databases and also maintains a connection pool.
 *
 */
public class JDBConnectionManager
{

    /**
     * Built before the static block below runs, so the constructor must not depend on the config,
     * drivers or pool.
     */
    private final static JDBConnectionManager SINGLETON =
        new JDBConnectionManager ();

    private static final String POOL_SECTION = "JDBj-CONNECTION POOL";

    private static final String LOGS_SECTION = "JDBj-LOGS";

    private static final String DRIVER_SECTION = "JDBj-JDBC DRIVERS";

    private static final String ORACLE_SECTION = "JDBj-ORACLE";

    private static final String SERVER_SECTION = "JDBj-SERVER";

    private static final String JDBC_TRACE = "jdbcTrace";

    private static final String ORACLE_TNS_LOCATION = "tns";

    private static final String DBCS_CONVERSION_TOLERANT =
        "dbcsConversionTolerant";

    private static final String STATEMENT_CACHE_SIZE = "maxSize";

    private static final String STATEMENT_CACHE_PURGE_SIZE = "cachePurgeSize";

    private static final String ORACLE_DSN = "ORACLE";

    private static final String SQLSERVER_DSN = "SQLSERVER";

    private static final String UDB_DSN = "UDB";

    private static final String AS400_DSN = "AS400";

    private static final int MAX_RETRIES = 3;

    private static final int RETRY_INTERVAL = 60000;

    private static boolean sIsJdbcTraceOn = false;

    // failure from the static initialization, rethrown on use
    private static JDBException sJdbException = null;

    // the connection pool
    private static JDBConnectionPool sConnectionPool = null;

    // max prepared stmt
    private static int sMaxStatements = 50;

    private static int sCleanOldStatements = 5;

    // AS400 Package Name and library
    private static String sAs400Package;

    private static String sAs400PackageLibrary;

    private static String sAs400DatabaseASP;

    private static boolean sIsAS400ExtendedDynamicOn;

    private static boolean sIsAS400NativeJDBCDriver;

    // JDBj Configuration
    private static JDBConfig sConfig = JDBConfig.getInstance ();

    // Retrieving the logger from the log manager
    private static E1Logger sE1Logger = JdeLog
        .getE1Logger (JDBConnectionManager.class);

    private static Counter sTotalCachedStatements = new Counter ();

    // mBeans object name
    private String objectName = null;

    // Statistics
    private PreparedStatementCacheStatistics mCacheStatistics = new PreparedStatementCacheStatistics ();

    /**
     * Singleton Constructor for ConnectionManager
     *
     */
    private JDBConnectionManager ()
    {

        if (E1AgentUtils.isRunningInSCFManagedEnviroment ())
        {
            Hashtable table = new Hashtable ();
            table.put ("metricGroup", "JDBj");
            objectName =
                Server.getServer ().registerRuntimeMetric (this, table,
                    "jdb_connection_manager");
        }

    }

    /**
     * Any JDBException here is stored, not thrown, so the class still loads; every public method
     * that calls checkInitializationException rethrows it on use.
     */
    static
    {
        try
        {
            sIsJdbcTraceOn = sConfig.getBooleanConfigValue (LOGS_SECTION,
                JDBC_TRACE, false);

            // for Oracle TNS file
            String tnsLocation = sConfig.getConfigValue (ORACLE_SECTION,
                ORACLE_TNS_LOCATION, null);

            // For Statement cache size
            sMaxStatements = sConfig.getIntConfigValue (POOL_SECTION,
                STATEMENT_CACHE_SIZE, sMaxStatements);

            sCleanOldStatements = sConfig.getIntConfigValue (POOL_SECTION,
                STATEMENT_CACHE_PURGE_SIZE, sCleanOldStatements);

            // load the tns file and initialize it
            OracleTNS.loadTNS (tnsLocation);

            if (sIsJdbcTraceOn)
            {
                // global jdbc trace,
                DriverManager.setLogWriter (new PrintWriter (System.out, true));
            }

            // Database ASP, Package Name, Package Library
            JDBSystemProperties sysProps = JDBSystemProperties.getInstance ();

            sAs400DatabaseASP = (String) sysProps
                .get (JDBPropertyName.AS400_Database_ASP);
            sAs400Package = (String) sysProps
                .get (JDBPropertyName.AS400_PACKAGE);
            sAs400PackageLibrary = (String) sysProps
                .get (JDBPropertyName.AS400_PACKAGE_LIBRARY);

            // Boolean on for AS400 Extended Dynamic
            sIsAS400ExtendedDynamicOn = sysProps
                .getBoolean (JDBPropertyName.AS400_EXTENDED_DYNAMIC);

            sIsAS400NativeJDBCDriver = sysProps
                .getBoolean (JDBPropertyName.AS400_NATIVE_JDBC_DRIVER);

            // Drivers must be registered before the pool is built, because the pool's connections
            // come from DriverManager.
            registerDrivers ();

            // Initializing Connection Pool
            sConnectionPool = JDBConnectionPool.getInstance ();

        } catch (JDBException exception)
        {
            sJdbException = exception;
        }
    }

    /**
     * Get the singleton instance of ConnectionManager
     *
     */
    public static JDBConnectionManager getInstance ()
    {

        return SINGLETON;
    }

    /**
     * Cleans the Connection Pool for all configurations
     *
     * @throws JDBException
     */
    public void cleanAllConnectionPools () throws JDBException
    {
        checkInitializationException ();
        sConnectionPool.cleanPool ();
    }

    /**
     * Cleans the Connection Pool for all checked out connections
     *
     * @throws JDBException
     */
    public void cleanCheckedoutConnections () throws JDBException
    {
        checkInitializationException ();
        sConnectionPool.cleanCheckedoutPool ();
    }

    /**
     *
     * Stop the Thread
     */
    public void stopThreadInConnectionPool () throws JDBException
    {
        // No initialization check here, so if startup failed the pool is null and this throws
        // NullPointerException, not the stored JDBException.
        sConnectionPool.cancel ();
        sConnectionPool.stopTimer ();
    }

    /**
     * Cleans the Connection Pool for a given configuration.
     *
     * @throws JDBException
     */
    public void cleanConnectionPool (DatabaseDataSource datasource,
        String dbUser, String dbPassword) throws JDBException
    {
        checkInitializationException ();
        JDBConnectionParams parms = getConnectionParams (datasource);

        String pool_key[] = parms.getConnectionPoolKey (dbUser, dbPassword);

        // The first element of the pool key is the key used for pool-wide operations such as
        // cleaning and counting.
        sConnectionPool.cleanPool (pool_key[0]);
    }

    /**
     * Cleans the Prepared Statement Cache Pool for a given configuration.
     *
     * @throws JDBException
     */
    public void cleanPreparedStatementCache (DatabaseDataSource datasource,
        String dbUser, String dbPassword) throws JDBException
    {
        checkInitializationException ();
        JDBConnectionParams params = getConnectionParams (datasource);

        String pool_key[] = params.getConnectionPoolKey (dbUser, dbPassword);

        sConnectionPool.cleanPreparedStatementCache (pool_key[0]);
    }

    /**
     * Cleans the Prepared Statement Cache for all configurations.
     *
     * @throws JDBException
     */
    public void cleanPreparedStatementCache () throws JDBException
    {
        checkInitializationException ();
        sConnectionPool.cleanPreparedStatementCache ();
    }

    /**
     * This method gets the connection from connection pool or creates a new
     * connection and return it.
     *
     * @param access
     *            the JDBCondensedAccessHandle
     * @param dataSource
     *            the datasource to connect to
     * @param dbUser
     *            the database account to use for this connection
     * @return a connection for use in a PhysicalAccess
     * @exception JDBException
     */
    public JDBPhysicalAccess getConnection (JDBCondensedAccessHandle access,
        DatabaseDataSource dataSource, DatabaseSignon dbUser)
        throws JDBException
    {
        return getConnection (access, dataSource, dbUser, null);
    }

    /**
     * This method gets the connection from connection pool or creates a new
     * connection and return it.
     *
     * @param access
     *            the JDBCondensedAccessHandle
     * @param dataSource
     *            the datasource to connect to
     * @param dbUser
     *            the database account to use for this connection
     * @param olService
     *            the ObjectLookupService this handle will use for object
     *            requests
     * @return a connection for use in a PhysicalAccess
     * @exception JDBException
     */
    public JDBPhysicalAccess getConnection (JDBCondensedAccessHandle access,
        DatabaseDataSource dataSource, DatabaseSignon dbUser,
        ObjectLookupService olService) throws JDBException
    {
        checkInitializationException ();

        JDBRetryableConnection jdbRetryConn = new JDBRetryableConnection (
            access, dataSource, dbUser, olService);

        try {
            // Tries up to MAX_RETRIES times, RETRY_INTERVAL (60000 ms) apart, so a caller can
            // block for minutes before the failure comes back as RETRYABLE_OPERATION_FAILED.
            Retryer.retry (jdbRetryConn, RETRY_INTERVAL, MAX_RETRIES);
        } catch (RetryException exception) {
            throw new JDBException (JDBErrorCode.RETRYABLE_OPERATION_FAILED,
                exception);
        }

        // Only read after retry returns normally, so a connection has been obtained by this point.
        return jdbRetryConn.getSQLPhysicalConnection ();
    }

    /**
     * Returns the Connection Pool CacheStatistics object
     *
     * @return CacheStatistics
     * @throws JDBException
     *             exception in creating ConnectionPool
     */
    public CacheStatistics getConnectionPoolStatistics () throws JDBException
    {
        checkInitializationException ();
        return sConnectionPool.getConnectionPoolStatistics ();
    }

    /**
     * Returns the PreparedStatement Cache CacheStatistics object
     *
     * @return PreparedStatementCacheStatistics
     * @throws JDBException
     *             exception in creating ConnectionPool
     */
    public CacheStatistics getPreparedStatementCacheStatistics ()
            throws JDBException
    {
        checkInitializationException ();
        return mCacheStatistics;
    }

    /**
     * This method takes the current connection parameters, check the connection
     * pool using an encoded connection key, on a match check-out a connection
     * from the pool and wrap it in the passed in PhysicalConnection
     */
    JDBPhysicalAccess getPhysicalConnection (JDBCondensedAccessHandle handle,
        DatabaseDataSource dataSource, DatabaseSignon dbUser,
        ObjectLookupService olService) throws JDBException,
            JDBMaxPoolSizeException
    {

        // JDBPooledConnection createNewConnection throws JDBException
        String dbuserid = dbUser.getUser ();
        String dbPassword = dbUser.getPassword ();

        // Both user and password are required; either one missing is rejected before any pool
        // lookup.
        if (dbuserid == null || dbPassword == null)
        {
            throw new JDBException (JDBErrorCode.INVALID_CONNECTION_PARAMETERS);
        }

        JDBConnectionParams connectionParms = getConnectionParams (dataSource); // throws
                                                                                // JDBException

        String poolKey[] = connectionParms.getConnectionPoolKey (dbuserid,
            dbPassword);

        JDBPooledConnection pooledConnection = null;

        // This value is obtained from the handle, so a setting changed on it
        // is used
        String tranIsolation = (String) handle.getConnectionProperty (
            JDBPropertyName.TRANSACTION_ISOLATION).get ();

        // Check-out and the batch of creates run under the pool lock, so two threads can't both
        // find the pool empty and each create a full batch for the same key.
        synchronized (sConnectionPool)
        {

            // First try to get a connection from the connection pool
            pooledConnection = sConnectionPool.checkOut (poolKey);

            // If no connections in the pool, try to create a new one
            if (pooledConnection == null)
            {
                // Incase none are free
                // How many connections should be created?
                int newConnNeeded = sConnectionPool
                    .getCountOfNewConnectionsNeeded (poolKey[0]);

                for (int index = 0; index < newConnNeeded; index++)
                {
                    JDBPooledConnection newPooledConnection;
                    try
                    {
                        newPooledConnection = createNewConnection (
                            dataSource, connectionParms, dbuserid, dbPassword);
                    } catch (JDBException exception)
                    {
                        // Return the connection already checked out in this batch
                        if (pooledConnection != null)
                        {
                            sConnectionPool.checkIn (poolKey, pooledConnection);
                        }
                        throw exception;
                    }

                    if (index > 0)
                    {
                        // Dont check out these connections
                        sConnectionPool.checkIn (poolKey, newPooledConnection);
                    } else
                    {
                        pooledConnection = newPooledConnection;
                        sConnectionPool.addToCheckedoutList (poolKey,
                            newPooledConnection);
                        if (sE1Logger.isDebug ())
                        {
                            sE1Logger.debug (
                                23,
                                "Connection available for poolKey " + poolKey
                                    + " - " + newPooledConnection,
                                null, null, null);
                        }

                    }
                }

                // Counts every connection made in this batch, including the ones checked in, not
                // just the one handed out.
                sConnectionPool.incrementProducedConnections (newConnNeeded,
                    poolKey[0]);

            }

        }

        // A null here means the pool asked for no new connections and none was free, so the key is
        // taken to be at its size limit.
        if (pooledConnection == null)
        {
            throw new JDBMaxPoolSizeException (dataSource);
        }

        try
        {
            // Set after the lock is released; the connection is already on the checked-out list,
            // so no other thread can be handed it.
            pooledConnection.setTransactionIsolation (tranIsolation);
        } catch (SQLException exception)
        {
            sConnectionPool.checkIn (poolKey, pooledConnection);
            throw new JDBException (JDBErrorCode.SQL_EXCEPTION_OCCURRED,
                exception, exception.getMessage ());
        }

        // wrap it in a physical connection and return it

        return (new SQLPhysicalConnection (handle,
                pooledConnection,
                dataSource,
                dbUser,
                olService));

    } // end getPhysicalConnection

    // throws a stored exception if the intialization has not been successful
    private void checkInitializationException () throws JDBException
    {
        if (sJdbException != null)
        {
            throw sJdbException;
        }
    }

    /**
     * This method takes the current connection parameters and creates a new
     * connection
     */
    private JDBPooledConnection createNewConnection (
        DatabaseDataSource dataSource, JDBConnectionParams connectionParams,
        String dbUser, String dbPassword) throws JDBException
    {
        Connection connection = null;

        String url = connectionParams.getConnectString ();
        Properties props = connectionParams.getConnectionProperties (dbUser,
            dbPassword);

        boolean topRowSupport = false;
        boolean topRowSqlServer = false;

        if (sE1Logger.isDebug ())
        {
            StringBuffer logMsg = new StringBuffer (286);
            logMsg.append (" Connecting to ").append (dataSource.getDatabase ())
                .append (" with URL : ").append (url);
            logMsg.append (" DBUser : ").append (dbUser);
            sE1Logger
                .debug (23, logMsg.toString (), null, null, null);
        }

        JDBPooledConnection pooledConnection = null;
        boolean jdbcOracleCache = true;
        try
        {
            connection = DriverManager.getConnection (url, props);

            if (sE1Logger.isDebug ())
            {
                DatabaseMetaData metaData = connection.getMetaData();
                sE1Logger.debug (
                    23,
                    " Database Version =  "
                        + metaData.getDatabaseProductVersion (), null, null, null);
                sE1Logger.debug (
                    23,
                    " Database Driver Name =  " + metaData.getDriverName (), null, null, null);
                sE1Logger.debug (
                    23,
                    " Database Driver Version =  "
                        + metaData.getDriverVersion (), null, null, null);
            }

            DatabaseType dbType = dataSource.getDatabaseType ();
            DatabaseMetaData mdata = connection.getMetaData ();
            int driverMajor = mdata.getDriverMajorVersion ();
            int driverMinor = mdata.getDriverMinorVersion ();
            int dbMajor = mdata.getDatabaseMajorVersion ();
            int dbMinor = mdata.getDatabaseMinorVersion ();

            if (dbType.isOracle () || dbType.isE1Oracle ())
            {
                // Top-row support needs both server and driver major version 12 or later; an older
                // driver on a newer server stays off.
                if (dbMajor >= 12 && driverMajor >= 12)
                {
                    topRowSupport = true;
                }
            }
            else if (dbType.isSQLServer ())
            {
                // SQL Server needs server major version 11 or later and driver major version 4 or
                // later. It also sets the SQL Server flag for its own top-row syntax.
                if (dbMajor >= 11 && driverMajor >= 4)
                {
                    topRowSupport = true;
                    topRowSqlServer = true;
                }

            }
            else if (dbType.isAS400 ())
            {
                // AS400 always gets top-row support, whatever the versions.
                topRowSupport = true;
            }

            sE1Logger.debug (23,
                    new StringBuilder ()
                    .append (" Database ")
                    .append (dbType.toString ()).append (" Driver [")
                    .append (driverMajor).append (".")
                    .append (driverMinor).append ("]")
                    .append (" DB [").append (dbMajor)
                    .append (".").append (dbMinor).append ("]")
                    .append (topRowSupport ? " supports" : " no support for").append (" Top Rows")
                    .toString (), null, null, null);

            if (dataSource.getDatabaseType ().isOracle ()
                || dataSource.getDatabaseType ().isE1Oracle ())
            {
                if (sE1Logger.isDebug ())
                {

                    sE1Logger.debug (23,
                        " Enabling Oracle statement caching with size "
                            + sMaxStatements, null, null, null);

                }
                ((OracleConnection) connection )
                        .setStatementCacheSize (sMaxStatements);
                ((OracleConnection) connection).setImplicitCachingEnabled (true);
                // False once the Oracle driver does the statement caching itself, so the pooled
                // connection does not keep its own cache as well.
                jdbcOracleCache = false;
            }

        } catch (SQLException exception)
        {
            throw new JDBException (JDBErrorCode.DATABASE_CONNECT_FAILED,
                exception, dataSource.getName ());
        }

        // DriverManager reports failure by throwing, so this null path is only a guard; callers
        // still treat a null as no connection.
        if (connection == null)
        {
            return null;
        }

        pooledConnection = new JDBPooledConnection (
            dataSource.getDatabaseType (), connection, connectionParams
                .getConnectionPoolKey (dbUser, dbPassword), jdbcOracleCache,
            sMaxStatements, sCleanOldStatements, mCacheStatistics,
            sTotalCachedStatements, topRowSupport, topRowSqlServer);

        return pooledConnection;
    }

    /**
     * This method returns the appropriate subclass of JDBConnectionParams
     * depending on the given connection parameters
     */
    private JDBConnectionParams getConnectionParams (
        DatabaseDataSource dataSource) throws JDBException
    {
        JDBConnectionParams param = null;

        DatabaseType dbType = dataSource.getDatabaseType ();

        // The type checks run in this order, and a type matching none of them is rejected here,
        // before any connect is tried.
        if (dbType.isOracle () || dbType.isE1Oracle ())
        {

            param = new OracleConnectionParams (dataSource);

        } else if (dbType.isSQLServer ())
        {

            param = new SQLServerConnectionParams (dataSource);

        } else if (dbType.isAS400 ())
        {

            param = new AS400ConnectionParams (dataSource);

        } else if (dbType.isUDB ())
        {

            param = new UDBConnectionParams (dataSource);

        } else
        {

            // Unsupported database type
            throw new JDBException (JDBErrorCode.INVALID_DATASOURCE_TYPE,
                dbType, dataSource.getName ());
        }

        return param;
    }

    /** Checks if JDBC trace is on. */
    public static boolean isJDBCTraceOn ()
    {
        return sIsJdbcTraceOn;
    }

    /** Checks if AS400 Extended Dynamic is on. */
    public static boolean isAS400ExtendedDynamicOn ()
    {
        return sIsAS400ExtendedDynamicOn;
    }

    /** Checks if AS400 Native JDBC Driver is being used */
    public static boolean isAS400NativeJDBCDriver ()
    {
        return sIsAS400NativeJDBCDriver;
    }

    /** Gets the AS400 Database ASP */
    public static String getAS400DatabaseASP ()
    {
        return sAs400DatabaseASP;
    }

    /** Gets the AS400 Package Name */
    public static String getAS400PackageName ()
    {
        return sAs400Package;
    }

    /** Gets the AS400 Package Library Name */
    public static String getAS400PackageLibraryName ()
    {
        return sAs400PackageLibrary;
    }

    private static HashMap loadDrivers () throws JDBException
    {
        HashMap drivers = new HashMap ();

        String oracleDriver = null;
        String sqlServerDriver = null;
        String udbDriver = null;
        String as400Driver = null;

        oracleDriver = sConfig.getConfigValue (DRIVER_SECTION,
            ORACLE_DSN);

        sqlServerDriver = sConfig.getConfigValue (DRIVER_SECTION,
            SQLSERVER_DSN);

        udbDriver = sConfig.getConfigValue (DRIVER_SECTION, UDB_DSN);

        as400Driver = sConfig.getConfigValue (DRIVER_SECTION, AS400_DSN);

        drivers.put (ORACLE_DSN, oracleDriver);
        drivers.put (SQLSERVER_DSN, sqlServerDriver);
        drivers.put (UDB_DSN, udbDriver);
        drivers.put (AS400_DSN, as400Driver);

        return drivers;
    }

    /** Registers various Datasources JDBC Drivers to the DriverManager. */
    private static void registerDrivers () throws JDBException
    {
        // A missing driver section is logged but does not fail the startup; later connects will
        // then fail for lack of a driver.
        if (!sConfig.ifSectionExists (DRIVER_SECTION))
        {
            sE1Logger.severe (
                23,
                "Exception occured while registering JDBC Driver . "
                    + "Please ensure " + DRIVER_SECTION
                    + " section is configured correctly. Processing "
                    + "cannot proceed.", null, null);
            return;
        }

        // Drivers per datasource type and the DBCS conversion tolerance flag
        HashMap drivers = loadDrivers ();
        // Defaults to true, so fault-tolerant conversion is on unless the config turns it off.
        boolean isDbcsTolerant = sConfig.getBooleanConfigValue (SERVER_SECTION,
            DBCS_CONVERSION_TOLERANT, true);

        Set driverSet = drivers.keySet ();
        Iterator iterator = driverSet.iterator ();

        Driver drivr = null;
        String driverKey = null;
        String driverName = null;
        int driverRegFailCount = 0;

        while (iterator.hasNext ())
        {
            Object driverNameObj = null;
            driverKey = (String) iterator.next ();
            driverName = (String) drivers.get (driverKey);

            // Types with no driver configured are skipped without counting as failures.
            if (driverName == null)
            {
                // No driver configured for this datasource type
                continue;
            }

            try
            {
                if (sE1Logger.isDebug ())
                {
                    sE1Logger.debug (23,
                        "Attempting to load " + driverName
                            + " from ClassPath ", null, null, null);
                }

                try
                {
                    driverNameObj = Class.forName (driverName);
                } catch (ClassNotFoundException exception)
                {
                    sE1Logger.warn (23,
                        "ClassNotFoundException while trying to load  "
                            + driverName
                            + ", this JDBC Driver is not in the Classpath"
                            + ". "
                            + "Not all of the supported JDBC Drivers have been installed. "
                            + "Processing will continue though.",
                        exception.getMessage (), exception);

                    driverRegFailCount++;
                    continue;
                }

                // The driver is created only for its version numbers in the log; registering with
                // DriverManager is left to the class load done by Class.forName.
                drivr = (Driver) ((Class) driverNameObj).newInstance ();

                if (sE1Logger.isDebug ())
                {

                    sE1Logger.debug (23,
                        "Found and Successfully loaded " + driverName
                            + " from ClassPath ", null, null, null);
                }
            } catch (InstantiationException exception)
            {
                sE1Logger.severe (
                    23,
                    "Exception occured while registering JDBC Driver "
                        + driverName
                        + ". "
                        + "Please ensure the "
                        + DRIVER_SECTION
                        + " is configured correctly, processing will continue though.",
                    exception.getMessage (), exception);

                driverRegFailCount++;
                continue;
            } catch (IllegalAccessException exception1)
            {
                sE1Logger.severe (
                    23,
                    "Exception occured while registering JDBC Driver "
                        + driverName
                        + ". "
                        + "Please ensure the "
                        + DRIVER_SECTION
                        + " is configured correctly, processing will continue though.",
                    exception1.getMessage (), exception1);

                driverRegFailCount++;
                continue;
            } catch (Throwable t)
            {
                // A SQLException from the UDB driver alone is tolerated; any other Throwable
                // aborts the whole startup.
                if (t instanceof SQLException &&
                    driverKey.trim ().equalsIgnoreCase (UDB_DSN))
                {
                    sE1Logger.warn (
                        23,
                        "SQLException while trying to register/load  "
                            + driverName
                            + " this is typical for Non Type-4 JDBC Drivers, i.e UDB DB2 Driver"
                            + ". "
                            + "If using DB2 UDB JDBC Driver ensure the Database Client is installed and configured. "
                            + "Ignore otherwise.", t.getMessage (), t);

                    driverRegFailCount++;
                    continue;
                } else
                {
                    throw new JDBException (
                        JDBErrorCode.CONNECTION_MANAGER_BOOT_ERROR, t);
                }
            }

            if (sE1Logger.isDebug ())
            {
                StringBuffer logMsg = new StringBuffer (286);
                logMsg.append ("JDBC Driver [").append (driverName).append (
                    "]");
                logMsg.append (" Major Version [").append (
                    drivr.getMajorVersion ()).append ("]");
                logMsg.append (" Minor Version [").append (
                    drivr.getMinorVersion ()).append ("]");

                sE1Logger.debug (23, logMsg.toString (), null, null, null);
            }

            // Only for AS400 driver
            if (driverKey.equals (AS400_DSN)
                && JdeUtil.isDBCSCodePage (JdeUtil.getCodePage ())
                && isDbcsTolerant)
            {

                // This sets a global switch in the AS400 toolbox, not a per-connection one, so it
                // affects every AS400 conversion in the JVM.
                CharConverter.setFaultTolerantConversion (true);

                if (sE1Logger.isDebug ())
                {
                    sE1Logger.debug (23,
                        "DBCSConversionTolerant is on ", null, null, null);
                }

            } // END -- Client CodePage DBCS

        } // END -- WHILE

        /*
         * If processing cannot proceed forward then JDBException will be thrown
         * Condition for processing not to proceed forward is when all the
         * supported drivers have not been registered successfully
         */
        if (driverRegFailCount == driverSet.size ())
        {
            sE1Logger.debug (
                23,
                "There was a problem in registering every JDBC Driver in "
                    + DRIVER_SECTION
                    + " Processing cannot continue, please "
                    + "configure "
                    + DRIVER_SECTION
                    + " correctly and ensure the required JDBC Drivers are "
                    + "available in the Classpath", null, null, null);

            throw new JDBException (
                JDBErrorCode.CONNECTION_MANAGER_BOOT_ERROR, new Throwable ());

        } else
        {
            sE1Logger.debug (23,
                "Registered the JDBC Drivers in section " + DRIVER_SECTION
                    + " without a showstopper exception. "
                    + "Processing can continue provided the Datasources use "
                    + "the loaded JDBC Drivers.", null, null, null);
        }
    }

    /**
     * Returns the ratio of HITS vs total access
     */
    public double getPreparedStatementsHitsRatio()
    {
        return mCacheStatistics.getHitRatio ();
    }

    /**
     * Returns the number of hits retrieved from the PS cache
     */
    public long getPreparedStatementsHits()
    {
        return mCacheStatistics.getHits ();
    }

    /**
     * Returns the number of misses of the PS cache
     */
    public long getPreparedStatementsMisses()
    {
        return mCacheStatistics.getMisses ();
    }

    /**
     * Returns total access to the PS Statement Cache
     */
    public long getPreparedStatementsTotalAccess()
    {
        return mCacheStatistics.getTotalAccesses ();
    }

    /**
     * Returns the TOTAL number of available Statements in the PS Cache
     */
    public long gePreparedStatementstNumberOfEntries()
    {
        return mCacheStatistics.getNumberOfEntries ();
    }

    /**
     * Provides statistics about the Prepared Statement Cache
     */
    private class PreparedStatementCacheStatistics extends BaseCacheStatistics
    {
        private final static String NAME = "JDBj Prepared Statement Cache";

        PreparedStatementCacheStatistics()
        {
            super (NAME);
        }

        /**
         * Returns the TOTAL number of available Statements in the PS Cache
         */
        public int getNumberOfEntries ()
        {
            // Reads the counter shared by every pooled connection, so it is the total across all
            // pools, narrowed to int.
            return (int) sTotalCachedStatements.get ();
        }
    }

}
