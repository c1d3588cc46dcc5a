/*
 * Wraps a row's field map so that every value read, whether by index, by name or by JDBField,
 * first removes that field from the supplied JDBFetchedFields tracker and then delegates the read
 * unchanged. Fields left in the tracker afterwards are the ones fetched but never read. Returned
 * values are never altered; only the tracker changes.
 */
package com.brivoza.database.impl.usage;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.impl.resultset.JDBFieldMapDelegate;

/**
 * This wraps a field map so that it can transparently track field access
 */
class JDBUsageTrackingFieldMap extends JDBFieldMapDelegate implements JDBFieldMap
{
    /**
     * tracking of field access
     */
    private JDBFetchedFields mFetchedFields;
    
    /**
     * the field metadata used to track metadata
     */
    private JDBFieldMetaData mFieldMetaData;
    
    /**
     * constructor
     * @param pFetchedFields fetched fields for this row
     * @param pFieldMap wrapped field map
     */
    JDBUsageTrackingFieldMap(JDBFetchedFields pFetchedFields, JDBFieldMap pFieldMap) throws JDBException
    {
        super(pFieldMap);
        mFetchedFields = pFetchedFields;
        // Metadata is read once here so the index-based getters can turn an index into the
        // JDBField to mark.
        mFieldMetaData = super.getFieldMetaData();
    }

    /**
     * @see com.brivoza.database.base.JDBFieldMap#getString(int)
     */
    public String getString(int pIndex) throws JDBException
    {
        // Marking comes before delegating, so a field counts as used even if the wrapped read then
        // throws.
        mFetchedFields.markFetchedField(mFieldMetaData.getField(pIndex));
        return super.getString(pIndex);
    }

    /**
     * @see com.brivoza.database.base.JDBFieldMap#getString(java.lang.String)
     */
    public String getString(String pFieldName) throws JDBException
    {
        // A new JDBField is built from the name. The mark only takes effect if this field matches
        // an entry the tracker took from the metadata.
        mFetchedFields.markFetchedField(JDBField.newField(pFieldName));
        return super.getString(pFieldName);
    }
    
    /**
     * @see com.brivoza.database.base.JDBFieldMap#getString(com.brivoza.database.base.JDBField)
     */
    public String getString(JDBField pField) throws JDBException
    {
        mFetchedFields.markFetchedField(pField);
        return super.getString(pField);
    }
    
    
    /**
     * @see com.brivoza.database.base.JDBFieldMap#getValue(int)
     */
    public Object getValue(int pIndex) throws JDBException
    {
        // Same index-to-field translation as getString(int), so string and object reads of a
        // column mark the same entry.
        mFetchedFields.markFetchedField(mFieldMetaData.getField(pIndex));
        return super.getValue(pIndex);
    }

    /**
     * @see com.brivoza.database.base.JDBFieldMap#getValue(java.lang.String)
     */
    public Object getValue(String pFieldName) throws JDBException
    {
        mFetchedFields.markFetchedField(JDBField.newField(pFieldName));
        return super.getValue(pFieldName);
    }
    
    /**
     * @see com.brivoza.database.base.JDBFieldMap#getValue(com.brivoza.database.base.JDBField)
     */
    public Object getValue(JDBField pField) throws JDBException
    {
        mFetchedFields.markFetchedField(pField);
        return super.getValue(pField);
    }
}
