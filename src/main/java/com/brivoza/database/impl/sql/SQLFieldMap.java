package com.brivoza.database.impl.sql;

import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.StringUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.impl.config.JDBSystemProperties;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The SQLFieldMap class is an implementation of JDBFieldMap that is used
 * to hold the returned data from the query
 *
 * 
 */
class SQLFieldMap
    implements JDBFieldMap
{

//
// Static Members
//

    private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLFieldMap.class);
    /**
     * Defaults to false, so trimming stays enabled when the property cannot be read at class load.
     */
    private static boolean sDisableOracleNcharTrimming = false;

    //
    // Set from the system properties; when true, CHAR and NCHAR values are
    // not right-trimmed.
    //
    private static Throwable sBootstrapException = null;
    static {
        try {
            sDisableOracleNcharTrimming =
                    JDBSystemProperties.getInstance().getBoolean(JDBPropertyName.DISABLE_ORACLE_NCHAR_TRIMMING);
        } catch (JDBException e) {
            // The failure is kept rather than thrown, so the class still loads and each
            // constructor call reports it instead.
            recordBootstrapException(e);
        }
    }

//
// Local Members
//

    private Object[] mContents;
    private SQLFieldMetaData mFieldMetaData;

//
// Constructor
//

    SQLFieldMap(ResultSet resultSet, int[] fieldType, SQLFieldMetaData fieldMetaData,
                boolean trimStrings, boolean use64BitExecution, boolean trimOracleNchar)
        throws JDBException
    {
        mFieldMetaData = fieldMetaData;
        mContents = new Object[mFieldMetaData.getFieldCount()];
        // Runs after the array is sized but before any column is read, so no row is built while
        // the bootstrap property is unknown.
        checkBootstrapException();

        try {
            // index is the 0-based slot in mContents and column the 1-based JDBC column; they
            // always differ by one.
            for  (int index = 0, column = 1; index < mContents.length; index++, column++) {
                if (fieldType[index] == Types.TIMESTAMP || fieldType[index] == Types.DATE) {
                    //
                    // Read dates and timestamps with the UTC calendar; fall back
                    // to getObject if the driver can't convert the value.
                    //
                    try {
                        // Both DATE and TIMESTAMP are stored as a Timestamp read in UTC, so a DATE
                        // column still carries a time part.
                        mContents[index] = resultSet.getTimestamp(column, SQLPhysicalConnection.UTC_CALENDAR);
                    } catch (SQLException sqle) {
                        if (sE1Logger.isDebug())
                        {
                            StringBuffer buffer = new StringBuffer(286);
                            buffer.append("SQLException occured in the ");
                            buffer.append("SQLFieldMap.SQLFieldMap():");
                            buffer.append("Timestamp conversion failed ");
                            buffer.append("reverting to default getObject.");
                            buffer.append(sqle.getMessage());
                            sE1Logger.debug(LogUtils.SYS_JDBJ,buffer.toString(),null, null, sqle);
                        }
                        // The fallback value is whatever type the driver returns, so callers
                        // cannot assume a Timestamp in this slot.
                        mContents[index] = resultSet.getObject(column);
                    }
                } else if (use64BitExecution && (fieldType[index] == Types.VARBINARY ||
                                                 fieldType[index] == Types.LONGVARBINARY ||
                                                 fieldType[index] == Types.BLOB))
                {
                    //
                    // Read binary data directly as a byte array.
                    //
                    mContents[index] = resultSet.getBytes(column);
                } else if (fieldType[index] == Types.CLOB) {
                    // BLOB only reaches the branch below when use64BitExecution is false, since
                    // the earlier branch takes it otherwise.
                    Clob clob = (Clob) resultSet.getObject(column);

                    if (clob == null) {
                        mContents[index] = null;
                    } else if (clob.length() > 0) {
                        // The cast to int limits the copy to CLOBs under 2^31 characters;
                        // getSubString positions start at 1.
                        mContents[index] = clob.getSubString(1, (int) clob.length());
                    } else {
                        // An empty CLOB becomes "" while SQL NULL stays null, so callers can tell
                        // the two apart.
                        mContents[index] = "";
                    }
                } else if (fieldType[index] == Types.BLOB) {
                    Blob blob = (Blob) resultSet.getObject(column);

                    if (blob == null) {
                        mContents[index] = null;
                    } else if (blob.length() > 0) {
                        mContents[index] = blob.getBytes(1, (int) blob.length());
                    } else {
                        // An empty BLOB becomes a zero-length array, while SQL NULL stays null.
                        mContents[index] = new byte[0];
                    }

                } else if (fieldType[index] == Types.LONGVARBINARY)
                {
                    mContents[index] = resultSet.getObject(column);

                    // Just in case some driver returns this as null, convert
                    if (mContents[index] == null) {
                        // Unlike CLOB and BLOB, a null LONGVARBINARY is turned into an empty
                        // array, so callers never see null here.
                        mContents[index] = new byte[0];
                    }
                } else {
                    mContents[index] = resultSet.getObject(column);
                }  /* end else ...*/
                // Trimming needs three switches: the system property must not disable it, and both
                // trimOracleNchar and trimStrings must be true.
                if (!sDisableOracleNcharTrimming) {
                    //
                    // Trim trailing blanks from fixed-width character data
                    //
                    if (trimOracleNchar && trimStrings) {
                        switch (fieldType[index]) {
                            case Types.NCHAR:
                            case Types.CHAR:
                                //
                                // Set the value retrieved back into the map
                                //
                                if (mContents[index] != null) mContents[index] =
                                    StringUtils.rtrim((String) mContents[index], true);

                                break;
                            default:
                                break;
                        }
                    }
                }
            }   /*end for (int index = 0, column = 1; index < mContents.length; index++, column++)*/
        } catch (SQLException e) {
            // Any SQLException, including one from the getObject fallback, aborts the whole row.
            throw new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
        }
    }   /*end SQLFieldMap(ResultSet resultSet, ...) */

//
// Private bootstrap helper methods
//

    /***********************************************************************************************
     * Checks if a system-level initialization exception(s) has been recorded that should be reported
     * and throws an exception if so.
     * 
     * @throws JDBException 
     */
    private static void checkBootstrapException()
        throws JDBException {
        if (sBootstrapException != null) {
            // Every constructor call throws once a bootstrap failure is recorded, because the
            // static field is never cleared.
            throw new JDBException(JDBErrorCode.BOOTSTRAP_ERROR, sBootstrapException, sBootstrapException.toString());
        }  /*end if (sBootstrapException != null) */
    }  /*end checkBootstrapException() */


    /***********************************************************************************************
     * Records system-level initialization exception that should be reported later.
     *
     * @param bootstrapException 
     */
    private static void recordBootstrapException(Throwable bootstrapException) {
        // Only the first failure is kept; later ones are dropped.
        if (sBootstrapException == null) {
            sBootstrapException = bootstrapException;
        }
    }  /*end recordBootstrapException(Throwable bootstrapException */


    /***********************************************************************************************
     * Gets the JDBFieldMetaData for this JDBFieldMap
     * @return 
     */
    @Override
    public JDBFieldMetaData getFieldMetaData() {
        return mFieldMetaData;
    }  //getFieldMetaData()

    /***********************************************************************************************
     * Gets the string representation from the map at the given index
     * @param index
     * @return 
     */
    @Override
    public String getString(int index)
    {
        Object obj = mContents[index];

        if (obj == null) {
            return null;
        }  /*end if (obj == null) */

        if (obj instanceof BigDecimal) {
            // BigDecimal goes through tagMathNumeric rather than toString, so its text form can
            // differ from BigDecimal.toString.
            return (tagMathNumeric.bigDecimalToString((BigDecimal) obj));
        } else {
            return (obj.toString());
        }
    }  //getString(int index) -- get at java array offset

    /***********************************************************************************************
     * Gets the string representation from the map at the given field 
     * @param fieldName
     * @return 
     * @throws JDBException 
     */
    @Override
    public String getString(String fieldName)
        throws JDBException
    {
        // getFieldIndex throws IllegalArgumentException for an unknown name rather than returning
        // null.
        Object obj = mContents[mFieldMetaData.getFieldIndex(JDBField.newField(fieldName))];

        if (obj == null) {
            return null;
        }  /*end if (obj == null) */

        if (obj instanceof BigDecimal) {
            return (tagMathNumeric.bigDecimalToString((BigDecimal) obj));
        } else {
            return (obj.toString());
        }
    }  //getString(String fieldName)

    /***********************************************************************************************
     * Gets the string representation from the map at the given field 
     * @param field
     * @return 
     * @throws JDBException 
     */
    @Override
    public String getString(JDBField field)
        throws JDBException
    {
        Object obj = mContents[mFieldMetaData.getFieldIndex(field)];

        if (obj == null) {
            return null;
        }  /*end if (obj == null) */

        if (obj instanceof BigDecimal) {
            return (tagMathNumeric.bigDecimalToString((BigDecimal) obj));
        } else {
            return (obj.toString());
        }
    }  //getString(JDBField field)

    /***********************************************************************************************
     * Gets the value object from the map at the given index
     * @param index
     * @return 
     */
    @Override
    public Object getValue(int index)
    {
        // No bounds check is done here, so a bad index throws ArrayIndexOutOfBoundsException
        // rather than the IllegalArgumentException that getField gives.
        return mContents[index];
    }  // getValue(int index)

    /***********************************************************************************************
     * Gets the value object from the map at the given field
     * @param field
     * @return 
     * @throws JDBException 
     */
    @Override
    public Object getValue(JDBField field)
        throws JDBException
    {
        return mContents[mFieldMetaData.getFieldIndex(field)];
    }  //getValue(JDBField field)

    /***********************************************************************************************
     * Gets the value object from the map at the given fieldName
     * @param fieldName
     * @return 
     * @throws JDBException 
     */
    @Override
    public Object getValue(String fieldName)
        throws JDBException
    {
        return mContents[mFieldMetaData.getFieldIndex(JDBField.newField(fieldName))];
    }  /*end getValue(String fieldName) */

}  /*end SQLFieldMap */
