package com.brivoza.database.impl.audit;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.audit.Context;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.abfullname.ABFullNameLookupService;
import com.brivoza.database.services.abfullname.ABNumberInformation;
import com.brivoza.database.services.abfullname.FullNameInformation;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.cfrconfig.CFRConfigEntry;
import com.brivoza.database.services.cfrconfig.CFRConfigLookupService;
import com.brivoza.database.services.pathcode.PathcodeEntry;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.serviceobj.F9500003;
import com.brivoza.database.services.serviceobj.F9500004;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectType;
import com.brivoza.system.security.Session;

/**
 * Records audit header and detail entries for database
 * update/insert/delete requests.
 *
 */

class DBChangeRecorder
{
    private static E1Logger sE1Logger =
        JdeLog.getE1Logger
            (com.brivoza.database.impl.audit.DBChangeRecorder.class);

    // Handles to the  services
    private JDBDatabaseAccess mServiceDatabaseAccess;
    private JDBServiceCache mServiceCache;

    // The user session
    private Session mUserSession;

    // Dataource of the table to be updated/inserted
    private String mDataSourceName;

    // Name full lookup service handle
    private ABFullNameLookupService mFullNameLookupService;

    // Path code lookup service handle
    private PathcodeLookupService mPathcodeLookupService;

    // Configuration lookup service handle
    private CFRConfigLookupService mCfrConfigLookupService;

    //------------------------------------------------------------------------
    //-- Constructor and initial setup
    //------------------------------------------------------------------------

    /**
     * Constructor.
     * @param serviceDatabaseAccess connection to the service data source
     * @param usersession user session object
     * @param dataSourceName data source of the table to be updated/inserted
     * @param objectlookupservice object lookup service
     */
    DBChangeRecorder(JDBDatabaseAccess serviceDatabaseAccess,
                     Session usersession,
                     String dataSourceName,
                     ObjectLookupService objectlookupservice)
        throws JDBException
    {

        mUserSession = usersession;
        mDataSourceName  = dataSourceName;

        mServiceDatabaseAccess = serviceDatabaseAccess;

        // Retrieve the bootstrap service cache
        mServiceCache = JDBBootstrapCaches.getBootstrapServiceCache();

        // All three lookup services share the service connection and the bootstrap service cache,
        // so their lookups read from the same data source and cache.
        mFullNameLookupService = new ABFullNameLookupService
                (serviceDatabaseAccess,
                 mServiceCache,
                 usersession,
                 objectlookupservice);

        mCfrConfigLookupService = new CFRConfigLookupService
                (serviceDatabaseAccess,
                 mServiceCache,
                 usersession,
                 objectlookupservice);

        mPathcodeLookupService = new PathcodeLookupService
                (serviceDatabaseAccess,
                 mServiceCache,
                 usersession,
                 objectlookupservice);
    }  // End of constructor


    //-------------------------------------------------------------------------
    //-- Audit processing
    //-------------------------------------------------------------------------
    /**
     * Process auditing information for UPDATE/INSERT/DELETE from the
     * service connection.
     * @return boolean true if record was written successfully
     * @param  auditinfo audit header information
     */
    boolean processAuditHeader(AuditInfo auditinfo)
        throws JDBException
    {
        // Stays false on every early return, so callers see false both for a child command and for
        // a header that already exists. A failed insert is not reported as false; it surfaces as
        // the JDBException from the insert.
        boolean auditRecorded = false;

        //Check if this is a child database command and return early
        //if audit header is not required.
        if ( !isAuditInfoRecordRequired(auditinfo) )
        {
            //No exception here. return false.
            return auditRecorded;
        }

        // Retrieve the audit GUID from the audit information object
        String auditguid = auditinfo.getGUID();


        //Check if the audit header exists and return early
        if( doesAuditHeaderExist(auditguid) )
        {
            //No exception here. return false.
            return auditRecorded;
        }

        //Create assignment to hold the audit information
        JDBFieldAssignment fa = new JDBFieldAssignment();

        // Set the audit guid
        fa.addField("CFRGUID", auditguid);

        //Set workstation name
        String workstationName = auditinfo.getWorkstationName();
        if (workstationName != null)
        {
            fa.addField("CFRMKEY",
                        workstationName);
        }

        //Get user name and set the user name
        String userName = mUserSession.getUser();
        if (userName != null)
        {
            fa.addField("CFRUSER",
                        userName);
        }

        //Set caller pid name
        Context contextInfo = auditinfo.getContext();
        if ( (contextInfo != null) &&
             (contextInfo.getObjectName() != null) )
        {
            fa.addField("CFRPID",
                        contextInfo.getObjectName());
        }

        //Set IP Address
        String clientIP = auditinfo.getIPAddress();
        if (clientIP != null)
        {
            fa.addField("IPADD",
                        clientIP);
        }

        //Set ABNumber
        ABNumberInformation abInfo = mFullNameLookupService.getABNumber(userName);
        // Both address book lookups use the session user name even when it is null. Their fields
        // are added only when a result is returned.
        if (abInfo != null)
        {
            fa.addField("AN8",
                        abInfo.getAddressNumber());
        }

        //Set Full Name.
        FullNameInformation fullInfo =
            mFullNameLookupService.getFullName(userName);
        if (fullInfo != null)
        {
            fa.addField("FULLNAME",
                        fullInfo.getFullName());
        }

        // Create JDBTable object for F9500003

        JDBTable applicationtable = new JDBTable("F9500003");

        mServiceDatabaseAccess.insert(applicationtable, fa);

        //Set return flag to true
        auditRecorded = true;
        return auditRecorded;
    } // End of processAuditHeader(-);


    /**
     * Process auditing information for UPDATE/INSERT/DELETE from the
     * service connection.
     * @return boolean true if record was written successfully
     * @param  auditinfo audit header information
     * @param  tableName table name for which audit detail information is to be processed
     */
    boolean processAuditDetail(AuditInfo auditinfo, String tableName)
        throws JDBException
    {
        boolean auditRecorded = false;

        //Check if this is a child database command and return early
        //if audit detail is not required.
        if ( !isAuditInfoRecordRequired(auditinfo) )
        {
            //No exception here. return false.
            return auditRecorded;
        }

        // Retrieve the audit GUID from the audit information object
        String auditguid = auditinfo.getGUID();

        //Get the configured audit table name
        String auditTableName = getAuditTableName(tableName);

        //Check if the audit detail exists and return early
        if( doesAuditDetailExist(auditguid,
                                 tableName,
                                 auditTableName,
                                 mDataSourceName) )
        {
            //No exception here. return false.
            return auditRecorded;
        }

        //Create assignment to hold the audit information
        JDBFieldAssignment fa = new JDBFieldAssignment();

        // Set the audit guid
        fa.addField("CFRGUID", auditguid);

        //Set original table name
        fa.addField("OBNM", tableName);

        //Set audit table name
        fa.addField("ATBLE", auditTableName);

        //Set data source name
        fa.addField("DATS", mDataSourceName);

        //Set workstation name
        String workstationName = auditinfo.getWorkstationName();
        if (workstationName != null)
        {
            fa.addField("CFRMKEY", workstationName);
        }

        //Get user name and set the user name
        String userName = mUserSession.getUser();
        if (userName != null)
        {
            fa.addField("CFRUSER", userName);
        }

        //Set caller pid name
        Context contextInfo = auditinfo.getContext();
        if ( (contextInfo != null) &&
             (contextInfo.getObjectName() != null) )
        {
            fa.addField("CFRPID",
                        contextInfo.getObjectName());
        }

        // Create JDBTable object for F9500004

        JDBTable applicationtable = new JDBTable("F9500004");

        mServiceDatabaseAccess.insert(applicationtable, fa);

        //Set return flag to true
        auditRecorded = true;
        return auditRecorded;
    } // End of processAuditDetail(-, -);


    /**
     * Delete the AuditHeader entry for this AuditInfo.
     * @return boolean true if record was deleted successfully
     * @param  auditinfo audit header information to be cleaned up
     */
    boolean deleteAuditHeader(AuditInfo auditinfo)
    {
        //Check if this is for a child database command and return early
        //if audit header deletion is not required.
        if ( !isAuditInfoRecordRequired(auditinfo) )
        {
            //Nothing to delete. return true.
            return true;
        }

        //Assume this went well
        boolean isDeleted = true;

        // Retrieve the audit GUID from the audit information object
        String auditguid = auditinfo.getGUID();


        // Delete from F9500003
        try
        {
            // Deletes every F9500003 row with this GUID; the header is keyed by GUID alone.
            JDBFieldComparison guidcomparison =
                new JDBFieldComparison ("CFRGUID",
                                        JDBComparisonOp.EQ,
                                        auditguid);
            mServiceDatabaseAccess.delete
                (new JDBTable("F9500003"), guidcomparison);
        }
        catch (JDBException e)
        {
            isDeleted = false;
            StringBuffer buf = new StringBuffer(
            286);
            buf.append("DBChangeRecorder.deleteAuditHeader(): ");
            buf.append("Failed to delete the record with primary key:");
            buf.append("[ ");
            buf.append("CFRGUID");
            buf.append("=");
            buf.append(auditguid);
            buf.append("]");
            buf.append("from Audit Header Table: ");
            buf.append("F9500003");
            sE1Logger.severe(LogUtils.SYS_JDBJ,
                             buf.toString(),
                             null,
                             null,
                             e);
        }
        return isDeleted;
    } // End of deleteAuditHeader(-)


    /**
     * Delete the AuditDetail entry for this AuditInfo/auditTable.
     * @return boolean true if record was deleted successfully
     * @param  auditinfo  audit information
     * @param  originalTableName original table name.
     */
    boolean deleteAuditDetail(AuditInfo auditinfo,
                              String originalTableName)
    {
        //Check if this is for a child database command and return early
        //if audit detail deletion is not required.
        if ( !isAuditInfoRecordRequired(auditinfo) )
        {
            //Nothing to delete. return true.
            return true;
        }

        //Assume this went well
        boolean isDeleted = true;

        // Retrieve the audit GUID from the audit information object
        String auditguid = auditinfo.getGUID();
        // Starts empty so the log message can still be built when the lookup throws before
        // assigning a name.
        String auditTableName = "";

        try
        {
            // Computed inside the try so a JDBException here is logged and reported as false like
            // a failed delete. A RuntimeException from a missing configuration is not caught here
            // and propagates to the caller.
            auditTableName = getAuditTableName( originalTableName
                                                );
            // The delete uses the same four-column key as the existence check and insert, so only
            // this detail row is removed. Other tables recorded under the same GUID are left in
            // place.
            JDBCompositeSelection comp =
                new JDBCompositeSelection();

            comp.addSelection
                (new JDBFieldComparison ("CFRGUID",
                                         JDBComparisonOp.EQ,
                                         auditguid));
            comp.addSelection
                (JDBConjunctionOp.AND,
                 new JDBFieldComparison("OBNM",
                                        JDBComparisonOp.EQ,
                                        originalTableName));
            comp.addSelection
                (JDBConjunctionOp.AND,
                 new JDBFieldComparison("ATBLE",
                                        JDBComparisonOp.EQ,
                                        auditTableName));
            comp.addSelection
                (JDBConjunctionOp.AND,
                 new JDBFieldComparison("DATS",
                                        JDBComparisonOp.EQ,
                                        mDataSourceName));

            mServiceDatabaseAccess.delete
                (new JDBTable("F9500004"), comp);

        }
        catch (JDBException e)
        {
            isDeleted = false;
            StringBuffer buf = new StringBuffer(
            286);
            buf.append("DBChangeRecorder.deleteAuditDetail(): ");
            buf.append("Failed to delete the record with primary key ");
            buf.append("CFRGUID");
            buf.append("=");
            buf.append(auditguid);
            buf.append("OBNM");
            buf.append("=");
            buf.append(originalTableName);
            buf.append("ATBLE");
            buf.append("=");
            buf.append(auditTableName);
            buf.append("DATS");
            buf.append("=");
            buf.append(mDataSourceName);
            buf.append("from Audit Detail Table: ");
            buf.append("F9500004");
            sE1Logger.severe(LogUtils.SYS_JDBJ,
                             buf.toString(),
                             null,
                             null,
                             e);
        }
        return isDeleted;
    } // End of deleteAuditDetail(-, -)


    //***********************************************************************
    //** Private helper methods for this object
    //***********************************************************************

    /**
     * See if there is an audit header record for this guid.
     * @param guid Globally unique identifier
     * @return boolean true if the audit header exists
     */
    private boolean doesAuditHeaderExist (String guid)
        throws JDBException
    {
        boolean values = true;

        JDBFieldComparison guidcomparison =
            new JDBFieldComparison (F9500003.CFR_GUID_FIELD,
                                    JDBComparisonOp.EQ,
                                    guid);
        JDBField[] fields =
            { F9500003.CFR_GUID_FIELD};
        // Only the GUID column is fetched; the row is used purely as an existence test, and a null
        // result means no header.
        Object servicecachedata = mServiceDatabaseAccess.selectSingleRow
            ( new JDBTable("F9500003"),
              fields,
              guidcomparison,
              null);

        if ( servicecachedata == null)
        {
            values = false ;
        }

        // The message is built only when debug is on, to avoid string work on every call.
        if (sE1Logger.isDebug())
        {
            StringBuffer buf = new StringBuffer(
                286);
            buf.append("A record with primary key ");
            buf.append("CFRGUID");
            buf.append("=");
            buf.append(guid);
            if(values)
            {
                buf.append("exists");
            }
            else
            {
                buf.append(" doesn't exist");
            }
            buf.append(" in the Audit Header Table: ");
            buf.append("F9500003");

            sE1Logger.debug(LogUtils.SYS_JDBJ,
                            buf.toString(),
                            null,
                            null,
                            null);
        }

        return values;
    }  // End of doesAuditHeaderExist(-)

    /**
     * See if audit information record is required or not.
     * @param   auditinfo audit information object
     * @return boolean true if audit record is reruired.
     */
    private boolean isAuditInfoRecordRequired(AuditInfo auditinfo)
    {
        // A default GUID implies a child database operation. don't audit here.
        if (auditinfo != null && !auditinfo.isDefaultGUID() )
        {
            return true;
        }
        else
        {
            return false;

        }
    }  // End of isAuditInfoRecordRequired(-)


    /**
     * See if there is an audit detail record for this guid/table/auditTable
     * combination
     * @param guid Globally unique identifier
     * @param tableName business data table name
     * @param auditTableName audit table name
     * @param dataSourceName data source name
     * @return boolean true if the audit detail exists
     */
    private boolean doesAuditDetailExist (String guid,
                                          String tableName,
                                          String auditTableName,
                                          String dataSourceName)
        throws JDBException
    {
        boolean values = true;

        JDBField[] fields =
            { F9500004.CFR_GUID_FIELD};

        JDBCompositeSelection comp =
            new JDBCompositeSelection(
                new JDBFieldComparison
                    (F9500004.CFR_GUID_FIELD,
                     JDBComparisonOp.EQ,
                     guid));

        comp.addSelection
            (JDBConjunctionOp.AND,
             new JDBFieldComparison(F9500004.TABLE_FIELD,
                                    JDBComparisonOp.EQ,
                                    tableName));
        comp.addSelection
            (JDBConjunctionOp.AND,
             new JDBFieldComparison(F9500004.AUDIT_TABLE_FIELD,
                                    JDBComparisonOp.EQ,
                                    auditTableName));
        comp.addSelection
            (JDBConjunctionOp.AND,
             new JDBFieldComparison(F9500004.DATA_SOURCE_FIELD,
                                    JDBComparisonOp.EQ,
                                    dataSourceName));

        // A null row means no detail exists for this exact four-part key.
        Object servicecachedata = mServiceDatabaseAccess.selectSingleRow
            (new JDBTable("F9500004"), fields, comp, null);

        if ( servicecachedata == null)
        {
            values = false ;
        }

        if (sE1Logger.isDebug())
        {
            StringBuffer buf = new StringBuffer(286);
            buf.append("A record with primary key ");
            buf.append("CFRGUID");
            buf.append("=");
            buf.append(guid);
            buf.append(" ");
            buf.append("OBNM");
            buf.append("=");
            buf.append(tableName);
            buf.append(" ");
            buf.append("ATBLE");
            buf.append("=");
            buf.append(auditTableName);
            buf.append(" ");
            buf.append("DATS");
            buf.append("= ");
            buf.append(dataSourceName);
            buf.append(" ");
            if(values)
            {
                buf.append(" exists");
            }
            else
            {
                buf.append(" doesn't exist");
            }
            buf.append(" in the Audit Detail Table: ");
            buf.append("F9500004");

            sE1Logger.debug(LogUtils.SYS_JDBJ,
                            buf.toString(),
                            null,
                            null,
                            null);
        }

        return values;
    }  // End of doesAuditDetailExist(-)


    /**
     * Get the table name to be used for auditing.
     * @param tableName table name for which audit detail information is to be processed
     * @return returns auditTable name.
     */
    private String getAuditTableName(String tableName)
        throws JDBException
    {
        // Passed to the configuration lookup as the first argument; the inline note marks it as
        // the audit table entry.
        String auditTableMnemomic = "5"; //5 for audit table

        //Get pathcode
        String environment = mUserSession.getEnvironment();

        PathcodeEntry pathCodeEntry =
        mPathcodeLookupService.getPathcodeInformation(environment);

        if (pathCodeEntry != null)
        {
            String pathCode = pathCodeEntry.getPathcode();

            //call the lookup service to get the configured table
            CFRConfigEntry[] cfrArray =
                mCfrConfigLookupService.get(auditTableMnemomic,
                                            environment,
                                            tableName,
                                            pathCode);
            // An empty configuration result is treated as a setup error and aborts with an
            // unchecked exception rather than a JDBException. When several entries match, only the
            // first entry's shadow table is used.
            if (cfrArray.length == 0)
            {

                throw  new RuntimeException
                ("Unable to find the CRF Contry Entry for the"+
                 "environment:"+ environment +
                 " " +
                 "auditedTableName"+ tableName +
                 " " +
                 "pathCode="+ pathCode);
            }
            // The shadow table named by the configuration becomes the ATBLE value, so the detail
            // row records where the audited rows are kept.
            return cfrArray[0].getShadowTable();
        }

        else
        {
            throw  new RuntimeException
            ("Unable to find the path code for the environment:"+
             environment);

        }
    }  // End of getAuditTableName(-)


    /**
     * Checks that the audit header and audit detail tables are mapped
     * to the same data source.
     */
    void checkAuditTableDataSource(ObjectLookupService objectlookupservice)
        throws JDBException
    {
        DatabaseDataSource dataSourceHeader = null;
        DatabaseDataSource dataSourceDetail = null;
        // Both lookups must succeed; a missing mapping for either table is reported as a data
        // source not found error.
        try
        {
            dataSourceHeader = objectlookupservice.
                getDatabaseDataSource("F9500003", ObjectType.TABLE);
            dataSourceDetail = objectlookupservice.
                getDatabaseDataSource("F9500004", ObjectType.TABLE);

        }
        catch ( DataSourceNotFoundException ex)
        {
            throw new JDBException (JDBErrorCode.DATA_SOURCE_NOT_FOUND, ex);
        }

        //If the data source names do not match, throw invalid data source
        //exception
        if ( !dataSourceHeader.getName().equals(dataSourceDetail.getName()))
        {
            throw
            new JDBException(JDBErrorCode.INVALID_AUDIT_TABLE_DATASOURCE,
                             dataSourceHeader,
                             dataSourceDetail);
        }

    } // End of checkAuditTableDataSource

}  // End of class
