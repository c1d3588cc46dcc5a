/*
 * Writes and deletes rows for one table-backed service and keeps the inherited service cache
 * consistent with those writes. Delete removes rows matching the key through the database access
 * delegate, then drops the key's cache entry (or the whole cache) and the entries of each partial
 * key. Put counts rows matching the key, inserts when there are none, updates when there is
 * exactly one, and throws when there are more, optionally storing the new value in the cache. Both
 * paths borrow an augmented-key factory from a static pool shared by all instances, configure it
 * with this service's object lookup service and table, and return it in a finally block. Each call
 * may also open and close a performance-monitor transaction taken from a thread-local property.
 */
package com.brivoza.database.services.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPerfMonConstant;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.base.JDBThreadLocalProperty;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.peoplesoft.pt.e1.ppm.api.IPSPerf;
import com.peoplesoft.pt.e1.ppm.api.IPSPerfContexts;
import com.peoplesoft.pt.e1.ppm.api.IPSPerfParams;
import com.peoplesoft.pt.e1.ppm.api.IPSPerfTrans;
import com.peoplesoft.pt.e1.ppm.api.IPSPerfTransInst;

/*
 ******************************************************************************
 *
 * The <code>JDBBaseUpdateService</code> class is the default implementation of
 * the {@link JDBUpdateService}. Access to the underlying database
 * is abstracted through the {@link com.brivoza.database.base.JDBDatabaseAccess}
 * class.
 *
 */
public class JDBBaseUpdateService extends JDBBaseLookupService implements JDBUpdateService
{

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBBaseUpdateService.class);

    /**
     * Pooled factories shared across instances and threads; every getObject below is paired with a
     * releaseObject in a finally, and each factory is reconfigured on borrow because a pooled one
     * may still hold another service's lookup service and table.
     */
    private static ObjectDispenser sKeyFactoryDispenser
        = new ObjectDispenser(new JDBServiceAugmentedKeyFactory(), 5);

    /**
     * Builds insert assignments from key plus data, and update assignments from the data object
     * alone.
     */
    private JDBServiceFieldAssignmentFactory mFieldAssignmentFactory;
    /**
     * Used both to count rows in put and to select the row to update, so count and update always
     * target the same rows.
     */
    private JDBServiceSelectionFactory mSelectionFactory;
    /**
     * Selection used only by delete; falls back to the ordinary selection factory when none is
     * supplied.
     */
    private JDBServiceSelectionFactory mDeleteSelectionFactory;

    //==========================================================================

    public JDBBaseUpdateService(
        JDBDatabaseAccess dba,
        String name,
        JDBServiceCache cache,
        JDBTable table,
        JDBServiceSelectionFactory selectionFactory,
        JDBSort sort,
        JDBServiceDataFactory dataFactory,
        JDBServiceKeyFactory keyFactory,
        ObjectLookupService objectLookupService,
        boolean cacheResults,
        JDBServiceFieldAssignmentFactory assignFactory,
        JDBServiceSelectionFactory delSelectionFactory)
    {

        // The superclass constructor runs first, so the null check on the assignment factory
        // happens only after the base service is built.
        super(dba, name, cache, table, selectionFactory, sort, dataFactory,
            keyFactory, objectLookupService, cacheResults);
        if (assignFactory == null) {
            throw new NullPointerException("fieldAssignmentFactory");
        }
        mSelectionFactory = selectionFactory;
        mFieldAssignmentFactory = assignFactory;
        if (delSelectionFactory != null) {
            mDeleteSelectionFactory = delSelectionFactory;
        } else {
            mDeleteSelectionFactory = selectionFactory;
        }

    }

    //==========================================================================

    public void delete(JDBServiceKey key) throws JDBException
    {

        // Deletes from the database and invalidates only this key and its partials in the cache.
        delete(key, false);

    }

    //==========================================================================

    public void delete(JDBServiceKey key, boolean clearCache)
        throws JDBException
    {

        // Always performs the database delete.
        delete(key, clearCache, false);

    }

    //==========================================================================

    public void delete(JDBServiceKey key, boolean clearCache,
        boolean skipDelete) throws JDBException
    {

        IPSPerfParams perfParams = null;
        IPSPerfContexts perfContexts = null;
        IPSPerfTransInst perfTransInst = null;
        StringBuffer msg = null;

        // Monitoring is per thread: with no monitor in the thread-local properties, the params,
        // contexts and transaction instance all stay null and no timing is recorded.
        IPSPerf perfMon = (IPSPerf) JDBThreadLocalProperty.getInstance().getProperty(
            JDBPropertyName.IPS_PERF_MON);
        if ((perfMon != null) && (!perfMon.isMasked(6))) {
            if (sE1Logger.isDebug()) {
                msg = new StringBuffer(70);
                msg.append("Performance Monitor is on for JDBj service delete with PMU: ");
                msg.append(JDBPerfMonConstant.E1PM_JDB_DML_DEBUG);
                msg.append(".");
                sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
            }
            // perfTransInst stays null if newTransaction returns null, which also suppresses the
            // stop call at the end.
            IPSPerfTrans perfTrans = perfMon.newTransaction(2, JDBPerfMonConstant.E1PM_JDB_DML_DEBUG, 6);
            if (perfTrans != null) {
                perfContexts = perfTrans.newContexts();
                perfParams = perfTrans.newParams();
                perfTransInst = perfTrans.start(perfParams, perfContexts,
                    "Start JDBj Service delete");
            }
        }

        String serviceName = getServiceName();
        if (sE1Logger.isDebug()) {
            msg = new StringBuffer(100);
            msg.append("JDBj service [");
            msg.append(serviceName);
            msg.append("] deleting key [");
            msg.append(key);
            msg.append("].");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
        }

        // With skipDelete true the table is untouched, but the cache invalidation below still
        // runs, letting callers evict entries for rows removed elsewhere.
        if (!skipDelete) {
            getDatabaseAccess().delete(getDatabaseObject(),
                mDeleteSelectionFactory.newSelection(key));
        }

        JDBServiceAugmentedKeyFactory keyFactory = null;
        try {
            keyFactory = (JDBServiceAugmentedKeyFactory) sKeyFactoryDispenser.getObject();
            keyFactory.setObjectLookupService(getObjectLookupService());
            keyFactory.setTable(getJDBTable());

            // Without a service cache the whole invalidation block is skipped and only the
            // database delete (if any) happens.
            if (mServiceCache != null) {
                // clearCache empties the entire cache instead of removing just this key; the
                // partial-key loop below still runs afterwards.
                if (clearCache) {
                    if (sE1Logger.isDebug()) {
                        msg = new StringBuffer(80);
                        msg.append("JDBj service [");
                        msg.append(serviceName);
                        msg.append("] cleared the service cache.");
                        sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
                    }
                    mServiceCache.clear();
                } else {
                    // aKey stays null if newAugmentedKey throws; releaseAugmentedKey then returns
                    // no augmentation to its pool but still hands the null key to the key
                    // dispenser.
                    JDBServiceAugmentedKey aKey = null;
                    try {
                        aKey = keyFactory.newAugmentedKey(key);
                        mServiceCache.delete(aKey);
                    } finally {
                        keyFactory.releaseAugmentedKey(aKey);
                    }
                }
                // Entries cached under each partial form of the key are removed too, so a lookup
                // by any of those partials cannot return the deleted row from cache.
                JDBServiceKey[] partials = key.getPartials();
                for (int i = 0; i < partials.length; i++) {
                    JDBServiceAugmentedKey aKey = null;
                    try {
                        aKey = keyFactory.newAugmentedKey(partials[i]);
                        mServiceCache.delete(aKey);
                    } finally {
                        keyFactory.releaseAugmentedKey(aKey);
                    }
                }
            }

            // The transaction is stopped only on this normal path; if the database call or cache
            // work throws, control leaves before this point.
            if ((perfMon != null) && (!perfMon.isMasked(6))
                && (perfTransInst != null)) {
                if (perfContexts != null) {
                    perfContexts.set(JDBPerfMonConstant.C_OBJECT, JDBPerfMonConstant.CID_OBJECT,
                        getDatabaseObject().getName());
                    perfContexts.set(JDBPerfMonConstant.C_DATASOURCE, JDBPerfMonConstant.CID_DATASOURCE,
                        "From Cache");
                }
                if (perfParams != null) {
                    perfParams.setNumeric(JDBPerfMonConstant.M_DBREQUEST, JDBPerfMonConstant.DELETE);
                    perfParams.setNumeric(JDBPerfMonConstant.M_RETURNCODE, 1L);
                    perfParams.setString(JDBPerfMonConstant.M_TRANSACTIONID, "Not Applicable");
                }
                perfTransInst.stop(1,
                    perfParams, perfContexts,
                    "Stop JDBj Service delete");
            }

        } finally {
            // Runs on both normal and exceptional exit so the borrowed factory always goes back to
            // the shared pool.
            sKeyFactoryDispenser.releaseObject(keyFactory);
        }

    }

    //==========================================================================

    public void put(JDBServiceKey key, Object dataObject)
        throws JDBException
    {

        // Counts before writing and does not put the new value into the cache.
        put(key, dataObject, false, false);

    }

    //==========================================================================

    public void put(JDBServiceKey key, Object dataObject,
        boolean skipCount, boolean updateCache)
        throws JDBException
    {

        // Always performs the insert when the row is missing.
        put(key, dataObject, skipCount, updateCache, false);

    }

    //==========================================================================

    public void put(JDBServiceKey key, Object dataObject, boolean skipCount,
        boolean updateCache, boolean skipInsert) throws JDBException
    {

        IPSPerfParams perfParams = null;
        IPSPerfContexts perfContexts = null;
        IPSPerfTransInst perfTransInst = null;
        StringBuffer msg = null;

        IPSPerf perfMon = (IPSPerf) JDBThreadLocalProperty.getInstance().getProperty(
            JDBPropertyName.IPS_PERF_MON);
        if ((perfMon != null) && (!perfMon.isMasked(6))) {
            if (sE1Logger.isDebug()) {
                msg = new StringBuffer(70);
                msg.append("Performance Monitor is on for JDBj service put with PMU: ");
                msg.append(JDBPerfMonConstant.E1PM_JDB_DML_DEBUG);
                msg.append(".");
                sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
            }
            IPSPerfTrans perfTrans = perfMon.newTransaction(2, JDBPerfMonConstant.E1PM_JDB_DML_DEBUG, 6);
            if (perfTrans != null) {
                perfContexts = perfTrans.newContexts();
                perfParams = perfTrans.newParams();
                perfTransInst = perfTrans.start(perfParams, perfContexts,
                    "Start JDBj service put");
            }
        }

        String serviceName = getServiceName();
        if (sE1Logger.isDebug()) {
            msg = new StringBuffer(286);
            msg.append("JDBj service [");
            msg.append(serviceName);
            msg.append("] putting key [");
            msg.append(key);
            msg.append(", ");
            msg.append(dataObject);
            msg.append("].");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
        }

        // Starting at zero means skipCount true sends every put into the insert branch without
        // consulting the database, e.g. a put for an existing row would attempt a second insert.
        long recordCount = 0l;
        if (!skipCount) {
            recordCount = getDatabaseAccess().count(getDatabaseObject(),
                mSelectionFactory.newSelection(key));
        }

        JDBServiceAugmentedKeyFactory keyFactory = null;
        try {
            keyFactory = (JDBServiceAugmentedKeyFactory) sKeyFactoryDispenser.getObject();
            keyFactory.setObjectLookupService(getObjectLookupService());
            keyFactory.setTable(getJDBTable());

            // The count decides the operation: 0 rows gives insert, 1 row gives update, 2 or more
            // throw.
            if (recordCount == 0l) {
                if (sE1Logger.isDebug()) {
                    msg = new StringBuffer(150);
                    msg.append("JDBj service [");
                    msg.append(serviceName);
                    msg.append("] did not find key [");
                    msg.append(key);
                    msg.append("] in the database, inserting data.");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
                }

                // With skipInsert true nothing is written here, yet the cache can still receive
                // the value below when updateCache is set.
                if (!skipInsert) {
                    getDatabaseAccess().insert(getDatabaseObject(),
                        mFieldAssignmentFactory.newFieldAssignment(key, dataObject));
                }

            } else if (recordCount == 1l) {
                if (sE1Logger.isDebug()) {
                    msg = new StringBuffer(150);
                    msg.append("JDBj service [");
                    msg.append(serviceName);
                    msg.append("] found key [");
                    msg.append(key);
                    msg.append("] in the database, updating data.");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
                }

                // Only the update branch evicts the old cache entry; the insert branch assumes
                // nothing is cached for a key that had no row.
                if (mServiceCache != null) {
                    JDBServiceAugmentedKey aKey = null;
                    try {
                        aKey = keyFactory.newAugmentedKey(key);
                        mServiceCache.delete(aKey);
                    } finally {
                        keyFactory.releaseAugmentedKey(aKey);
                    }
                }

                // Unlike insert, the assignment gets no key, so only the data object's values are
                // written to the row selected by the key.
                getDatabaseAccess().update(getDatabaseObject(),
                    mSelectionFactory.newSelection(key),
                    mFieldAssignmentFactory.newFieldAssignment(dataObject));

            } else {
                // Thrown inside the try, so the pooled key factory is still released by the
                // finally.
                throw new JDBException(
                    JDBErrorCode.SERVICE_PUT_MULTIPLE_ROWS_EXIST,
                    serviceName, key);
            }

            // The cached value is the data object wrapped in a one-element array, matching the
            // array form lookups return; this runs after either insert or update succeeds.
            if ((mServiceCache != null) && (updateCache)) {
                JDBServiceAugmentedKey aKey = null;
                try {
                    aKey = keyFactory.newAugmentedKey(key);
                    mServiceCache.put(aKey, new Object[] { dataObject }, null);
                } finally {
                    keyFactory.releaseAugmentedKey(aKey);
                }
            }

            if ((perfMon != null) && (!perfMon.isMasked(6))
                && (perfTransInst != null)) {
                if (perfContexts != null) {
                    perfContexts.set(JDBPerfMonConstant.C_OBJECT, JDBPerfMonConstant.CID_OBJECT,
                        getDatabaseObject().getName());
                    perfContexts.set(JDBPerfMonConstant.C_DATASOURCE, JDBPerfMonConstant.CID_DATASOURCE,
                        "From Cache");
                }
                if (perfParams != null) {
                    perfParams.setNumeric(JDBPerfMonConstant.M_DBREQUEST, JDBPerfMonConstant.INSERT);
                    perfParams.setNumeric(JDBPerfMonConstant.M_RETURNCODE, 1L);
                    perfParams.setString(JDBPerfMonConstant.M_TRANSACTIONID, "Not Applicable");
                }
                perfTransInst.stop(1,
                    perfParams, perfContexts,
                    "Stop JDBj Service put");

            }

        } finally {
            // Mirrors the release in delete; keeps the shared pool from losing factories when the
            // put throws.
            sKeyFactoryDispenser.releaseObject(keyFactory);
        }

    }

    //==========================================================================

}
