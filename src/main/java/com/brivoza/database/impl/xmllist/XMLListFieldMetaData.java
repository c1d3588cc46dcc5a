/*
 * Describes the columns of an XML list result: for each column its field, mapped type and length,
 * in column order, followed by the text-search score and summary fields when summary is requested.
 * Fields are held in an array for access by index and in a list for lookup by equality. Every
 * index accessor rejects indexes outside the array. Result-set metadata is not supported.
 */
package com.brivoza.database.impl.xmllist;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.system.xml.beans.Column;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class XMLListFieldMetaData
    implements JDBFieldMetaData
{
    private JDBField[] mFields = null;
    private Class[] mFieldTypes = null;
    private int[] mFieldLengths = null;
    private List mFieldsAsList = null;

    XMLListFieldMetaData(Collection columns, boolean summary)
    {
        int index = 0;

        int size = columns.size();

        if (summary)
        {
            // Two extra slots for the score and summary fields that follow the columns.
            size += 2;
        }

        mFields = new JDBField[size];
        mFieldsAsList = new ArrayList(size);
        mFieldTypes = new Class[size];
        mFieldLengths = new int[size];

        for (Iterator iterator = columns.iterator(); iterator.hasNext(); index++)
        {
            Column column = (Column)iterator.next();

            mFields[index] = XMLListUtils.mapColumnToField(column);
            mFieldsAsList.add(mFields[index]);
            mFieldTypes[index] = XMLListUtils.mapColumnTypeToFieldType(column.getType());
            // The length text must parse as an int, or NumberFormatException is thrown from the
            // constructor.
            mFieldLengths[index] = Integer.parseInt(column.getLength());
        }

        if (summary)
        {
            mFields[index] = XMLListUtils.TEXT_SEARCH_SCORE_FIELD;
            mFieldsAsList.add(mFields[index]);
            mFieldTypes[index] = tagMathNumeric.class;
            // The score and summary fields get fixed lengths, since they have no column to read
            // one from.
            mFieldLengths[index] = 8;
            index++;
            mFields[index] = XMLListUtils.TEXT_SEARCH_SUMMARY_FIELD;
            mFieldsAsList.add(mFields[index]);
            mFieldTypes[index] = String.class;
            mFieldLengths[index] = 255;
            index++;
        }
    }

    private void checkFieldIndex(
        int fieldIndex)
    {
        if ((fieldIndex < 0) || (fieldIndex >= mFields.length))
        {
            throw new IllegalArgumentException("fieldIndex");
        }
    }

    /**
     * Finds a field's index, first as given and then, if that fails and the field names a database
     * object, with a field built from the field name alone; a table-qualified field stored
     * unqualified is matched on the second try. Throws IllegalArgumentException if neither lookup
     * matches.
     */
    int getFieldIndex(
        JDBField field)
       throws IllegalArgumentException
    {
        int fieldIndex = findField(field);

        if ((fieldIndex < 0) && (field.getDatabaseObject() != null))
        {
            field = new JDBField(field.getField());
            fieldIndex = findField(field);
        }

        if (fieldIndex < 0)
        {
            throw new IllegalArgumentException("field");
        }

        return fieldIndex;
    }

    public int findField(
        JDBField field
        )
    {
        // Returns -1 when absent and matches by the field's equals.
        return mFieldsAsList.indexOf(field);
    }

    public JDBField getField(
        int fieldIndex
        )
    {
        checkFieldIndex(fieldIndex);

        return mFields[fieldIndex];
    }

    public int getFieldCount()
    {
        return mFields.length;
    }

    public int getFieldLength(
        int fieldIndex
        )
    {
        checkFieldIndex(fieldIndex);

        return mFieldLengths[fieldIndex];
    }

    public Class getFieldType(
        int fieldIndex
        )
    {
        checkFieldIndex(fieldIndex);

        return mFieldTypes[fieldIndex];
    }

    public ResultSetMetaData getResultSetMetaData()
        throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, "indexInfo in conjunction with XML List");
    }
}
