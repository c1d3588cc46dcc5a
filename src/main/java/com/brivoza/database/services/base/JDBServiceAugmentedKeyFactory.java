package com.brivoza.database.services.base;

import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTable;
import com.brivoza.services.objectlookup.DataSourceNotFoundException;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.services.objectlookup.ObjectType;

/**
 * Class used to manage the construction of augmented keys for a specified
 * table in the context of the service key augmentation.
 *
 */
class JDBServiceAugmentedKeyFactory implements Prototype {


    /**
     * Default augmentation.
     */
    private static final JDBServiceKeyAugmentation DEFAULT_AUGMENTATION
        = new JDBServiceKeyAugmentation(null);


    /**
     * Dispenser for empty augmented key objects.
     */
    private static ObjectDispenser sAugmentedKeyDispenser
        = new ObjectDispenser(new JDBServiceAugmentedKey(), 5);


    /**
     * Dispenser for augmentations.
     */
    private static ObjectDispenser sAugmentationDispenser
        = new ObjectDispenser(new JDBServiceKeyAugmentation(), 5);


    /**
     * Object lookup service.
     */
    private ObjectLookupService mObjectLookupService;


    /**
     * Table for which keys are being created.
     */
    private JDBTable mTable;


    //==========================================================================


    /**
     * Zero-arg constructor.  Use when default augmentations are being
     * used (object lookup service set to null).
     *
     */
    JDBServiceAugmentedKeyFactory() {

        // Intentionally empty.

    }


    //==========================================================================


    /**
     * Construct with the specified object lookup service.
     * @param ols Object lookup service.
     * @param table Table being keyed.
     *
     */
    JDBServiceAugmentedKeyFactory(ObjectLookupService ols, JDBTable table) {

        mObjectLookupService = ols;
        mTable = table;

    }


    //==========================================================================


    /**
     * Create an augmented key for the table managed by this factory.
     *
     * @param serviceKey Service key to augment.
     * @return Augmented key.
     * @throws JDBException Could not find the data source for the table.
     *
     */
    JDBServiceAugmentedKey newAugmentedKey(JDBServiceKey serviceKey)
        throws JDBException {



        // Without an object lookup service, every key shares the one default augmentation, which
        // is never returned to the pool.
        JDBServiceKeyAugmentation augmentation = null;
        if (mObjectLookupService == null) {
            augmentation = DEFAULT_AUGMENTATION;
        } else {
            try {
                augmentation = (JDBServiceKeyAugmentation) sAugmentationDispenser.getObject();
                // Each key carries the data source that the lookup service resolves for the table,
                // so the same key against different data sources hashes to different cache
                // entries.
                augmentation.setDatabaseDataSource(
                    mObjectLookupService.getDatabaseDataSource(
                        mTable.getName(), ObjectType.TABLE));
            } catch (DataSourceNotFoundException e) {
                throw new JDBException(
                    JDBErrorCode.DATA_SOURCE_NOT_FOUND,
                    e,
                    e.getMessage());
            }
        }

        JDBServiceAugmentedKey result = (JDBServiceAugmentedKey)
            sAugmentedKeyDispenser.getObject();
        result.setServiceKey(serviceKey);
        result.setAugmentation(augmentation);
        return result;

    }


    //==========================================================================


    /**
     * Return the augmented key to the factory.
     *
     * @param aKey Augmented key.
     * @throws JDBException Could not return augmentation.
     *
     */
    void releaseAugmentedKey(JDBServiceAugmentedKey aKey)
        throws JDBException {

        // Pooled augmentations go back only when a lookup service is set, which keeps the shared
        // default out of the pool. The same lookup service setting must be in effect here as when
        // the key was made.
        if ((mObjectLookupService != null) && (aKey != null)) {
            sAugmentationDispenser.releaseObject(aKey.getAugmentation());
        }
        sAugmentedKeyDispenser.releaseObject(aKey);

    }


    //==========================================================================


    /**
     * Create a copy.
     *
     * @return Prototypical object.
     *
     */
    public Object newCopy() {

        // The copy has no lookup service or table; callers must set both before creating keys.
        return new JDBServiceAugmentedKeyFactory();

    }


    //==========================================================================


    /**
     * Set the object lookup service.
     *
     * @param ols Object lookup service.
     *
     */
    void setObjectLookupService(ObjectLookupService ols) {

        mObjectLookupService = ols;

    }


    //==========================================================================


    /**
     * Set the table.
     *
     * @param table Table being keyed.
     *
     */
    void setTable(JDBTable table) {

        mTable = table;

    }


    //==========================================================================


}
