package com.brivoza.database.services.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*****************************************************************************
 * This object provides a lookup sequence (i.e. a set of steps used to lookup
 * particular key in a sequence) function for a JDBj base lookup service.
 * Executing a sequence of lookups with different keyed index to achieve the
 * retrieval of a record ends up performing repeated database access
 * in the absence of retrieved data.  Using this lookup sequence, the JDBj
 * base lookup service can shortcut this sequence by marking the keys used
 * as also resulting in the shortcut lookup key and shortcut data, so
 * that future attempts at attempting any of the individual steps in the
 * sequence that were processed as part of a full lookup sequence will
 * return the shortcut data.
 *
 */
public class JDBLookupSequence implements Prototype {


    /**
     * Array form of the object sent back for the shortcut to indicate a
     * not-found condition for a processed lookup sequence.
     */
    public static final Object[] NOT_FOUND_SHORTCUT_ARRAY = new Object[0];


    /**
     * Actual object sent back for the shortcut to indicate a not-found
     * condition for an individual lookup in a lookup sequence.
     */
    public static final Object NOT_FOUND_SHORTCUT_OBJECT = new Object();


    /**
     * Class logger.
     */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBLookupSequence.class);


    /**
     * Service key augmented factory.
     */
    private static ObjectDispenser sKeyFactoryDispenser
        = new ObjectDispenser(new JDBServiceAugmentedKeyFactory(), 5);


    /**
     * Flag indicating if a shortcut has been sent for this sequence.
     */
    private boolean mDone;


    /**
     * Underlying lookup service.
     */
    private JDBBaseLookupService mLookupService;


    /**
     * List containing keys used for each lookup in this sequence.
     */
    private List mContents;


    /**
     * Most recent attempted submitted key used as part of this lookup.
     */
    private JDBServiceKey mLastKey;


    /**
     * Underlying lookup service's service name.
     */
    private String mServiceName;


    /**
     * Underlying lookup service's cache, if it uses one.
     */
    private JDBServiceCache mServiceCache;


    /**
     * Flag indicating if the cache should be updated with not-found data
     * from this lookup that is sent as the result of a shortcut.
     */
    private boolean mCacheNotFoundIndicators;


    //==========================================================================


    /**
     * Zero-arg primary constructor.  Only used for <code>Prototype</code>
     * <code>newCopy()</code> support.
     *
     */
    public JDBLookupSequence() {

        // The service, cache and not-found flag are left null or false here; setters must supply
        // them before the copy is used.
        mDone = false;
        mContents = new LinkedList();
        mLastKey = null;

    }


    //==========================================================================


    /**
     * Construct with the lookup service upon which this lookup sequence is
     * based, the cache for the underlying service (if any), and a flag
     * indicating whether the service cache should also be updated with the
     * keys on not-found data conditions.
     *
     * @param lookupService Lookup Service.
     * @param cache Service Cache for underlying service.
     * @param cacheNotFoundIndicators Should the cache be updated with keys
     *      on not-found conditions?
     *
     */
    public JDBLookupSequence(JDBBaseLookupService lookupService,
                             JDBServiceCache cache,
                             boolean cacheNotFoundIndicators) {
        mDone = false;
        mContents = new LinkedList();
        mLastKey = null;
        mLookupService = lookupService;
        mServiceName = mLookupService.getServiceName();
        mServiceCache = cache;
        mCacheNotFoundIndicators = cacheNotFoundIndicators;
    }


    //==========================================================================


    /**
     * Ask the lookup service for the key
     * in the lookup sequence.
     *
     * @param key Key.
     * @return Retrieved data or indicator of a not-found condition.
     * @throws JDBException Thrown on abnormal processing condition.
     * @throws IllegalStateException If call is made after the sequence
     *      processing is done.
     *
     */
    public Object[] get(JDBServiceKey key)
        throws JDBException, IllegalStateException {

        if (mDone) {
            throw new IllegalStateException("done");
        }

        // The key is copied because the caller may reuse or change its key object after this call,
        // while the list keeps it until the cache is written.
        JDBServiceKey actualKey = (JDBServiceKey) key.newCopy();
        mLastKey = actualKey;
        Object[] result = mLookupService.get(actualKey, false, false);
        mContents.add(actualKey);
        // Found data, or the service returning the shared not-found shortcut array by identity,
        // ends the sequence. A plain empty array is not the shortcut, so the sequence stays open
        // for the next step.
        if ((result.length > 0) || (result == NOT_FOUND_SHORTCUT_ARRAY)) {
            end(result);
        }
        return result;

    }


    //==========================================================================


    /**
     * Ask the lookup service for the single
     * object associated with the specified key in the lookup sequence.
     *
     * @param key Key.
     * @return Retrieved data or indicator of a not-found condition.
     * @throws JDBException Thrown on abnormal processing condition.
     * @throws IllegalStateException If call is made after the sequence
     *      processing is done.
     *
     */
    public Object getSingle(JDBServiceKey key)
        throws JDBException {
        Object[] result = get(key);
        // The shortcut array maps to the shortcut object, a plain empty result to null, and
        // otherwise the first element is returned.
        if (result == NOT_FOUND_SHORTCUT_ARRAY) {
            return NOT_FOUND_SHORTCUT_OBJECT;
        } else if (result.length == 0) {
            return null;
        } else {
            return result[0];
        }
    }


    //==========================================================================


    /**
     * End the sequence with a not-found condition.  If the cache is to be
     * updated, it is updated with the keys but no shortcut data.
     * If the cache is not to be updated, or if shortcuts are disabled (either
     * through the service configuration or simply because no cache exists),
     * then this does nothing.
     *
     * @throws JDBException Thrown on abnormal processing condition.
     *
     */
    public void end() throws JDBException {

        if (!mDone) {
            end(NOT_FOUND_SHORTCUT_ARRAY);
        }

    }


    //==========================================================================


    /**
     * End the sequence with the specified data.  If the cache is to be
     * updated, it is updated with the keys and this data.
     * If the cache is not to be updated, or if shortcuts are disabled (either
     * through the service configuration or simply because no cache exists),
     * then this does nothing.
     *
     * @param data Data to be stored in cache.
     * @throws JDBException Thrown on abnormal processing condition.
     *
     */
    public void end(Object data) throws JDBException {

        if (!mDone) {
            // The data is wrapped as a one-element array, so it counts as found even when it is
            // null.
            end(new Object[] { data });
        }

    }


    //==========================================================================


    /**
     * Create a copy of this lookup sequence.
     * Creates a copy that contains no configuration items.
     *
     * @return Copy of this lookup sequence.
     *
     */
    public Object newCopy() {

        return new JDBLookupSequence();

    }


    //==========================================================================


    /**
     * Set the lookup service upon which this lookup sequence is based.
     *
     * @param lookupService Lookup service.
     *
     */
    public void setJDBBaseLookupServiceParams(
        JDBBaseLookupService lookupService) {

        mLookupService = lookupService;
        mServiceName = mLookupService.getServiceName();

    }


    //==========================================================================


    /**
     * Set the JDBj service cache for the lookup service
     * upon which this lookup sequence is based.  If this is not set, the
     * shortcut is never executed for this lookup sequence.
     *
     * @param serviceCache JDBj service cache.
     *
     */
    public void setJDBServiceCache(JDBServiceCache serviceCache) {

        mServiceCache = serviceCache;

    }


    //==========================================================================


    /**
     * Set the not-found cache indicator flag.  If flag is <code>true</code>
     * then, if the end call to this lookup sequence indicates that no data
     * was found, the not-found indicator is stored in the cache for each
     * key submitted as part of this lookup sequence.  If <code>false</code>,
     * then the cache is only updated when data was found.
     *
     * @param flag Not-found condition cache indicator flag value.
     *
     */
    public void setCacheNotFoundIndicators(boolean flag) {

        mCacheNotFoundIndicators = flag;

    }


    //==========================================================================


    /**
     * Reset all internal data configuration items for a single run.
     *
     */
    public void clear() {

        // The service, cache and not-found flag are kept, so a pooled sequence can be reused for
        // another run against the same service.
        mDone = false;
        mContents.clear();
        mLastKey = null;

    }


    //==========================================================================


    /**
     * General exit point for this sequence.
     *
     * @param data Data to be stored in cache, or the not-found indicator.
     * @throws JDBException Thrown on abnormal processing condition.
     *
     */
    private void end(Object[] data) throws JDBException {

        // The sequence stays open when there is no cache, no key has been tried, or the result is
        // not-found while not-found caching is off; end can then be called again.
        if (mDone) {
            return;
        }
        // A sequence of a single key writes nothing to the cache, since that lookup has already
        // gone through the service.
        if ((mServiceCache != null) && (mLastKey != null)
            && ((mCacheNotFoundIndicators) || (data.length > 0))) {

            // This is the "shortcut" part.
            if (mContents.size() > 1) {
                Iterator iter = mContents.iterator();
                while (iter.hasNext()) {
                    JDBServiceKey key = (JDBServiceKey) iter.next();

                    if (sE1Logger.isDebug()) {
                        StringBuffer msg = new StringBuffer(160);
                        msg.append("JDBj lookup sequence for service [");
                        msg.append(mServiceName);
                        msg.append("] putting key [");
                        msg.append(key);
                        msg.append("] shortcut in the cache, returned ");
                        msg.append(data.length);
                        msg.append(" records.");
                        sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null, null, null);
                    }

                    JDBServiceAugmentedKey aKey = null;
                    JDBServiceAugmentedKey aFKey = null;
                    JDBServiceAugmentedKeyFactory keyFactory = null;
                    try {
                        keyFactory = (JDBServiceAugmentedKeyFactory)
                            sKeyFactoryDispenser.getObject();
                        keyFactory.setObjectLookupService(
                            mLookupService.getObjectLookupService());
                        keyFactory.setTable(mLookupService.getJDBTable());
                        aKey = keyFactory.newAugmentedKey(key);
                        aFKey = keyFactory.newAugmentedKey(mLastKey);
                        // Each step key is stored with the shared data and linked to the final key
                        // in aFKey.
                        mServiceCache.put(aKey, data, aFKey, false);
                    } finally {
                        // keyFactory is null here if getObject threw, which raises a
                        // NullPointerException in this finally block.
                        keyFactory.releaseAugmentedKey(aKey);
                        keyFactory.releaseAugmentedKey(aFKey);
                        sKeyFactoryDispenser.releaseObject(keyFactory);
                    }

                }
            }

            mDone = true;

        }

    }


    //==========================================================================


}
