/*
 * Decides, for one environment, whether daylight-saving rules should be read from table F00085A
 * instead of the older F00085. The constructor takes the environment from the session, builds a
 * spec map over the spec data source and a condensed access handle, then creates pathcode and OMW
 * detail lookup services over the service data source. isF00085ATable finds the environment's
 * pathcode and compares its apps release with E90. For earlier releases it also requires F00085A
 * to be checked in to OMW, to have a table spec and to exist physically in its mapped data source.
 * A JDBException in any of these steps makes it return false.
 */
package com.brivoza.database.impl.audit;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.physical.JDBTableExistence;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.omw.OLDetailLookupService;
import com.brivoza.database.services.pathcode.AppsReleaseInfo;
import com.brivoza.database.services.pathcode.PathcodeEntry;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.spec.SerializedSpecMap;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectType;
import com.brivoza.system.security.Session;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Every field is assigned only during construction; the only resource a call holds is the JDBC
 * connection that isF00085ATable opens and closes itself.
 */
public class DSTConfig {

    /**
     * Passed to the connection manager when a connection to F00085A's data source is opened.
     */
    private  JDBCondensedAccessHandle mHandle;
    private  Session                mUserSession;
    /**
     * Only used in debug messages; every lookup in isF00085ATable uses that method's environment
     * argument instead.
     */
    private  String                 mEnvironment;
    /**
     * Used only to fetch F00085A's table spec; a null spec is treated as the table having no spec.
     */
    private  SpecMap                mSpecMap;
    private  PathcodeLookupService mPathcodeLookupService;
    /**
     * Used to check whether F00085A is checked in to OMW for the resolved pathcode.
     */
    private  OLDetailLookupService  mOldetailLookupService;
    private  ObjectLookupService mObjectLookupService;
    /**
     * Passed to the apps release comparison, which needs service data access.
     */
    private  JDBDatabaseAccess      mServiceDatabaseAccess;


    private static E1Logger sE1Logger =
        JdeLog.getE1Logger
        (com.brivoza.database.impl.audit.DSTConfig.class);

    /**
     * One name is used for the OMW check, the spec reference, the data source lookup and the
     * physical existence check.
     */
    private static final String F00085A = "F00085A";
    /**
     * Passed with the table name and pathcode to isOMWTable as the status code to match.
     */
    private static final String STATUSCODE_VALUE = "1";
    /**
     * Constructor.
     */
    public DSTConfig ( Session usersession,
                       JDBDatabaseAccess servicedatabaseaccess,
                       ObjectLookupService objectlookupservice,
                       JDBDatabaseAccess specDatabaseAccess)
        throws JDBException
    {
        // Initialize environment to prevent repetitive calls.
        mEnvironment = usersession.getEnvironment();

        // Kept so that F00085A can later be mapped to its database data source.
        mObjectLookupService = objectlookupservice;

        // Specs are read through specDatabaseAccess, backed by the bootstrap spec cache.
        mSpecMap = new SerializedSpecMap(usersession,
                                                specDatabaseAccess,
                                                JDBBootstrapCaches.
                                                getBootstrapSpecCache());

        // Initialize access handle for condensed access.
        mHandle = new
            JDBCondensedAccessHandle(JDBSystemProperties.
                                         getInstance());
        mUserSession = usersession;
        mServiceDatabaseAccess = servicedatabaseaccess;


        // Runs last, after mUserSession and mServiceDatabaseAccess are set, and uses the same
        // session and object lookup service as the rest of the constructor.
        initializeTableLookupService(servicedatabaseaccess,
                                     usersession,
                                     objectlookupservice);
    }

    /*
     * Initialize Omw services
     */
    private void
    initializeTableLookupService(JDBDatabaseAccess servicedatabaseaccess,
                                 Session usersession,
                                 ObjectLookupService objectlookupservice)
        throws JDBException
    {
        // Each lookup service is given the bootstrap service cache along with the service data
        // access.
        mPathcodeLookupService = new PathcodeLookupService
                (servicedatabaseaccess,
                 JDBBootstrapCaches.getBootstrapServiceCache(),
                 usersession,
                 objectlookupservice);
        mOldetailLookupService = new OLDetailLookupService
            (servicedatabaseaccess,
             JDBBootstrapCaches.getBootstrapServiceCache(),
             usersession,
             objectlookupservice);
    }

    /**
     * Determines if the new table F00085A is to be used for the specified
     * environment. From apps release E90 on it is always used; before
     * that the table must be checked in to OMW, have a table spec and
     * exist physically.
     * @param environment environment to check
     * @return true if F00085A is to be used for daylight savings rules,
     * false otherwise
     */
    public
        boolean isF00085ATable(String environment) throws JDBException
    {
        // This flag is never set to true, so every return of it yields false; the two paths that
        // choose F00085A return true directly.
        boolean useF00085AForDST = false;
        // Opened only in the pre-E90 branch; the finally block closes it whenever it is non-null,
        // so returns made after it is opened still release it.
        Connection dbConnection = null;

        try
        {
            //Get pathcode from pathcode lookup service.
            String pathcode = null;
            PathcodeEntry pathCodeEntry =
                mPathcodeLookupService.getPathcodeInformation(environment);

            // With no pathcode the OMW check cannot be made, so the method returns false before
            // comparing releases.
            if (pathCodeEntry != null)
            {
                pathcode = pathCodeEntry.getPathcode();
            }
            else
            {
                if( sE1Logger.isDebug() )
                {
                    StringBuffer buf = new StringBuffer(286);
                    buf.append("isF00085ATable(): ");
                    buf.append("Unable to retrieve pathcode for environment ");
                    buf.append(mEnvironment);
                    buf.append("using old table F00085 for daylight savings rules");

                    sE1Logger.debug(LogUtils.SYS_JDBJ,
                                    buf.toString(),
                                    null,
                                    null,
                                    null);
                }

                return useF00085AForDST;

            }

            //Get apps release
            int comparisonResult;
            try {
                // Compares this environment's apps release with E90; a negative result means an
                // earlier release. For example, a release below E90 goes through the OMW, spec and
                // table checks, while E90 or later returns true at once.
                comparisonResult = AppsReleaseInfo.getSingleton().compareAppsRelease(mServiceDatabaseAccess,
                                                                                     environment,
                                                                                     "E90");
            } catch (Exception e) {
                // A JDBException is rethrown so that the outer catch logs it and returns false;
                // any other exception is logged here and also returns false.
                if (e instanceof JDBException) throw (JDBException) e;

                //Other errors obtaining or comparing the apps release fall
                //back to the old table.
                if( sE1Logger.isDebug() )
                {
                    StringBuffer buf = new StringBuffer(286);
                    buf.append("isF00085ATable(): ");
                    buf.append("Unexpected errors determining if F00085A table exists for environment, ");
                    buf.append(mEnvironment);
                    buf.append(".  using old table F00085 for daylight savings rules.  Error: " + e.getMessage());

                    sE1Logger.debug(LogUtils.SYS_JDBJ,
                                    buf.toString(),
                                    null,
                                    null,
                                    e);
                }

                return useF00085AForDST;
            }

            // Before Apps Release E90
            if (comparisonResult < 0)
            {
                //Find out if the table is checked in to OMW for this pathcode
                if (mOldetailLookupService.isOMWTable(F00085A, pathcode, STATUSCODE_VALUE))
                {
                    Object tableSpec = null;

                    try
                    {
                        // Check If Spec is present
                        SpecReference reference = new SpecReference(F00085A, SpecType.TABLE);

                        // A SpecException is swallowed and leaves tableSpec null, so it is handled
                        // exactly like a missing spec.
                        tableSpec = mSpecMap.getSpec(reference);
                    }
                    catch (SpecException e)
                    {
                        ;
                    }

                    // No, Does spec exists?
                    if (tableSpec == null)
                    {
                        if( sE1Logger.isDebug() )
                        {
                            StringBuffer buf = new StringBuffer(100);
                            buf.append("There is no table spec for ");
                            buf.append(F00085A);
                            buf.append(" for pathcode ");
                            buf.append(pathcode);
                            buf.append("Using old table F00085 for daylight savings rules. ");

                            sE1Logger.debug(LogUtils.SYS_JDBJ,
                                            buf.toString(),
                                            null,
                                            null,
                                            null);
                        }

                        return useF00085AForDST;
                    }

                    DatabaseDataSource dataSource = null;
                    try {
                        // A missing data source is wrapped in a JDBException, which the outer
                        // catch turns into a false result.
                        dataSource = mObjectLookupService.getDatabaseDataSource(F00085A,
                                                                                ObjectType.TABLE);
                    } catch (DataSourceNotFoundException e) {
                        throw new JDBException(JDBErrorCode.DATA_SOURCE_NOT_FOUND, e);
                    }


                    JDBConnectionManager connectionManager =
                        JDBConnectionManager.getInstance();

                    // Signs on with the session's credentials for F00085A's data source; the outer
                    // getConnection call returns an object whose own getConnection method yields
                    // the java.sql.Connection that the finally block closes.
                    dbConnection = connectionManager.
                        getConnection(mHandle, dataSource,
                                      mUserSession.
                                      getDatabaseSignon
                                      (dataSource)).getConnection();

                    // Checks for the table with the connection just opened; both outcomes return
                    // while it is still open and rely on the finally block to close it.
                    if (!JDBTableExistence.
                        isTableExist(dataSource, dbConnection, F00085A))
                    {
                        if( sE1Logger.isDebug() )
                        {
                            StringBuffer buf = new StringBuffer(80);
                            buf.append(F00085A).append(" ");
                            buf.append("physical table does not exist. ");
                            buf.append(" Using old table F00085 for daylight savings rules.");

                            sE1Logger.debug(LogUtils.SYS_JDBJ,
                                            buf.toString(),
                                            null,
                                            null,
                                            null);
                        }

                        return useF00085AForDST;
                    }
                    else
                    {
                        if( sE1Logger.isDebug() )
                        {
                            StringBuffer buf = new StringBuffer(286);
                            buf.append("Using new table F00085A for daylight savings rules.");

                            sE1Logger.debug(LogUtils.SYS_JDBJ,
                                            buf.toString(),
                                            null,
                                            null,
                                            null);
                        }

                        return true;
                    }
                }
                else
                {
                    if( sE1Logger.isDebug() )
                    {
                        StringBuffer buf = new StringBuffer(80);
                        buf.append(F00085A).append(" ");
                        buf.append("table does not exist in OMW. ");
                        buf.append("Using old table F00085 for daylight savings rules.");

                        sE1Logger.debug(LogUtils.SYS_JDBJ,
                                        buf.toString(),
                                        null,
                                        null,
                                        null);
                    }

                    return useF00085AForDST;
                }
            }
            else // Apps release E90 and above always use the F00085A table.
            {
                if( sE1Logger.isDebug() )
                {
                    StringBuffer buf = new StringBuffer(286);
                    buf.append("Using new table F00085A for daylight savings rules.");

                    sE1Logger.debug(LogUtils.SYS_JDBJ,
                                    buf.toString(),
                                    null,
                                    null,
                                    null);
                }

                // From E90 on, none of the OMW, spec or physical table checks are made.
                return true;
            }
        }
        catch (JDBException ex)
        {
            // Covers JDBExceptions from the pathcode lookup, the OMW check, the data source
            // lookup, the connection and the table existence check, all of which end in false.
            if( sE1Logger.isDebug() )
            {
                StringBuffer buf = new StringBuffer(286);
                buf.append("isF00085ATable(): ");
                buf.append("Errors determining if F00085A table exists for environment, ");
                buf.append(mEnvironment);
                buf.append(".  using old table F00085 for daylight savings rules.  Error: " + ex.getMessage());

                sE1Logger.debug(LogUtils.SYS_JDBJ,
                                buf.toString(),
                                null,
                                null,
                                ex);
            }

            //Fall back to the old table without throwing.
            return useF00085AForDST;
        }
        finally
        {
            // If closing fails, the SQLException is wrapped in a JDBException thrown from this
            // finally block, which replaces whatever value the try or catch block was about to
            // return.
            if (dbConnection != null)
            {
                try
                {
                    dbConnection.close();
                }
                catch (SQLException ex)
                {
                    throw new JDBException(ex);
                }
            }

        }
    }

}
