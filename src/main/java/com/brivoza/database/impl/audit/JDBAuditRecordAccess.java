package com.brivoza.database.impl.audit;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.audit.Context;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.base.JDBThreadLocalProperty;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.math.JDBMathFieldAssignment;
import com.brivoza.database.impl.math.JDBMathOperator;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

/**
 * AuditTable access 
 */
public class JDBAuditRecordAccess extends JDBPhysicalAccessDelegate {

    private static E1Logger sE1Logger = 
        JdeLog.getE1Logger(JDBAuditRecordAccess.class);

    /**
     * The per-record sequence column; insert starts it at 1 and each update or delete increases it
     * by 1.
     */
    private static final JDBField CFRSEQN =
        new JDBField("CFRSEQN");

    /**
     * Single shared SET-clause addition "CFRSEQN = CFRSEQN + 1", built once and reused by every
     * update and delete.
     */
    private static final JDBMathFieldAssignment[] MATH_FIELD_ASSIGNMENT =
        new JDBMathFieldAssignment[1];

    static {
        // If construction fails, the array slot stays null and is still passed on by updates and
        // deletes.
        try {
            MATH_FIELD_ASSIGNMENT[0] =
                new JDBMathFieldAssignment(
                    CFRSEQN,
                    CFRSEQN,
                    JDBMathOperator.ADD,
                    "" + 1);
        }
        catch (JDBException ex) {
            // Ignored
        }
    }

    
    private AuditInfo mAuditInfo;
    private String mSignOnUser;
    private DatabaseDataSource mDataSource;
    private DBChangeRecorder mDbChangeRecorder;
    private ObjectLookupService mObjectLookupService;

    /**
     * The audit recorder is bound to the data service's data source name at construction; each
     * call rechecks it through checkAuditTableDataSource.
     */
    public JDBAuditRecordAccess(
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
        mObjectLookupService = objectLookupService;

        mDbChangeRecorder =
            new DBChangeRecorder(
                dba,
                session,
                mDataSource.getName(), 
                objectLookupService);
    }

    /**
     * With audit status 2 a delete is not issued; the row is updated with ISDELETE "Y" and a
     * higher CFRSEQN, and the database trigger performs the delete. Any other status passes
     * straight through.
     */
    public long delete(JDBDeleteParameters params) throws JDBException {
        // Audit status 2: auditing is turned on
        if (params.getAuditStatus() == CFRAuditConfig.AUDITED) {
            // Get auditInfo object when auditing is turned on.
            getAuditInfoFromRuntimeProperty(CFRAuditConfig.AUDITED);
            String originalTableName = ((JDBTable) params.getDatabaseObject()).getName();
            boolean isHeaderInserted = false;
            boolean isDetailInserted = false;
            // Order matters: header and detail audit rows are written before the data change, and
            // the flags record which ones exist so a failure can remove only those.
            try {         
                // check to see data source for each audit call - 
                // if the physical db objects are in different datasources
                mDbChangeRecorder.checkAuditTableDataSource(mObjectLookupService);
                
                // Adds audit records
                isHeaderInserted = mDbChangeRecorder.processAuditHeader(mAuditInfo);
                isDetailInserted = mDbChangeRecorder.processAuditDetail(mAuditInfo, originalTableName);
             
                // Replaces delete SQL with update SQL
                // We still pass the initial status from init object.
                return super.update(
                    convertDeleteParameterIntoUpdateParameter(params));
            }
            catch (JDBException ex) {
                // rollbackHeaderDetail always throws, so the plain delete below is reached only
                // when auditing is off.
                rollbackHeaderDetail(ex, 
                    isHeaderInserted, isDetailInserted, originalTableName);
            }
        }
        return super.delete(params);
    }

    /**
     * With audit status 2, audit rows are written first and the audit columns are added to the
     * insert, with CFRSEQN set to 1.
     */
    public long insert(JDBInsertParameters params) throws JDBException {
        if (params.getAuditStatus() == CFRAuditConfig.AUDITED) {
            // Get auditInfo object when auditing is turned on.
            getAuditInfoFromRuntimeProperty(CFRAuditConfig.AUDITED);
            String originalTableName = ((JDBTable) params.getDatabaseObject()).getName();
            boolean isHeaderInserted = false;
            boolean isDetailInserted = false;
            try {
                // check to see data source for each audit call - 
                // if the physical db objects are in different datasources
                mDbChangeRecorder.checkAuditTableDataSource(mObjectLookupService);
                
                // Adds audit records
                isHeaderInserted = mDbChangeRecorder.processAuditHeader(mAuditInfo);
                isDetailInserted = mDbChangeRecorder.processAuditDetail(mAuditInfo, originalTableName);
                
                // Adds audit columns to the insert SQL
			    // We still pass the initial status from init object. After convertion,
				// the value is the same.
                return super.insert(convertInsertParameter(params));
            }
            catch (JDBException ex) {
                // Always throws; the unaudited insert below is never run after an audit failure.
                rollbackHeaderDetail(ex, 
                    isHeaderInserted, isDetailInserted, originalTableName);
            }
        }
        return super.insert(params);
    }

    /**
     * With audit status 2 the update also sets ISDELETE "N" and increases CFRSEQN by 1.
     */
    public long update(JDBUpdateParameters params) throws JDBException {
        if (params.getAuditStatus() == CFRAuditConfig.AUDITED) {
            // Get auditInfo object when auditing is turned on.
            getAuditInfoFromRuntimeProperty(CFRAuditConfig.AUDITED);

            String originalTableName = ((JDBTable) params.getDatabaseObject()).getName();
            boolean isHeaderInserted = false;
            boolean isDetailInserted = false;
            try {
                // check to see data source for each audit call - 
                // if the physical db objects are in different datasources
                mDbChangeRecorder.checkAuditTableDataSource(mObjectLookupService);
                
                // Adds audit records
                isHeaderInserted = mDbChangeRecorder.processAuditHeader(mAuditInfo);
                isDetailInserted = mDbChangeRecorder.processAuditDetail(mAuditInfo, originalTableName);
                
				// Replaces update SQL with modified update SQL
				// We still pass the initial status from init object. After convertion,
				// the value is the same.
                return super.update(convertUpdateParameter(params));
            }
            catch (JDBException ex) {
                // Always throws, so a failed audited update never falls back to the plain update.
                rollbackHeaderDetail(ex, 
                    isHeaderInserted, isDetailInserted, originalTableName);
            }
        }
        return super.update(params);
    }


    /**
     * Converts a delete parameter into an update parameter.
     */
    private JDBUpdateParameters convertDeleteParameterIntoUpdateParameter(JDBDeleteParameters params)
        throws JDBException {
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(
                LogUtils.SYS_JDBJ,
                "Auditing is turned on for delete request. "
                    + "An Update SQL will be executed. The native database "
                    + "trigger will perform the delete. ",
                        null,
                        null,
                        null);
        }
        // A fresh update over the same object and selection, so exactly the rows the delete would
        // remove are touched.
        JDBUpdateParameters updateParams = new JDBUpdateParameters(params.getDatabaseObject());
        updateParams.setAuditStatus(
            params.getAuditStatus());
        // Audit fields only, with the record marked deleted
        updateParams.setFieldAssignment(
            buildUpJDBFieldMap(null, 2)[0]);
            updateParams.setSelection(params.getSelection());
        // Sets up SET clause. It will be post-appended to existing SET. 
        updateParams.setMathFieldAssignmentForSetClause(MATH_FIELD_ASSIGNMENT);
        return updateParams;
    }

    /**
     * Converts an update parameter into another update
     * parameter by adding AuditInfo data.
     */
    private JDBUpdateParameters convertUpdateParameter(JDBUpdateParameters params)
        throws JDBException {
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(
                LogUtils.SYS_JDBJ,
                "Auditing is turned on for update request. "
                    + "More 21 CFR columns will be appended to SET clauses. ",
                        null,
                        null,
                        null);
        }

		// Puts 21 CFR values into the update string
        params.setFieldAssignment(
            buildUpJDBFieldMap( 
				new JDBFieldMap[]{params.getFieldAssignment()},
                3)[0]);

        // Update value in the SET clause. It will be post-appended to existing SET.
        params.setMathFieldAssignmentForSetClause(MATH_FIELD_ASSIGNMENT);
        return params;
    }

    /**
     * Converts an insert parameter into another insert parameter
     * by adding audit info data. 
     */
    private JDBInsertParameters convertInsertParameter(JDBInsertParameters params)
        throws JDBException {
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(
                LogUtils.SYS_JDBJ,
                "Auditing is turned on for insert request. "
                    + "More 21 CFR columns will be appended to INSERT clauses. ",
            
                        null,
                        null,
                        null);
        }

      // Puts 21 CFR values into the insert string
        params.setFieldAssignment(
        	buildUpJDBFieldMap(params.getFieldAssignment(),
                1));

        return params;
    }

    /** 
     * Returns a list of new JDBFieldMap by adding audit data,
     * or the original maps when there is no audit info.
     * Status 1 is insert, 2 is delete and 3 is update.
     */
    private JDBFieldMap[] buildUpJDBFieldMap(JDBFieldMap[] originalFMs, int status)
        throws JDBException {
        JDBFieldAssignment[] newFM = null;
        if (originalFMs == null) {
            newFM = null;
        } else {
            newFM = new JDBFieldAssignment[originalFMs.length];
        }

        if (mAuditInfo != null) {
            // Creates a new field assignment to hold audit data
            JDBFieldAssignment addtionalFieldAssignment =
                new JDBFieldAssignment();
            Context context = mAuditInfo.getContext();
            // No context should also work
            String guid = mAuditInfo.getGUID();
            String mac = mAuditInfo.getWorkstationName();

            // Columns for which there is no value are left out. CFRGUID and CFRUSER are always
            // added, even when null.
            if (context != null) {
                // CFRPID
                addtionalFieldAssignment.addField(
                    new JDBField("CFRPID"),
                    context.getObjectName());
            }
            if (mac != null) {
                // CFRMKEY
                addtionalFieldAssignment.addField(
                    new JDBField("CFRMKEY"),
                    mac);
            }
            //  CFRGUID
            addtionalFieldAssignment.addField(
                new JDBField("CFRGUID"),
                guid);
            //  CFRUSER
            addtionalFieldAssignment.addField(
                new JDBField("CFRUSER"),
                mSignOnUser);
            // Only status 1 sets CFRSEQN directly; updates and deletes increase it through the
            // SET-clause addition.
            if (status == 2) {
                //  ISDELETE
                addtionalFieldAssignment.addField(
                    new JDBField("ISDELETE"),
                    "Y");
            }
            else if (status == 3) {
                // in update, ISDELETE is set together with update SQL
                addtionalFieldAssignment.addField(
                    new JDBField("ISDELETE"),
                    "N");                             
            }
            else if (status == 1) {
				// 1st record seq set to 1                
                // CFRSEQN
                addtionalFieldAssignment.addField(
                    new JDBField("CFRSEQN"),
                    "1");
            }
            // Copy original update data to a new field map
            if (originalFMs != null) {
                for (int idx = 0; idx < originalFMs.length; idx++) {
                    // 1. Create new field map
                    if (originalFMs[idx] instanceof JDBFieldAssignment) {
                        // An existing assignment is reused and changed in place, not copied.
                        newFM[idx] = (JDBFieldAssignment) originalFMs[idx];
                    } else {
                        newFM[idx] = new JDBFieldAssignment();
                        // 2. Add data to new field map
                        JDBFieldMetaData fieldMetaData =
                            originalFMs[idx].getFieldMetaData();
                        for (int idy = 0;
                            idy < fieldMetaData.getFieldCount();
                            idy++) {
                            JDBField field = fieldMetaData.getField(idy);
                            Object value = originalFMs[idx].getValue(idy);
                            newFM[idx].addField(field, value);
                        }
                    }
                    // 3. Add additional data to new field map
                    newFM[idx].addFields(addtionalFieldAssignment);
                }
            } // if
            else {
                newFM = new JDBFieldAssignment[1];
                newFM[0] = addtionalFieldAssignment;
            }
            return newFM;
        }
        return originalFMs;
    }

    /**
     * Removes whichever audit rows were written, logs each result as severe, and always rethrows
     * with the original error code and cause. Neither removal is itself undone if it fails.
     */
    private void rollbackHeaderDetail(
        JDBException ex,
        boolean isHeaderInserted,
        boolean isDetailInserted, 
        String originalTableName)
        throws JDBException {
        String headerMsg = null;     
        String detailMsg = null;         
        if (isHeaderInserted) {
            // Roll back operation
            if (mDbChangeRecorder.deleteAuditHeader(mAuditInfo)) {
                // Roll back succeeds
                headerMsg =
                    "ADT operation failed, roll back successfully the inserted record at the header table.";
            }
            else {
                // Roll back fails
                headerMsg =
                    "ADT operation failed, fail to roll back the inserted records at the header table.";
            }
            sE1Logger.severe(
                LogUtils.SYS_JDBJ,
                "JDBAuditRecordAccess.rollbackHeaderDetail(): "
                    + headerMsg,
                null,
                null,
                null);
        }
		
        if (isDetailInserted) {
            // Roll back operation
            if (mDbChangeRecorder.deleteAuditDetail(mAuditInfo, originalTableName)) {
                detailMsg =
                    "ADT operation failed, roll back successfully the inserted record at the detail table.";
            }
            else {
                detailMsg =
                    "ADT operation failed, fail to roll back the inserted records at the detail table.";
            }
            sE1Logger.severe(
                LogUtils.SYS_JDBJ,
                "JDBAuditRecordAccess.rollbackHeaderDetail(): "
                    + detailMsg,
                null,
                null,
                null);
        }
            
        // For example, with both removals done the message is the header text, ", ", then the
        // detail text.
        StringBuffer buffer = new StringBuffer();
        if (headerMsg != null) {
            buffer.append(headerMsg);
            buffer.append(", ");            
        }        
        if (detailMsg != null) {
            buffer.append(detailMsg);           
        }
        throw new JDBException(
            (JDBErrorCode) ex.getErrorCode(),
            ex,
            buffer.toString());   
    }

    /**
     * Gets AuditInfo object from Runtime property for table with
     * CFR status true. CFR client passes the AuditInfo to call table.iud(),
     * and sets the object in Runtime property. JDBAuditRecordAccess
     * gets this object for each iud method call when auditing is 
     * turned on.
     */
    private void getAuditInfoFromRuntimeProperty(int auditStatus)
        throws JDBException {
        JDBThreadLocalProperty runtimeProperty =
            JDBThreadLocalProperty.getInstance();
        try {
            mAuditInfo =
                (AuditInfo) runtimeProperty.getProperty(
                    JDBPropertyName.CFR_AUDIT_INFO);
        } catch (Exception ex) {
            throw new JDBException(ex);
        }

        // Under status 2 a missing AuditInfo is created and stored in the thread-local, so later
        // calls on this thread share its GUID. Any other status clears an AuditInfo passed in.
        if (auditStatus == CFRAuditConfig.AUDITED) {
            if (mAuditInfo == null) {
                // For standalone application, client may not set AuditInfo.
                // We create once and all subsequent iud will reuse the object.
                mAuditInfo = new AuditInfo();
            }
            // Sets mAuditInfo to runtime property 
            runtimeProperty.setProperty(
                JDBPropertyName.CFR_AUDIT_INFO,
                mAuditInfo);
        } 
		else {
            // Not support ADT table, auditInfo should not present
            if (mAuditInfo != null) {
                // The value to ADT is neglected
                if (sE1Logger.isDebug()) {
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        "JDBj received an auditInfo object, but table is not a auditing table. The auditinfo passed in is therefore neglected.",
                        null,
                        null,
                        null);
                }
                mAuditInfo = null;
            }
        }
    }
}
