package com.brivoza.database.impl.audit;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.physical.JDBTableExistence;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.cfrconfig.CFRConfigEntry;
import com.brivoza.database.services.cfrconfig.CFRConfigLookupService;
import com.brivoza.database.services.pathcode.PathcodeEntry;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

import java.sql.Connection;

/**
 * Works out the 21 CFR 11 audit status of a table for the session's environment from the audit
 * table configuration (code 5): 1 when the table is not audited, 2 when it is audited and its
 * audit table exists in the table's data source, 3 when it is configured for auditing but its
 * audit table is missing or configured for another data source.
 */
class CFRAuditConfig {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(CFRAuditConfig.class);

    /**
     * Status codes returned by getAuditStatus; callers compare against these constants, so their
     * values must stay distinct.
     */
    static final int NOT_AUDITED = 1;
    static final int AUDITED = 2;
    static final int CONFLICT = 3;

    /** Configuration code of the audit table entries. */
    private static final String AUDIT_TABLE_CODE = "5";

    private Session mSession;
    private DatabaseDataSource mDataSource;
    private Connection mConnection;
    private CFRConfigLookupService mConfigLookupService;
    private PathcodeLookupService mPathcodeLookupService;

    /**
     * @param handle the handle of the audited connection.
     * @param serviceDatabaseAccess the connection that reads the configuration.
     * @param specMap the spec map of the audited connection.
     * @param dataSource the data source of the audited tables.
     * @param connection an open connection to that data source.
     */
    CFRAuditConfig(JDBCondensedAccessHandle handle, JDBDatabaseAccess serviceDatabaseAccess,
                   Session session, SpecMap specMap, DatabaseDataSource dataSource,
                   Connection connection, ObjectLookupService objectLookupService)
        throws JDBException {
        mSession = session;
        mDataSource = dataSource;
        mConnection = connection;
        mConfigLookupService = new CFRConfigLookupService(serviceDatabaseAccess,
            JDBBootstrapCaches.getBootstrapServiceCache(), session, objectLookupService);
        mPathcodeLookupService = new PathcodeLookupService(serviceDatabaseAccess,
            JDBBootstrapCaches.getBootstrapServiceCache(), session, objectLookupService);
    }

    /**
     * Missing setup is reported as a status, not an exception: no path code for the session
     * environment, no configuration entry, or an auditing flag other than 1 all give NOT_AUDITED.
     * Only the first entry is read when several match.
     */
    int getAuditStatus(JDBTable table) throws JDBException {
        String environment = mSession.getEnvironment();
        PathcodeEntry pathcodeEntry = mPathcodeLookupService.getPathcodeInformation(environment);
        if (pathcodeEntry == null) {
            return NOT_AUDITED;
        }
        CFRConfigEntry[] entries = mConfigLookupService.get(AUDIT_TABLE_CODE, environment,
            table.getName(), pathcodeEntry.getPathcode());
        if (entries.length == 0 || entries[0].getTableAuditingFlag() != 1) {
            return NOT_AUDITED;
        }
        String shadowTable = entries[0].getShadowTable();
        // Only the data source name from the lookup is trimmed; the configured name is compared as
        // returned, so both must match exactly after that trim.
        boolean sameDataSource = entries[0].getDataSource().equals(mDataSource.getName().trim());
        // The cheap checks come first, so the table existence query runs only when the data
        // sources match and a shadow table is named; an empty name gives CONFLICT.
        if (sameDataSource && shadowTable.length() > 0
            && JDBTableExistence.isTableExist(mDataSource, mConnection, shadowTable)) {
            return AUDITED;
        }
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_JDBJ, "Audit table " + shadowTable + " of " + table.getName()
                + " is missing or not in data source " + mDataSource.getName(), null, null, null);
        }
        return CONFLICT;
    }
}
