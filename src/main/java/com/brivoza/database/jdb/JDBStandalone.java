package com.brivoza.database.jdb;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.businessview.JDBBusinessViewAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessExpander;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.logical.JDBLogicalConnection;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.token.JDBCondensedAccessToken;
import com.brivoza.database.impl.usage.JDBUsageTrackingAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.SimpleObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityToken;

/**
 * This class is used to obtain a <code>JDBDatabaseAccess</code> for
 * standalone operation.  The connection is established from a user id
 * together with either a password or a security token.  The variants
 * taking a <code>SpecMap</code> additionally provide business view access.
 */
public class JDBStandalone
{
    /* JDBConnectionManager - pool manager instance */
    private static JDBConnectionManager sConnectionManager = 
        JDBConnectionManager.getInstance();
    
    /* JDEBase logging facility */
    private static E1Logger sE1Logger = 
        JdeLog.getE1Logger(JDBStandalone.class);
                                                     
    /* System properties instance */
    private static JDBSystemProperties sSystemProperties =
        JDBSystemProperties.getInstance();
    
    /* Static initializer to log version information */
    static
    {
        // Runs once on class load, before any connect call.
        JDBVersion.initialize();
    }
    
    /* Constructor - private */
    private JDBStandalone()
    {
    }

    /**
     * Connects with a user id and password to the given data source.
     *
     * @param userId the supplied user id
     * @param password the supplied password
     * @param dataSource the database data source
     */
    static public JDBDatabaseAccess connect( String userId, String password, 
                                             DatabaseDataSource dataSource)
        throws JDBException, NullPointerException
    {
        // Arguments are checked in order and the first null one names the exception, so a call
        // with several nulls reports only the first.
        if( userId == null )
            throw new NullPointerException( "user" );
        else if( password == null )
            throw new NullPointerException( "password" );
        else if ( dataSource == null )
            throw new NullPointerException( "dataSource" );
        else
            return connect( userId, password, 
                            new SimpleObjectLookupService( dataSource ) );
    } /* connect( ... ) method */

    /**
     * Connects with a user id and a nonempty security token to the given
     * data source.
     *
     * @param userId the supplied user id
     * @param token the supplied token
     * @param dataSource the database data source
     */
    static public JDBDatabaseAccess connect( String userId, 
                                             SecurityToken token, 
                                             DatabaseDataSource dataSource )
        throws JDBException, NullPointerException
    {
        // error checking
        if( userId == null )
            throw new NullPointerException( "user" );
        else if ( token == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken() == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken().length() == 0 )
            throw new NullPointerException( "token" );
        else if ( dataSource == null )
            throw new NullPointerException( "dataSource" );
        else 
            return connect( userId, token, 
                            new SimpleObjectLookupService( dataSource ) );
    } /* connect( ... ) method */

    /**
     * Connects with a user id and password using the given object lookup
     * service.
     *
     * @param userId the supplied user id
     * @param password the supplied password
     * @param ols the object lookup service
     */
    static public JDBDatabaseAccess connect( String userId, String password, 
                                             ObjectLookupService ols )
        throws JDBException, NullPointerException
    {
        if( userId == null )
            throw new NullPointerException( "user" );
        else if( password == null )
            throw new NullPointerException( "password" );
        else if ( ols == null )
            throw new NullPointerException( "objectLookupService" );
            
        else
        {
            // Layers are built innermost first: logical connection, usage tracking, then the
            // condensed facade; each wraps the one before, so calls pass through them outward in.
            DatabaseSignon dbSignon = new DatabaseSignon( userId, password );

            // Create the base for the handle to create a connection
            JDBCondensedAccessHandle handle = 
                new JDBCondensedAccessHandle( sSystemProperties );
            
            // Create a LogicalConnection Node
            JDBLogicalConnection n = 
                new JDBLogicalConnection( handle, userId, ols, 
                                          new JDBStandaloneConnectionFactory( sConnectionManager,
                                                                              dbSignon, ols ));
                              
            // Create a UsageTracking Node
            JDBUsageTrackingAccess node =
                new JDBUsageTrackingAccess( handle, n );
            
            // Create the CondensedAccess facade
            JDBCondensedAccessExpander jdbAccess = new 
                JDBCondensedAccessExpander( node );

            if (sE1Logger.isDebug()) 
            {
                // The chain trace is built only when debug is on, since it walks the whole wrapper
                // stack.
                Chain m = Chain.trace( jdbAccess );
                sE1Logger.debug(LogUtils.SYS_JDBJ,
                                "msg " + m,
                                null,
                                null, null);
            }
            
            return jdbAccess;
        } /* else */

    } /* connect( ... ) method */

    /**
     * Connects with a user id and a nonempty security token using the given
     * object lookup service.
     *
     * @param userId the supplied user id
     * @param token the supplied token
     * @param ols the object lookup service
     */
    static public JDBDatabaseAccess connect( String userId, 
                                             SecurityToken token, 
                                             ObjectLookupService ols )
        throws JDBException, NullPointerException
    {

        // An empty token string is rejected the same way as a null one, with a
        // NullPointerException rather than an argument error.
        if( userId == null )
            throw new NullPointerException( "user" );
        else if ( token == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken() == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken().length() == 0 )
            throw new NullPointerException( "token" );
        else if ( ols == null )
            throw new NullPointerException( "objectLookupService" );
        else
        {
            // The token signon carries no password; the user id is still passed to the logical
            // connection separately.
            DatabaseSignon dbSignon = 
                new DatabaseSignon( token );

            JDBCondensedAccessHandle handle = new 
                JDBCondensedAccessHandle( sSystemProperties );

            JDBLogicalConnection n = 
                new JDBLogicalConnection( handle, userId, ols, 
                                          new JDBStandaloneConnectionFactory ( sConnectionManager,
                                                                               dbSignon, ols));
                              
            JDBUsageTrackingAccess node =
                new JDBUsageTrackingAccess( handle, n );

            JDBCondensedAccessToken tokenNode;
            try
            {
                // The token layer sits outside usage tracking, so token handling wraps the tracked
                // access.
                tokenNode = new JDBCondensedAccessToken( handle, node, token );
            }
            catch (Exception e)
            {
                // Any failure building the token layer is reported as one error code; the cause is
                // seen only in the debug log and is not chained.
                if (sE1Logger.isDebug())
                {
                    StringBuffer buffer = new StringBuffer(286);
                    buffer.append("Exception occured in the ");
                    buffer.append("JDBStandalone.connect(): ");
                    buffer.append("An Error occured while adding delegate ");
                    buffer.append("JDBCondensedAccessToken:");
                    buffer.append(e.toString());
                    buffer.append(" | User :");
                    buffer.append(userId);
 
                   
                    sE1Logger.debug(LogUtils.SYS_JDBJ, 
                                    buffer.toString(),
                                  null, null,
                                  null);
                }
                // The original exception is dropped here, so callers cannot tell why the token
                // layer failed.
                throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
            } 

            JDBCondensedAccessExpander jdbAccess = new 
                JDBCondensedAccessExpander( tokenNode );

            if (sE1Logger.isDebug()) 
            {
                Chain m = Chain.trace( jdbAccess );
                sE1Logger.debug(LogUtils.SYS_JDBJ, "Msg " + m,
                                null,
                                null, null);
            }

            return jdbAccess;

        } /* else */

    } /* connect( ... ) method */

    /**
     * Connects with a user id and password to the given data source, with
     * business view access based on the given spec map.
     *
     * @param userId the supplied user id
     * @param password the supplied password
     * @param dataSource the database data source
     * @param specMap the spec map
     */
    static public JDBDatabaseAccess connect( String userId, 
                                             String password, 
                                             DatabaseDataSource dataSource,
                                             SpecMap specMap )
        throws JDBException, NullPointerException
    {
        // Unlike the data-source variants without a spec map, dataSource is not checked here and
        // goes straight to the lookup service.
        if( userId == null )
            throw new NullPointerException( "user" );
        else if( password == null )
            throw new NullPointerException( "password" );
        else if ( specMap == null )
            throw new NullPointerException( "specMap" );
        else
        {
            ObjectLookupService ols = new 
                SimpleObjectLookupService( dataSource );   
            DatabaseSignon dbSignon = 
                new DatabaseSignon( userId, password );
                     
            JDBCondensedAccessHandle handle = 
                new JDBCondensedAccessHandle( sSystemProperties );

            JDBLogicalConnection n =
                new JDBLogicalConnection( handle, userId, ols,
                                          new JDBStandaloneWithSpecConnectionFactory( sConnectionManager, dbSignon,
                                                                                      specMap, ols));
                                            
            // Business view access sits between the logical connection and usage tracking, so
            // tracking sees business view calls, not their physical expansion.
            JDBBusinessViewAccess viewAccess = new JDBBusinessViewAccess( handle, n, specMap );

            // The spec map is used twice: by the business view layer and by the connection factory
            // below it.
            JDBUsageTrackingAccess node =
                new JDBUsageTrackingAccess( handle, viewAccess );
            
            JDBCondensedAccessExpander jdbAccess = new 
                JDBCondensedAccessExpander( node );
        
        if (sE1Logger.isDebug()) 
            {
                Chain m = Chain.trace( jdbAccess );
                sE1Logger.debug(LogUtils.SYS_JDBJ, 
                                " Msg " + m, 
                                null,
                                null, null);
            }

            return jdbAccess;
        } /* else */

    } /* connect( ... ) method */

    /**
     * Connects with a user id and a nonempty security token to the given
     * data source, with business view access based on the given spec map.
     *
     * @param userId the supplied user id
     * @param token the supplied token
     * @param dataSource the database data source
     * @param specMap the spec map
     */
    static public JDBDatabaseAccess connect( String userId, 
                                             SecurityToken token,
                                             DatabaseDataSource dataSource,
                                             SpecMap specMap )
        throws JDBException, NullPointerException
    {
        // error checking
        if( userId == null )
            throw new NullPointerException( "user" );
        else if ( token == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken() == null )
            throw new NullPointerException( "token" );
        else if ( token.getToken().length() == 0 )
            throw new NullPointerException( "token" );
        else if ( specMap == null )
            throw new NullPointerException( "specMap" );
        
        else
        {
            // dataSource is not null-checked in this variant before it is wrapped.
            ObjectLookupService ols = 
                new SimpleObjectLookupService( dataSource );              
            DatabaseSignon dbSignon = 
                new DatabaseSignon( token );

            JDBCondensedAccessHandle handle = 
                new JDBCondensedAccessHandle( sSystemProperties );

            JDBLogicalConnection n = 
                new JDBLogicalConnection( handle, userId, ols, 
                                          new JDBStandaloneWithSpecConnectionFactory( sConnectionManager, dbSignon,
                                                                                      specMap, ols));
                                          
            JDBBusinessViewAccess viewAccess = new JDBBusinessViewAccess( handle, n, specMap );

            JDBUsageTrackingAccess node =
                new JDBUsageTrackingAccess( handle, viewAccess );

            JDBCondensedAccessToken tokenNode;
            try
            {
                // Token failures are mapped to one error code, as in the token variant without a
                // spec map.
                tokenNode = new JDBCondensedAccessToken( handle, node, token );
            }
            catch (Exception e)
            {
                if (sE1Logger.isDebug())
                {
                    StringBuffer buffer = new StringBuffer(286);
                    buffer.append("Exception occured in the ");
                    buffer.append("JDBStandalone.connect():");
                    buffer.append(" An Error occured while adding ");
                    buffer.append("delegate JDBCondensedAccessToken:");
                    buffer.append(e.toString());
                    buffer.append(" | User :");
                    buffer.append(userId);
                    
                    sE1Logger.debug(LogUtils.SYS_JDBJ, 
                                    buffer.toString(),
                                  null, null, 
                                  null);
                }
                // The cause is not attached; only the debug log records it.
                throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
            }

            JDBCondensedAccessExpander jdbAccess = 
                new JDBCondensedAccessExpander( tokenNode );

            if (sE1Logger.isDebug())
            {
                Chain m = Chain.trace( jdbAccess );
                sE1Logger.debug(LogUtils.SYS_JDBJ,
                                "Msg " + m,
                                null,
                                null, null);
            }
                                    
            return jdbAccess;

        } /* else */

    } /* connect( ... ) method */

} /* class */
