package com.brivoza.database.impl.sql;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

//---------------------------------------------------------------------------------------
// CLASS DESCRIPTION:
//---------------------------------------------------------------------------------------

/**
 * The SQLFieldMetaData class implements the JDBFieldMetaData interface for SQL connections.
 *
 * 
 */
class SQLFieldMetaData
    implements JDBFieldMetaData
{
    private JDBField[] mFields;
    private int mFieldCount;
    /**
     * Maps each JDBField to its Integer position, so lookups depend on JDBField equality and
     * hashing; a repeated column name keeps only the last index.
     */
    private Map mFieldReverse = new HashMap();
    private int[] mFieldLengths;
    private ResultSetMetaData mResultSetMetaData;

    SQLFieldMetaData(ResultSetMetaData resultSetMetaData)
        throws JDBException
    {
        try {
            mResultSetMetaData = resultSetMetaData;
            mFieldCount = mResultSetMetaData.getColumnCount();
            mFields = new JDBField[mFieldCount];
            mFieldLengths = new int[mFieldCount];

            for (int index = 0, sqlIndex = 1; index < mFieldCount; index++, sqlIndex++) {
                String name = mResultSetMetaData.getColumnName(sqlIndex);
                mFields[index] = new JDBField(name);

                try {
                    // Precision is stored as the field length, so for numeric columns this is a
                    // digit count rather than a character width.
                    mFieldLengths[index] = mResultSetMetaData.getPrecision(sqlIndex);
                } catch (Exception e) {
                    //
                    // If the driver can't report the precision, treat the length as unlimited.
                    //
                    mFieldLengths[index] =  Integer.MAX_VALUE;
                }  /*end catch (Exception e) */

                // The index is boxed because the map is a raw type; findField unboxes it again.
                Object fieldIndex = new Integer(index);
                mFieldReverse.put(mFields[index], fieldIndex);
            }  ///ends loop (int index = 0, sqlIndex = 1; index < mFieldCount; index++, sqlIndex++)
        } catch (SQLException e) {
            throw new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED,
                                   e, e.getMessage());
        }
    }  /*end SQLFieldMetaData(ResultSetMetaData resultSetMetaData) */

    /***********************************************************************************************
     * Returns the SQL-specific ResultSetMetaData that this metadata is derived from.
     * @return 
     */
    @Override
    public ResultSetMetaData getResultSetMetaData()
    {
        return mResultSetMetaData;
    }  /*end getResultSetMetaData() */

    /***********************************************************************************************
     * Returns the 0-relative index in the JDBFieldMap for a field, or -1 if not found.
     * @param field
     * @return 
     */
    @Override
    public int findField(JDBField field)
    {
        Integer index = (Integer) mFieldReverse.get(field);

        return (index == null ? -1 : index.intValue());
    }   /*end findField(JDBField field) */

    /***********************************************************************************************
     * Get the field indicated by the specified index.
     * @param fieldIndex
     * @return 
     */
    @Override
    public JDBField getField(int fieldIndex)
    {
        checkIndex(fieldIndex);
        return mFields[fieldIndex];
    }   /*end getField(int fieldIndex) */

    /***********************************************************************************************
     * Get the number of fields in the JDBFieldMap
     * @return 
     */
    @Override
    public int getFieldCount()
    {
        return mFieldCount;
    }  /*end getFieldCount() */

    /***********************************************************************************************
     * Get the length of the specified field.
     * @param fieldIndex
     * @return 
     * @throws JDBException 
     */
    @Override
    public int getFieldLength(int fieldIndex)
        throws JDBException
    {
        checkIndex(fieldIndex);
        return mFieldLengths[fieldIndex];
    }  /*end getFieldLength(int fieldIndex) */

    /***********************************************************************************************
     * Get the type of the specified field.
     * @param fieldIndex
     * @return 
     * @throws JDBException 
     */
    @Override
    public Class getFieldType(int fieldIndex)
        throws JDBException
    {
        // Always Object.class, whatever the column's SQL type.
        return Object.class;
    }  /*end getFieldType(int fieldIndex) */

    /***********************************************************************************************
     * Determines the index of the given field.
     * @param field
     * @return 
     * @throws IllegalArgumentException 
     */
    int getFieldIndex(JDBField field)
        throws IllegalArgumentException
    {
        int index = findField(field);

        if (index < 0) {
            if (field.getDatabaseObject() != null) {
                // Retries with only the bare field name, so a qualified field still matches a
                // result column reported without its database object.
                index = findField(new JDBField(field.getField()));
            }
        }

        if (index < 0) {
            // Unknown fields fail with an unchecked exception, even though callers declare
            // JDBException.
            throw new IllegalArgumentException("field");
        }

        return index;
    }  /*end getFieldIndex(JDBField field) */

    /***********************************************************************************************
     * Checks the fieldIndex
     * @param fieldIndex
     */
    private void checkIndex(int fieldIndex)
    {
        // Valid indexes run from 0 to mFieldCount - 1; a result with zero columns rejects every
        // index.
        if (fieldIndex < 0 || fieldIndex >= mFieldCount) {
            throw new IllegalArgumentException("fieldIndex");
        }
    }  /*end checkIndex(int fieldIndex) */

}  /*end SQLFieldMetaData */
