/*
 * Holds one row of an XML list result as a map from field to value, built from a Format's columns
 * and described by an XMLListFieldMetaData. The constructor looks up each column's type in the
 * metadata and converts the column's text, storing a fixed default when the text is null. Score
 * and summary from the format are added under their own fields when present. The getters read the
 * map by index through the metadata, by field, or by a field built from a name, and return null
 * for an absent field.
 */
package com.brivoza.database.impl.xmllist;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.system.xml.beans.Column;
import com.brivoza.system.xml.beans.Format;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class XMLListFieldMap
    implements JDBFieldMap
{
    /**
     * Defaults stored when a column's text is null, one per handled type; every row shares these
     * same instances.
     */
    private static final tagMathNumeric ZERO_MATH_NUMERIC = new tagMathNumeric("0", 1);
    private static final String EMPTY_STRING = "";
    private static final SqlDate ZERO_DATE = new SqlDate(0L);
    private static final Integer ZERO_INTEGER = new Integer(0);
    private static final Double ZERO_DOUBLE = new Double(0);
    private static final byte[] ZERO_BYTES = new byte[0];

    private Map mContents = new HashMap();
    private XMLListFieldMetaData mFieldMetaData = null;

    XMLListFieldMap(XMLListFieldMetaData fieldMetaData, Format format)
    {
        Class   tmpFieldType = null;
        mFieldMetaData = fieldMetaData;

        for (Iterator iterator = format.getColumns().iterator();
                iterator.hasNext();)
        {
            Column column = (Column)iterator.next();
            JDBField field = XMLListUtils.mapColumnToField(column);
            String value = column.getValue();

            // getFieldIndex throws IllegalArgumentException when the column's field is not in the
            // metadata, so each column in the format must be declared there.
            tmpFieldType = mFieldMetaData.getFieldType(
                    mFieldMetaData.getFieldIndex(field));

            if (tmpFieldType == tagMathNumeric.class)
            {
                if (value != null)
                {
                    mContents.put(field, new tagMathNumeric(value, 0));
                }
                else
                {
                    mContents.put(field, ZERO_MATH_NUMERIC);
                }
            }
            else if (tmpFieldType == String.class)
            {
                if (value != null)
                {
                    mContents.put(field, value);
                }
                else
                {
                    mContents.put(field, EMPTY_STRING);
                }
            }
            else if (tmpFieldType == SqlDate.class)
            {
                if (value != null)
                {
                    mContents.put(field, value);
                }
                else
                {
                    mContents.put(field, ZERO_DATE);
                }
            }
            else if (tmpFieldType == Boolean.TYPE)
            {
                if (value != null)
                {
                    // new Boolean(String) gives true only for "true" in any letter case; any other
                    // text becomes false.
                    mContents.put(field, new Boolean(value));
                }
                else
                {
                    mContents.put(field, Boolean.FALSE);
                }
            }
            else if (tmpFieldType == Integer.TYPE)
            {
                if (value != null)
                {
                    // Text that is not an integer makes the Integer constructor throw
                    // NumberFormatException, which ends construction of the row.
                    mContents.put(field, new Integer(value));
                }
                else
                {
                    mContents.put(field, ZERO_INTEGER);
                }
            }
            else if (tmpFieldType == Double.TYPE)
            {
                if (value != null)
                {
                    // Text that is not a number makes the Double constructor throw
                    // NumberFormatException.
                    mContents.put(field, new Double(value));
                }
                else
                {
                    mContents.put(field, ZERO_DOUBLE);
                }
            }
            else if (tmpFieldType == byte[].class)
            {
                if (value != null)
                {
                    // getBytes encodes with the platform default charset.
                    mContents.put(field, value.getBytes());
                }
                else
                {
                    mContents.put(field, ZERO_BYTES);
                }
            }
            else
            {
                // Types not listed above keep the raw text, which may be null.
                mContents.put(field, value);
            }
        }

        Double score = format.getScore();

        if (score != null)
        {
            // Score and summary are stored only when present, so their getters return null
            // otherwise.
            mContents.put(XMLListUtils.TEXT_SEARCH_SCORE_FIELD, score);
        }

        String summary = format.getSummary();

        if (summary != null)
        {
            mContents.put(XMLListUtils.TEXT_SEARCH_SUMMARY_FIELD, summary);
        }
    }

    public JDBFieldMetaData getFieldMetaData()
    {
        return mFieldMetaData;
    }

    public String getString(
        int fieldIndex)
        throws JDBException
    {
        // An index out of range makes getField throw IllegalArgumentException instead of returning
        // null.
        Object value = mContents.get(mFieldMetaData.getField(fieldIndex));

        if (value != null)
        {
            return value.toString();
        }

        return null;
    }

    public String getString(
        JDBField field)
        throws JDBException
    {
        Object value = mContents.get(field);

        if (value != null)
        {
            return value.toString();
        }

        return null;
    }

    public String getString(
        String fieldName)
        throws JDBException
    {
        // Looks the value up by a field built from the name alone.
        Object value = mContents.get(JDBField.newField(fieldName));

        if (value != null)
        {
            return value.toString();
        }

        return null;
    }

    public Object getValue(
        int fieldIndex)
        throws JDBException
    {
        return mContents.get(mFieldMetaData.getField(fieldIndex));
    }

    public Object getValue(
        JDBField field)
        throws JDBException
    {
        return mContents.get(field);
    }

    public Object getValue(
        String fieldName)
        throws JDBException
    {
        return mContents.get(JDBField.newField(fieldName));
    }
}
