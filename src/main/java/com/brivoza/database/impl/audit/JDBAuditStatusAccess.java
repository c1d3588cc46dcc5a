/*
 * Intercepts delete, insert and update on a delegating physical-access chain. Before forwarding
 * each call to the wrapped access, it resolves the table's audit status through one CFRAuditConfig
 * built per instance. It records that status on the parameters, where a delegate such as
 * JDBAuditRecordAccess compares it with CFRAuditConfig.AUDITED. A conflicting configuration stops
 * the call before any DML reaches the wrapped access.
 */
package com.brivoza.database.impl.audit;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

/**
 * Audit Status access will initialize table audit status 
 * based on configuration.
 */
public class JDBAuditStatusAccess extends JDBPhysicalAccessDelegate {

    private String mSignOnUser;
    private DatabaseDataSource mDataSource;
    private CFRAuditConfig mCfrAuditConfig;

    public JDBAuditStatusAccess(
        JDBDatabaseAccess dba,
        JDBCondensedAccessHandle handle,
        JDBPhysicalAccess access,
        SpecMap specMap,
        JDBPhysicalAccess dataServiceAccess, 
        Session session, 
        ObjectLookupService objectLookupService)
        throws JDBException {
        super(handle, access);
        mSignOnUser = session.getUser();
        mDataSource = dataServiceAccess.getDataSource();
        // The config is given the data service's data source and connection, so audit status is
        // judged against the database holding the table data, not the handle's own access.
        mCfrAuditConfig = new CFRAuditConfig(
            handle,
            dba,
            session,
            specMap,
            mDataSource,
            dataServiceAccess.getConnection(),
            objectLookupService);
    }

    public long delete(JDBDeleteParameters params) throws JDBException {
        // Checking first means a conflict exception leaves the database untouched, and the status
        // is set on params before the wrapped delete reads it.
        checkTableAuditStatus(params);
        return super.delete(params);     
    }

    public long insert(JDBInsertParameters params) throws JDBException {
        checkTableAuditStatus(params);
        return super.insert(params);
    }

    public long update(JDBUpdateParameters params) throws JDBException {
        checkTableAuditStatus(params);
        return super.update(params);
    }

    /**
     * Initializes table audit status based on audit setting as well
     * as existence of audit components. A conflicting audit
     * configuration (status 3) throws an error.
     */
    private void checkTableAuditStatus(JDBParameters params)
        throws JDBException {
        JDBTable table = (JDBTable) params.getDatabaseObject();
        int auditStatus = mCfrAuditConfig.getAuditStatus(table);

        // The error names both the table and the data source so the conflicting configuration can
        // be located.
        if (auditStatus == CFRAuditConfig.CONFLICT) {
            throw new JDBException(
                JDBErrorCode.INVALID_DML_CONFLICT_AUDIT_CONFIG,
                table.getName(),
                mDataSource.getName());
        }
        // Each call overwrites any status already on params, so the value downstream always
        // reflects the current configuration lookup.
        params.setAuditStatus(auditStatus);
    }

}
