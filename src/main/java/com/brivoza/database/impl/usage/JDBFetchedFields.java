package com.brivoza.database.impl.usage;

import com.brivoza.base.util.CachedArraySet;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

/**
 * This object is in charge of tracking the fields that have (or
 * haven't) been fetched in the execution of a result set
 */
class JDBFetchedFields
{
    /**
     * the fields that have not been fetched
     */
	private CachedArraySet mUnfetchedFields = new CachedArraySet(JDBField.class);
	
    /**
     * constructor
     * @param pFieldMetaData field meta data for fetched fields
     * @throws JDBException -- JD Edwards base exception
     */
    JDBFetchedFields(JDBFieldMetaData pFieldMetaData) throws JDBException
    {
        // At the start every field in the metadata counts as unfetched. Each field is removed the
        // first time it is read, so whatever remains was never used.
        int fieldCount = pFieldMetaData.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
        	mUnfetchedFields.add(pFieldMetaData.getField(i));
        }
    }

    /**
     * list off the never fetched fields
     * @return never fetched fields
     */
    JDBField[] getUnfetchedFields()
    {
        // The result is the set's cached array, cast to JDBField[]. The set was constructed with
        // JDBField.class for that reason.
        return (JDBField[])mUnfetchedFields.getCachedArray();
    }
    
    /**
     * mark a field as fetched
     * @param pField field that has been fetched
     */
    void markFetchedField(JDBField pField)
    {
        // Marking the same field again, or a field that is not in the set, goes through the same
        // remove call.
        mUnfetchedFields.remove(pField);
    }
}
