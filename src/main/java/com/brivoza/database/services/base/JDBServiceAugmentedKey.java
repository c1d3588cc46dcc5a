package com.brivoza.database.services.base;

import com.brivoza.base.util.Prototype;

/*****************************************************************************
 * This object encapsulates the functional equivalent of a hash key used by
 * a JDBj fine-grained service.  It combines the service key with an
 * augmentation (e.g. the data source used for the key).
 *
 */
public class JDBServiceAugmentedKey implements Prototype {


    /**
     * Basic service key.
     */
    private JDBServiceKey mServiceKey;


    /**
     * Augmentation (e.g. default or E1 data source for key submitted to
     * a service).
     */
    private JDBServiceKeyAugmentation mAugmentation;


    /**
     * Cached hashCode, -1 when not yet calculated.
     */
    private int mHashCode;


    //==========================================================================


    /**
     * Zero-arg constructor.
     */
    JDBServiceAugmentedKey() {

        // -1 marks the hash as not computed. A computed hash that happens to equal -1 is simply
        // recalculated on each call.
        mHashCode = -1;

    }


    //==========================================================================


    /**
     * Primary constructor.
     * @param key Service key.
     * @param augmentation Augmentation.
     *
     */
    JDBServiceAugmentedKey(JDBServiceKey key,
        JDBServiceKeyAugmentation augmentation) {

        mHashCode = -1;
        mServiceKey = key;
        mAugmentation = augmentation;

    }


    //==========================================================================


    /**
     * Get the service key.
     *
     * @return Service key.
     *
     */
    public JDBServiceKey getServiceKey() {

        return mServiceKey;

    }


    //==========================================================================


    /**
     * Get the augmentation.
     *
     * @return Augmentation.
     *
     */
    JDBServiceKeyAugmentation getAugmentation() {

        return mAugmentation;

    }


    //==========================================================================


    /**
     * Standard <code>equals()</code> implementation.
     *
     * @param object Object to compare to this one.
     * @return <code>true</code> if <code>object</code> has an equal service
     *      key and augmentation.
     *
     */
    public boolean equals(Object object) {

        if  (object == this) {
            return true;
        }
        try {
            JDBServiceAugmentedKey key = (JDBServiceAugmentedKey) object;
            // Comparing cached hashes first avoids the full equality check for most mismatches;
            // both fields must be non-null for the remaining checks.
            if (key.hashCode() != hashCode()) {
                return false;
            }
            if (mServiceKey.equals(key.mServiceKey)) {
                return mAugmentation.equals(key.mAugmentation);
            }
            return false;
        } catch (ClassCastException cce) {
            return false;
        }

    }


    //==========================================================================


    /**
     * Standard <code>hashCode()</code> implementation, cached until the
     * key or augmentation changes.
     *
     * @return Hash code.
     *
     */
    public int hashCode() {

        if (mHashCode == -1) {
            mHashCode = calculateHashCode();
        }
        return mHashCode;

    }


    //==========================================================================


    /**
     * Create an empty augmented key.
     *
     * @return Empty augmented key.
     *
     */
    public Object newCopy() {

        return new JDBServiceAugmentedKey();

    }


    //==========================================================================


    /**
     * Create a copy.
     * @param serviceKeyCopy <code>true</code> if the key is to
     *      be copied (use <code>false</code> in cases where the
     *      caller knows that a new object is being passed in).
     * @return Prototypical object.
     *
     */
    JDBServiceAugmentedKey newCopy(boolean serviceKeyCopy) {

        // Without serviceKeyCopy the new key shares the same service key object, so a later change
        // to that key affects both. The augmentation is always copied.
        JDBServiceKey key = mServiceKey;
        if (serviceKeyCopy) {
            key = (JDBServiceKey) mServiceKey.newCopy();
        }
        return new JDBServiceAugmentedKey(key,
            (JDBServiceKeyAugmentation) mAugmentation.newCopy());

    }


    //==========================================================================


    /**
     * Set the service key.
     * @param key Service key.
     *
     */
    void setServiceKey(JDBServiceKey key) {

        mServiceKey = key;
        // Resetting the cached hash keeps hashCode in step with the new contents; a key used in a
        // hashed collection must not be changed in place.
        mHashCode = -1;

    }


    //==========================================================================


    /**
     * Set the augmentation.
     * @param augmentation Augmentation.
     *
     */
    void setAugmentation(JDBServiceKeyAugmentation augmentation) {

        mAugmentation = augmentation;
        mHashCode = -1;

    }


    //==========================================================================


    /**
     * Combine the hash codes of the service key and augmentation.
     *
     * @return Hash code.
     */
    private int calculateHashCode() {

        int result = 17;
        // The value is 37 * (37 * 17 + keyHash) + augHash, for example 37 * (629 + 1) + 2 = 23312
        // when keyHash is 1 and augHash is 2.
        result = 37 * result + mServiceKey.hashCode();
        result = 37 * result + mAugmentation.hashCode();
        return result;

    }


    //==========================================================================


    /**
     * Simple <code>toString()</code> implementation.  Output is of
     * the form...<code>base key</code>-<code>augmentation</code>.
     *
     * @return String representation of this object.
     *
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer(50);
        buffer.append(mServiceKey);
        buffer.append('-');
        buffer.append(mAugmentation);
        return buffer.toString();

    }


    //==========================================================================


}
