package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;

/*
 ******************************************************************************
 * Interface for any specific JDBj lookup service.  A JDBj service
 * implementation of this interface is called upon to retrieve objects used
 * by E1 business functions and other business logic from a persistent
 * storage source.
 *
 */
public interface JDBLookupService extends JDBService
{

    /*
     **************************************************************************
     * Attempt to retrieve an ensemble of objects associated with specified
     * key.  Returned value will be an array containing all objects, including
     * objects obtained from cache, and if none exists, an array of length
     * zero.
     *
     * @param key JDBServiceKey.
     * @return Array of objects.
     * @throws JDBException Thrown on abnormal condition.
     *
     */
    public Object[] get(JDBServiceKey key) throws JDBException;

    /**
     * Get the database object associated with this lookup service.
     *
     * @return Database object.
     *
     */
    public JDBDatabaseObject getDatabaseObject();

}
