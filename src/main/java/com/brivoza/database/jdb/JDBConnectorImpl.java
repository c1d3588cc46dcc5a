/*
 * Opens database connections for a signed-on session. The public connect overloads first sign the
 * user on through JDBSignon and mark the session as owned by the new connection. The
 * JDBSystemConnector overloads take a session the caller already holds. Every full connection
 * first opens a spec connection and a second logical connection through the system lookup service.
 * It then stacks logical, security, business view and auto-signoff layers over a physical
 * connection factory for the user lookup service. newFacade adds usage tracking, the token and the
 * expander on top. The named-data-source overloads build that user lookup service from one row of
 * the data source master table.
 */
package com.brivoza.database.jdb;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.businessview.JDBBusinessViewAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessExpander;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessFactory;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.logical.JDBLogicalConnection;
import com.brivoza.database.impl.physical.JDBConnectionManager;
import com.brivoza.database.impl.retry.JDBRetryAccess;
import com.brivoza.database.impl.security.JDBSecurityAccess;
import com.brivoza.database.impl.signon.JDBAutoSignoffAccess;
import com.brivoza.database.impl.signon.JDBSignon;
import com.brivoza.database.impl.standalone.JDBStandaloneTransformAccess;
import com.brivoza.database.impl.token.JDBCondensedAccessToken;
import com.brivoza.database.impl.usage.JDBUsageTrackingAccess;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.bootstrap.JDBBootstrapSpecMap;
import com.brivoza.database.services.security.SecurityTableManager;
import com.brivoza.database.services.spec.SerializedSpecMap;
import com.brivoza.services.ServiceException;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.MalformedDataSourceException;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectLookupServiceLoader;
import com.brivoza.services.objectlookup.SimpleObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;

import java.util.Properties;

/**
 * The connector loaded by name by {@link JDB} and {@link JDBSystem}.  It signs
 * the user on through {@link JDBSignon} and stacks the layers of a server
 * connection, as {@link JDBStandalone} does for a standalone one: the logical
 * connection over a {@link JDBPhysicalConnectionFactory}, row and column
 * security, business view access, usage tracking, the session's token and the
 * condensed access facade.
 */
public class JDBConnectorImpl implements JDBConnector, JDBSystemConnector
{
    /**
     * Used only by newFacade, to log the layer chain of each new facade at debug level.
     */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBConnectorImpl.class);

    /**
     * The data source master table and the columns a data source is built from.
     */
    private static final JDBTable DATA_SOURCE_TABLE = new JDBTable("F98611");

    /**
     * getDataSourceLookupService reads each of these fifteen columns back by name, so any column
     * added here needs a matching read there. OMDATP is also the key matched against the requested
     * data source name.
     */
    private static final String[] DATA_SOURCE_FIELDS = { "OMDATP", "OMDSTP", "OMSRVR", "OMDATB",
        "OMOOWN", "OMLL", "OMOMDS", "OMOMJD", "OMOCMB", "OMSVRPORT", "OMDATB2", "OMLOBFLG",
        "OMOCM3", "OMUNICODE", "OMDBINST" };

    public JDBConnectorImpl()
    {
    }

    //--------------------------------------------------------------------------
    // JDBConnector
    //--------------------------------------------------------------------------

    public JDBDatabaseAccess connect(String user, String password, String environment,
        SpecMap specMap) throws JDBException
    {
        // Without an explicit role, the connection is opened for JDB.ALL_ROLES.
        return connect(user, password, environment, JDB.ALL_ROLES, specMap);
    }

    public JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        SpecMap specMap) throws JDBException
    {
        return connect(securityToken, environment, JDB.ALL_ROLES, specMap);
    }

    public JDBDatabaseAccess connect(String user, String password, String environment,
        String role, SpecMap specMap) throws JDBException
    {
        // The session signed on here is passed with ownsSession true, so closing the connection
        // also signs it off. The null lookup service makes the private connect look one up for the
        // session.
        return connect(JDBSignon.signon(user, password, environment, role), null, specMap, true);
    }

    public JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, SpecMap specMap) throws JDBException
    {
        return connect(JDBSignon.signon(securityToken, environment, role), null, specMap, true);
    }

    public JDBDatabaseAccess connect(String user, String password, String environment,
        String role, String dataSourceName, SpecMap specMap) throws JDBException
    {
        Session session = JDBSignon.signon(user, password, environment, role);
        try {
            // User objects resolve through the named data source, while specs and the audit and
            // security tables still go through the session's own lookup service.
            return connect(session, getObjectLookupService(session, null),
                getDataSourceLookupService(session, dataSourceName), specMap, true);
        } catch (JDBException e) {
            // no connection took the session signed on here
            session.signoff();
            throw e;
        }
    }

    public JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, String dataSourceName, SpecMap specMap) throws JDBException
    {
        Session session = JDBSignon.signon(securityToken, environment, role);
        return connect(session, getObjectLookupService(session, null),
            getDataSourceLookupService(session, dataSourceName), specMap, true);
    }

    public JDBDatabaseAccess connect(String user, String password, String environment,
        String role, DatabaseDataSource dataSource, SpecMap specMap) throws JDBException
    {
        Session session = JDBSignon.signon(user, password, environment, role);
        // The given data source is wrapped as the user lookup service. The system lookup service
        // is still found for the session.
        return connect(session, getObjectLookupService(session, null),
            new SimpleObjectLookupService(dataSource), specMap, true);
    }

    public JDBDatabaseAccess connect(SecurityToken securityToken, String environment,
        String role, DatabaseDataSource dataSource, SpecMap specMap) throws JDBException
    {
        Session session = JDBSignon.signon(securityToken, environment, role);
        return connect(session, getObjectLookupService(session, null),
            new SimpleObjectLookupService(dataSource), specMap, true);
    }

    public JDBDatabaseAccess connectExtendedToken(String user, String password, String environment,
        String role, SpecMap specMap) throws JDBException
    {
        // Differs from the plain user and password overload only in using the extended signon.
        return connect(JDBSignon.extendedSignon(user, password, environment, role), null, specMap, true);
    }

    //--------------------------------------------------------------------------
    // JDBSystemConnector
    //--------------------------------------------------------------------------

    public JDBDatabaseAccess connect(Session session, ObjectLookupService objectLookupService)
        throws JDBException
    {
        // A null spec map makes the private connect build serialized specs from the spec
        // connection.
        return connect(session, objectLookupService, null);
    }

    /**
     * A null spec map stands for the session's serialized specs.
     */
    public JDBDatabaseAccess connect(Session session, ObjectLookupService objectLookupService,
        SpecMap specMap) throws JDBException
    {
        // ownsSession is false here, so closing the connection leaves the caller's session signed
        // on.
        return connect(session, objectLookupService, specMap, false);
    }

    /**
     * Builds only the logical connection and the facade, without the security, business view or
     * auto-signoff layers. The factory gets the connection for each data source from the pooled
     * connection manager, using the session's signon for that data source. It then wraps that
     * connection in a retry layer and a transform layer.
     */
    public JDBDatabaseAccess getPhysicalConnection(final Session session) throws JDBException
    {
        final ObjectLookupService ols = getObjectLookupService(session, null);
        JDBPhysicalAccessFactory factory = new JDBPhysicalAccessFactory() {
            public JDBPhysicalAccess newPhysicalAccess(JDBCondensedAccessHandle handle,
                DatabaseDataSource dataSource, JDBDatabaseObject defaultDBO, String transactionID)
                throws JDBException
            {
                DatabaseSignon signon = session.getDatabaseSignon(dataSource);
                JDBPhysicalAccess physical = JDBConnectionManager.getInstance().getConnection(
                    handle, dataSource, signon, ols);
                return new JDBStandaloneTransformAccess(handle,
                    new JDBRetryAccess(handle, physical, signon), dataSource, signon, ols);
            }

            public JDBPhysicalAccess newPhysicalAccess(JDBCondensedAccessHandle handle,
                DatabaseDataSource[] dataSources, JDBDatabaseObject defaultDBO, String transactionID)
                throws JDBException
            {
                // A request for several data sources is served from the first one alone, so an
                // empty array throws ArrayIndexOutOfBoundsException.
                return newPhysicalAccess(handle, dataSources[0], defaultDBO, transactionID);
            }
        };
        // One handle per connection. Every layer built on it shares that handle, and newFacade
        // later stores the public facade in it.
        JDBCondensedAccessHandle handle = new JDBCondensedAccessHandle(JDBSystemProperties.getInstance());
        JDBCondensedAccess node = new JDBLogicalConnection(handle, session.getUser(), ols, factory);
        return newFacade(session, handle, node);
    }

    public JDBDatabaseAccess getLogicalConnection(Session session, ObjectLookupService objectLookupService)
        throws JDBException
    {
        // A null serviceAccess leaves out the security and auto-signoff layers. The bootstrap spec
        // map means no spec connection is needed, and ownsSession false keeps the session alive
        // after close.
        return newConnection(session, getObjectLookupService(session, objectLookupService),
            JDBBootstrapSpecMap.getInstance(), null, null, false);
    }

    /**
     * The serialized spec tables are system tables, so this is a logical connection.
     */
    public JDBDatabaseAccess getSpecConnection(Session session, ObjectLookupService objectLookupService)
        throws JDBException
    {
        return getLogicalConnection(session, objectLookupService);
    }

    //--------------------------------------------------------------------------
    // Helpers
    //--------------------------------------------------------------------------

    private JDBDatabaseAccess connect(Session session, ObjectLookupService objectLookupService,
        SpecMap specMap, boolean ownsSession) throws JDBException
    {
        // The same lookup service serves both the system and the user side of the connection.
        ObjectLookupService ols = getObjectLookupService(session, objectLookupService);
        return connect(session, ols, ols, specMap, ownsSession);
    }

    /**
     * Connects the session to the data sources of userOls.  The specs, when
     * none are given, and the audit configuration are read through systemOls.
     * Closing the connection closes those two connections, and signs the session
     * off when the connection owns it (it was signed on for this connection).
     */
    private JDBDatabaseAccess connect(Session session, ObjectLookupService systemOls,
        ObjectLookupService userOls, SpecMap specMap, boolean ownsSession) throws JDBException
    {
        // The spec connection is opened first, because a serialized spec map, when one is needed,
        // reads through it.
        JDBDatabaseAccess specConnection = getSpecConnection(session, systemOls);
        if (specMap == null) {
            specMap = new SerializedSpecMap(session, specConnection,
                JDBBootstrapCaches.getBootstrapSpecCache());
        }
        // A second logical connection becomes serviceAccess. Passing it turns on the security and
        // auto-signoff layers.
        return newConnection(session, userOls, specMap, getLogicalConnection(session, systemOls),
            specConnection, ownsSession);
    }

    /**
     * Stacks the layers of a server connection.
     *
     * @param serviceAccess Connection to the system tables for the audit and
     *      security layers, or null for a connection without them.
     * @param specConnection The spec connection, closed with serviceAccess.
     */
    private JDBDatabaseAccess newConnection(Session session, ObjectLookupService ols,
        SpecMap specMap, JDBDatabaseAccess serviceAccess, JDBDatabaseAccess specConnection,
        boolean ownsSession) throws JDBException
    {
        // This handle is created fresh for this stack, and every layer below and the facade above
        // share it.
        JDBCondensedAccessHandle handle = new JDBCondensedAccessHandle(JDBSystemProperties.getInstance());
        // Currency triggers are not called: no setting in this program turns on a currency
        // environment.
        JDBPhysicalConnectionFactory factory = new JDBPhysicalConnectionFactory(session,
            JDBConnectionManager.getInstance(), specMap, false, ols, serviceAccess);
        JDBCondensedAccess node = new JDBLogicalConnection(handle, session.getUser(), ols, factory);
        // Row and column security works on the tables, so it sits below business views.
        if (serviceAccess != null) {
            // The security layer loads its rules through serviceAccess, backed by the bootstrap
            // security cache.
            node = new JDBSecurityAccess(handle, node,
                new SecurityTableManager(serviceAccess, JDBBootstrapCaches.getBootstrapSecurityCache()),
                specMap, session);
        }
        // Business views are added on every connection, including logical ones that have no
        // security layer beneath them.
        node = new JDBBusinessViewAccess(handle, node, specMap);
        if (serviceAccess != null) {
            // The auto-signoff layer holds serviceAccess, the spec connection and the ownership
            // flag. Per the connect javadoc, closing the connection closes those two connections
            // and signs off an owned session.
            node = new JDBAutoSignoffAccess(handle, node, session, serviceAccess, specConnection,
                ownsSession);
        }
        // Every stack, physical or full, ends with the same facade layers.
        return newFacade(session, handle, node);
    }

    /**
     * Adds usage tracking, the session's token when it has one, and the facade.
     */
    private JDBDatabaseAccess newFacade(Session session, JDBCondensedAccessHandle handle,
        JDBCondensedAccess node) throws JDBException
    {
        // The layers go from the inside out. Usage tracking wraps the stack, the token wraps that
        // when the session has one, and the expander is outermost.
        node = new JDBUsageTrackingAccess(handle, node);
        if (session.getToken() != null) {
            node = new JDBCondensedAccessToken(handle, node, session.getToken());
        }
        JDBCondensedAccessExpander jdbAccess = new JDBCondensedAccessExpander(node);
        // The trigger layer hands this facade to the business functions it calls.
        handle.setPublicLogicalConnection(jdbAccess);
        // The layer chain is traced only when debug logging is on, so ordinary connects pay
        // nothing for it.
        if (sE1Logger.isDebug()) {
            Chain m = Chain.trace(jdbAccess);
            sE1Logger.debug(LogUtils.SYS_JDBJ, "Msg " + m, null, null, null);
        }
        return jdbAccess;
    }

    /**
     * Returns the given lookup service, or when it is null the one found for
     * the session by {@link ObjectLookupServiceLoader}.
     */
    private ObjectLookupService getObjectLookupService(Session session, ObjectLookupService ols)
        throws JDBException
    {
        // A lookup service the caller passes in is returned as is. Only a null one triggers a
        // search for the session.
        if (ols != null) {
            return ols;
        }
        Properties properties = new Properties();
        properties.put("session", session);
        try {
            return ObjectLookupServiceLoader.findService(properties);
        } catch (ServiceException e) {
            // A failed search is reported as DATA_SOURCE_NOT_FOUND, with the service error as its
            // cause.
            throw new JDBException(JDBErrorCode.DATA_SOURCE_NOT_FOUND, e, e.getMessage());
        }
    }

    /**
     * Returns a lookup service that maps every object to the named data source,
     * read from the data source master table.
     */
    private ObjectLookupService getDataSourceLookupService(Session session, String dataSourceName)
        throws JDBException
    {
        // A short-lived logical connection reads the master row. The finally block closes it
        // whether or not the select throws.
        JDBDatabaseAccess control = getLogicalConnection(session, null);
        JDBFieldMap row;
        try {
            row = control.selectSingleRow(DATA_SOURCE_TABLE, DATA_SOURCE_FIELDS,
                new JDBFieldComparison("OMDATP", JDBComparisonOp.EQ, dataSourceName), null);
        } finally {
            control.close();
        }
        // A name with no master row fails as DATA_SOURCE_NOT_FOUND, carrying that name.
        if (row == null) {
            throw new JDBException(JDBErrorCode.DATA_SOURCE_NOT_FOUND, dataSourceName);
        }
        DatabaseDataSource dataSource;
        try {
            // Each column is trimmed before use. Most flags count as true only for "Y", for
            // example "Y " trims to "Y" and gives true. OMOCMB counts as true only for "1".
            dataSource = new BaseDatabaseDataSource(
                row.getString("OMDATP").trim(),
                DatabaseType.getInstance(row.getString("OMDSTP").trim()),
                row.getString("OMSRVR").trim(),
                row.getString("OMDATB").trim(),
                row.getString("OMOOWN").trim(),
                row.getString("OMLL").trim(),
                row.getString("OMOMDS").trim().equals("Y"),
                row.getString("OMOMJD").trim().equals("Y"),
                row.getString("OMOCMB").trim().equals("1"),
                row.getString("OMSVRPORT").trim(),
                row.getString("OMDATB2").trim(),
                row.getString("OMLOBFLG").trim().equals("Y"),
                row.getString("OMOCM3").trim().equals("Y"),
                row.getString("OMUNICODE").trim().equals("Y"),
                row.getString("OMDBINST").trim());
        } catch (MalformedDataSourceException e) {
            // A row that BaseDatabaseDataSource rejects becomes INVALID_DATASOURCE_PARAMETERS,
            // keeping the original message.
            throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_PARAMETERS, e, e.getMessage());
        }
        // The single data source wraps into a lookup service that the callers use as the user side
        // of the connection.
        return new SimpleObjectLookupService(dataSource);
    }
}
