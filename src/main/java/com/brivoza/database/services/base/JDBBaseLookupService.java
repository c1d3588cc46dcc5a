package com.brivoza.database.services.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBTable;
import com.brivoza.services.objectlookup.ObjectLookupService;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 ******************************************************************************
 *
 * The <code>JDBBaseLookupService</code> class is the default implementation of
 * the {@link JDBLookupService}.  The items for a key are selected from one
 * table through the selection factory, built by the data factory and kept in
 * the service cache under the key augmented with the key's data source.
 *
 */
public class JDBBaseLookupService implements JDBLookupService
{

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBBaseLookupService.class);

    /**
     * One dispenser of augmented key factories is shared by every instance; each get borrows one
     * and hands it back in its finally block.
     */
    private static ObjectDispenser sKeyFactoryDispenser
        = new ObjectDispenser(new JDBServiceAugmentedKeyFactory(), 5);

    /**
     * The cache of this service; null when results are not cached.
     */
    protected JDBServiceCache mServiceCache;

    private JDBDatabaseAccess mDatabaseAccess;
    private String mServiceName;
    private JDBTable mTable;
    private JDBServiceSelectionFactory mSelectionFactory;
    private JDBSort mSort;
    private JDBServiceDataFactory mDataFactory;
    private JDBServiceKeyFactory mKeyFactory;
    private ObjectLookupService mObjectLookupService;

    //==========================================================================

    /**
     * @param dba Database access used for the selects.
     * @param name Service name.
     * @param cache Service cache, or null.
     * @param table Table read by this service.
     * @param selectionFactory Builds the selection for a key.
     * @param sort Sort of the items of one key, or null.
     * @param dataFactory Builds an item from a row.
     * @param keyFactory Builds the key of a row, needed only for priming; may be null.
     * @param objectLookupService Finds the data source a key is cached for; null
     *      caches every key under the default augmentation.
     * @param cacheResults Whether results are kept in the cache.
     */
    public JDBBaseLookupService(
        JDBDatabaseAccess dba,
        String name,
        JDBServiceCache cache,
        JDBTable table,
        JDBServiceSelectionFactory selectionFactory,
        JDBSort sort,
        JDBServiceDataFactory dataFactory,
        JDBServiceKeyFactory keyFactory,
        ObjectLookupService objectLookupService,
        boolean cacheResults)
    {

        // Only these four arguments are required; name, cache, sort, key factory and lookup
        // service may be null.
        if (dba == null) {
            throw new NullPointerException("databaseAccess");
        }
        if (table == null) {
            throw new NullPointerException("table");
        }
        if (selectionFactory == null) {
            throw new NullPointerException("selectionFactory");
        }
        if (dataFactory == null) {
            throw new NullPointerException("dataFactory");
        }
        mDatabaseAccess = dba;
        mServiceName = name;
        mTable = table;
        mSelectionFactory = selectionFactory;
        mSort = sort;
        mDataFactory = dataFactory;
        mKeyFactory = keyFactory;
        mObjectLookupService = objectLookupService;
        // With cacheResults false the given cache is ignored and mServiceCache stays null, so
        // every get reads the database.
        if (cacheResults) {
            mServiceCache = cache;
        }

    }

    //==========================================================================

    public Object[] get(JDBServiceKey key) throws JDBException
    {

        return get(key, false, false);

    }

    //==========================================================================

    /**
     * Returns the items of the key, from the cache when it holds them.
     *
     * @param key Service key.
     * @param refresh <code>true</code> reads the database even when the
     *      cache holds the key.
     * @param prime <code>true</code> caches, for a primable key, the items of
     *      every row's own key as well, so that later keys covered by this
     *      one are answered from the cache alone.
     * @return The items, an empty array when there are none.
     * @throws JDBException Thrown on a database error.
     */
    public Object[] get(JDBServiceKey key, boolean refresh, boolean prime)
        throws JDBException
    {

        // Priming needs a key factory to build each row's key; without one the prime flag has no
        // effect and a plain select runs.
        boolean priming = prime && key.isPrimable() && (mKeyFactory != null);
        JDBServiceAugmentedKeyFactory keyFactory = null;
        JDBServiceAugmentedKey aKey = null;
        try {
            if (mServiceCache != null) {
                keyFactory = (JDBServiceAugmentedKeyFactory) sKeyFactoryDispenser.getObject();
                // The borrowed factory is pointed at this service's lookup service and table on
                // every use, because another service may have set it last.
                keyFactory.setObjectLookupService(mObjectLookupService);
                keyFactory.setTable(mTable);
                aKey = keyFactory.newAugmentedKey(key);
                if (!refresh) {
                    // A cached array is returned as it is, so every caller of that key receives
                    // the same array.
                    Object[] cached = (Object[]) mServiceCache.get(aKey);
                    if (cached != null) {
                        return cached;
                    }
                    // A primed key covering this one read all its rows, so a key
                    // missing from the cache has no rows.
                    if (mServiceCache.isIncludedInPrimed(aKey) != null) {
                        // An empty array of the data factory's type, so a caller's cast to that
                        // array type still works.
                        return newItems(0);
                    }
                }
            }

            if (sE1Logger.isDebug()) {
                StringBuffer msg = new StringBuffer(100);
                msg.append("JDBj service [");
                msg.append(mServiceName);
                msg.append("] selecting key [");
                msg.append(key);
                msg.append(priming ? "] with priming." : "].");
                sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
            }

            List items = new ArrayList();
            Map rowKeyItems = priming ? new HashMap() : null;
            JDBResultSet resultSet;
            if (priming) {
                // Priming selects every column, because the key factory needs each row's key
                // fields, which the data factory's fields may not include.
                resultSet = mDatabaseAccess.select(mTable,
                    mSelectionFactory.newSelection(key), mSort);
            } else {
                resultSet = mDatabaseAccess.select(mTable, mDataFactory.getFields(),
                    mSelectionFactory.newSelection(key), mSort);
            }
            try {
                JDBFieldMap row;
                while ((row = resultSet.fetchNext()) != null) {
                    Object item = mDataFactory.newObject(row);
                    items.add(item);
                    if (priming) {
                        // Row keys are grouped in a HashMap, so their equals and hashCode decide
                        // which rows share one cache entry.
                        JDBServiceKey rowKey = mKeyFactory.newKey(row);
                        List rowItems = (List) rowKeyItems.get(rowKey);
                        if (rowItems == null) {
                            rowItems = new ArrayList();
                            rowKeyItems.put(rowKey, rowItems);
                        }
                        rowItems.add(item);
                    }
                }
            } finally {
                resultSet.close();
            }

            // An array of the exact size makes toArray fill and return that typed array.
            Object[] result = items.toArray(newItems(items.size()));
            if (mServiceCache != null) {
                // An empty result is cached too, so a key without rows is not read from the
                // database again.
                mServiceCache.put(aKey, result, null);
                if (priming) {
                    Iterator entries = rowKeyItems.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        List rowItems = (List) entry.getValue();
                        JDBServiceAugmentedKey rowAKey = null;
                        try {
                            // Each row key's items are stored under their own augmented key, which
                            // is released right after the put.
                            rowAKey = keyFactory.newAugmentedKey((JDBServiceKey) entry.getKey());
                            mServiceCache.put(rowAKey, rowItems.toArray(newItems(rowItems.size())), null);
                        } finally {
                            keyFactory.releaseAugmentedKey(rowAKey);
                        }
                    }
                    // The key is marked primed only after all row entries are stored, so a later
                    // cache miss under a covered key can be treated as having no rows.
                    mServiceCache.markKeyPrimed(aKey);
                }
            }
            return result;

        } finally {
            // keyFactory is set only when there is a cache; aKey may still be null if building it
            // threw.
            if (keyFactory != null) {
                keyFactory.releaseAugmentedKey(aKey);
                sKeyFactoryDispenser.releaseObject(keyFactory);
            }
        }

    }

    //==========================================================================

    /**
     * Returns the first item of the key, or null when there is none.
     */
    public Object getSingle(JDBServiceKey key) throws JDBException
    {

        Object[] result = get(key);
        // The first item follows the select order, which is the given sort when one was supplied.
        return (result.length == 0) ? null : result[0];

    }

    //==========================================================================

    /**
     * An array of the data factory's type, so that callers may cast it to
     * that type's array.
     */
    private Object[] newItems(int size)
    {

        // For a data factory of type FullNameInformation this yields a FullNameInformation[] of
        // the given size, so the cast to FullNameInformation[] works.
        return (Object[]) Array.newInstance(mDataFactory.getType(), size);

    }

    //==========================================================================

    public String getServiceName()
    {
        return mServiceName;
    }

    public JDBDatabaseAccess getDatabaseAccess()
    {
        return mDatabaseAccess;
    }

    /**
     * The same table is returned both as the database object and as the table.
     */
    public JDBDatabaseObject getDatabaseObject()
    {
        return mTable;
    }

    public JDBTable getJDBTable()
    {
        return mTable;
    }

    public ObjectLookupService getObjectLookupService()
    {
        return mObjectLookupService;
    }

    //==========================================================================

}
