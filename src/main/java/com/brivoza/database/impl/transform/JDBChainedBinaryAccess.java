package com.brivoza.database.impl.transform;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBKeySelection;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class JDBChainedBinaryAccess {

    /**
     * Base table blob columns hold at most 30000 bytes. A fetched value of exactly this length is
     * taken to mean the rest of the data continues in F98BLOB.
     */
    private static final int MAX_AS400_BLOB_SIZE = 30 * 1000;

    private static final String BLOB_OVERFLOW_TABLE = "F98BLOB";

    private static final String KEY_SEPARATOR = "-";

    /**
     * Limit on the whole composite key written to KSKEYSEQ. concatenateBlobKey throws once the
     * appended parts would pass it.
     */
    private static final int MAX_F98BLOB_KEY_SIZE = 200;

    private static final String DATE_SEPARATOR = "/";

    private static final String SPACE = "SPACE";

    private static final String VARCHAR_OVER_LIMIT = "VARCHAR>200";

    /**
     * The pattern allows up to six fraction digits and the static block forces at least six, so
     * 2.5 is keyed as "2.500000".
     */
    private static final DecimalFormat MATH_NUM_FORMAT = new DecimalFormat("0.######");

    static {
        MATH_NUM_FORMAT.setMinimumFractionDigits(6); /*
                                                      * Minimum 6 decimal places
                                                      */
    }

    private static final String BASE_TABLE = "KSOBNM";

    private static final String BASE_TABLE_KEY_VALS = "KSKEYSEQ";

    private static final String OVERFLOW_BLOB = "KSGTBLOB";

    private static final String SEQUENCE_NUMBER = "KSSEQ";

    private static final JDBField BASE_TABLE_FIELD = new JDBField(BASE_TABLE);

    private static final JDBField BASE_TABLE_KEY_VALS_FIELD =
            new JDBField(BASE_TABLE_KEY_VALS);

    private static final JDBField OVERFLOW_BLOB_FIELD = new JDBField(OVERFLOW_BLOB);

    private static final JDBField SEQUENCE_NUMBER_FIELD = new JDBField(SEQUENCE_NUMBER);

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBChainedBinaryAccess.class);

    private JDBPhysicalAccess mPhysicalConnection;

    private DatabaseDataSource mDataSource;

    private boolean mIsAS400LobDNTDataSource;

    JDBChainedBinaryAccess(
            JDBPhysicalAccess physicalConnection,
            DatabaseDataSource dataSource,
            JDBFormattingDatabaseSupport jdbFormattingDatabaseSupport)
            throws JDBException {
        this.mPhysicalConnection = physicalConnection;
        this.mDataSource = dataSource;
        // Chaining applies only when the formatting support says the database is a candidate and
        // the data source has neither LOB support nor translation on.
        this.mIsAS400LobDNTDataSource =
                jdbFormattingDatabaseSupport.isCandidateForChaining()
                        && !dataSource.isLob()
                        && !dataSource.isTranslateOn();
    }

    /**
	 * This selects the relevant part of the AS400 DB table to delete the BLOB
	 * chain from. It does the following : <UL>
	 * <LI>create a JDBSelectParameters and set the selection and table same as
	 * the one passed in the delete parameters</LI> <LI>execute a select on the
	 * original table</LI> <LI>for each selected row form the overflow table key
	 * from the field values and delete the chain for that key</LI> </UL>
	 * 
	 * @param jdbDeleteParameters
	 * @param ddInfoForFields
	 *            Array of the DDInfo corresponding to each field in the base
	 *            table
	 * @param fieldsInBaseTable
	 * @param tableInfo
	 * @throws JDBException
	 */
    void delete(
            JDBDeleteParameters jdbDeleteParameters,
            DDInfo[] ddInfoForFields,
            JDBField[] fieldsInBaseTable,
            TableInfo tableInfo)
            throws JDBException {
        JDBSelectParameters jdbSelectParameters = new JDBSelectParameters(
                jdbDeleteParameters.getDatabaseObject());
        jdbSelectParameters.setSelection(jdbDeleteParameters.getSelection());
        jdbSelectParameters.setFields(fieldsInBaseTable);
        JDBResultSet jdbResultSet =
            mPhysicalConnection.select(jdbSelectParameters);
        // The -1 passed to fetchNext is used here to read every matching row in one call, because
        // each row needs its own chain deleted.
        JDBFieldMap[] rows = jdbResultSet.fetchNext(-1);

        for (int i = 0; i < rows.length; i++) {
            StringBuffer compositeKey = new StringBuffer();
            // Form the key using each key field in the field map
            for (int j = 0; j < fieldsInBaseTable.length; j++) {
                Object fieldValue = rows[i].getValue(j);
                concatenateBlobKey(ddInfoForFields[j], fieldValue, compositeKey);
            }
            // Call the delete after forming a key for a row
            delete(tableInfo.getTableSQLName(), compositeKey.toString());
        }

        jdbResultSet.close();
    }

    Object fetch(
            TableInfo jdbTableInfo,
            JDBFieldMap jdbFieldMap,
            JDBField[] jdbFields,
            DDInfo[] ddInfoForFields,
            int fieldNum)
            throws JDBException {
        Object retObj = jdbFieldMap.getValue(fieldNum);
        // A null value or a byte[] is accepted. Any other type means the physical column does not
        // match the specs, so an exception is thrown.
        if (retObj == null || retObj instanceof byte[]) {
            byte[] bytes = (byte[]) retObj;
            // Values shorter than 30000 bytes were never chained and are returned as they are.
            // Only a value of exactly the full size triggers the overflow lookup.
            if (bytes != null && bytes.length == MAX_AS400_BLOB_SIZE) {
                // First fetch from the base table is insufficient to get the
                // blob. See if we can go in for subsequent retrieves.
                String logicalTableKey =
                    assembleKeysForBlob(
                            jdbTableInfo,
                            jdbFieldMap,
                            jdbFields,
                            ddInfoForFields);
                String baseTableName = jdbTableInfo.getTableSQLName();

                // At this point, we have both the logical key and the base
                // table name. Proceed with the query on "F98BLOB"
                if (sE1Logger.isDebug()) {
                    StringBuffer buffer = new StringBuffer(100);
                    buffer.append("Overflow table key for base table ");
                    buffer.append(baseTableName);
                    buffer.append(" fetch is ");
                    buffer.append(logicalTableKey);
                    sE1Logger.debug(
                            LogUtils.SYS_JDBJ,
                            buffer.toString(),
                            null,
                            null,
                            null);
                }

                // Get the data from the overflow table
                JDBFieldMap[] resultsFromBlobOverflow =
                    retrieveOverflowEntries(logicalTableKey, baseTableName);

                // Build the final buffer from the pieces we got
                retObj = buildBuffer(bytes, resultsFromBlobOverflow);
            }
        } else {
            throw new JDBException(
                    JDBErrorCode.TABLE_SPECS_PHYSICAL_TABLE_MISMATCH,
                    jdbTableInfo.getTableSQLName(),
                    mDataSource.getDatabase());
        }
        return retObj;
    }

    /**
	 * Splits the blob data into the segment kept in the base table and the
	 * segment stored in the F98BLOB overflow table.
	 * 
	 * @param baseTableName
	 * @param blobData
	 * @return the segments keyed by the base table name and by F98BLOB
	 */
    Map getBaseAndOverflowBlobSegments(
            String baseTableName,
            byte[] blobData) {
        Map map = new HashMap();
        int totalSize = blobData.length;
        byte[] baseData = new byte[MAX_AS400_BLOB_SIZE];
        byte[] overflowData = new byte[totalSize - MAX_AS400_BLOB_SIZE];
        System.arraycopy(
                blobData,
                0,
                baseData,
                0,
                MAX_AS400_BLOB_SIZE);
        System.arraycopy(
                blobData,
                MAX_AS400_BLOB_SIZE,
                overflowData,
                0,
                totalSize - MAX_AS400_BLOB_SIZE);
        map.put(baseTableName, baseData);
        map.put(BLOB_OVERFLOW_TABLE, overflowData);
        return map;
    }

    void insert(
            String baseTableName,
            JDBFieldMap[] fieldMaps,
            DDInfo[] ddInfoForFields,
            JDBField[] fields,
            byte[] blobData)
            throws JDBException {
        for (int i = 0; i < fieldMaps.length; i++) {
            insert(
                    baseTableName,
                    fieldMaps[i],
                    ddInfoForFields,
                    fields,
                    blobData);
        }
    }

    /**
	 * @param baseTableName
	 * @param fieldMap
	 * @param ddInfoForFields
	 * @param fields
	 * @param blobData
	 */
    void insert(
            String baseTableName,
            JDBFieldMap fieldMap,
            DDInfo[] ddInfoForFields,
            JDBField[] fields,
            byte[] blobData)
            throws JDBException {
        // A null blob writes nothing to F98BLOB. In that case the key is never assembled, so no
        // key-length error can be raised.
        if (blobData != null) {
            String logicalTableKey =
                assembleKeysForBlob(ddInfoForFields, fields, fieldMap);
            if (sE1Logger.isDebug()) {
                StringBuffer buffer = new StringBuffer(100);
                buffer.append("Overflow table key for base table ");
                buffer.append(baseTableName);
                buffer.append(" insert is ");
                buffer.append(logicalTableKey);
                sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        buffer.toString(),
                        null,
                        null,
                        null);
            }
            insertOverflowEntries(logicalTableKey, baseTableName, blobData);
        }
    }

    boolean isAS400BinaryObject(DDInfo ddi) {
        if (mIsAS400LobDNTDataSource) {
            int ddType = ddi.getType();
            // Only DD types 17 and 18 are treated as binary objects, and only on a data source
            // that qualifies for chaining.
            if (ddType == 17 || ddType == 18) {
                return true;
            }
        }
        return false;
    }

    /**
	 * @param selection
	 * @param ddInfoArray
	 * @param primaryKeys
	 * @param sb
	 * @return true if the selection gives a value for every primary key field
	 * @throws JDBException
	 */
    boolean isFullPrimaryKey(
            JDBSelection selection,
            DDInfo[] ddInfoArray,
            JDBField[] primaryKeys,
            StringBuffer sb)
            throws JDBException {
        for (int i = 0; i < primaryKeys.length; i++) {
            // ddInfoArray and primaryKeys are paired by index. sb collects the key parts in key
            // order, and on a false result it may already hold the parts for the fields that
            // matched before the failure.
            if (!isFullPrimaryKey(selection, ddInfoArray[i], primaryKeys[i], sb)) {
                return false;
            }
        }
        return true;
    }

    /**
	 * @param selection
	 * @param ddInfo
	 * @param field
	 * @param sb
	 * @return true if the selection gives a value for the field
	 * @throws JDBException
	 */
    boolean isFullPrimaryKey(
            JDBSelection selection,
            DDInfo ddInfo,
            JDBField field,
            StringBuffer sb)
            throws JDBException {
        if (selection == null) {
            // Not a select by primary key
            return false;
        } else if (selection instanceof JDBCompositeSelection) {
            // Has more than one criterion
            return false;
        } else if (selection instanceof JDBKeySelection) {
            // If the select statement is "select * from table where field1 =? and field2 =?"
            // then this will return true. If the select statement
            // is "select * from table where field1 =? and field2 != ?" then this will
            // return false.
            JDBFieldMap values = ((JDBKeySelection) selection).getValues();
            JDBFieldMetaData metaData = values.getFieldMetaData();
            for (int i = 0; i < metaData.getFieldCount(); i++) {
                if (metaData.getField(i).equals(field)) {
                    concatenateBlobKey(
                            ddInfo,
                            ((SQLObject) values.getValue(i)).getValue(),
                            sb);
                    return true;
                }
            }
        } else if (selection instanceof JDBFieldComparison) {
            // Only an equality with a literal on the given field qualifies
            JDBFieldComparison c = (JDBFieldComparison) selection;
            JDBField fieldName = c.getField();
            if (JDBComparisonOp.EQ == c.getOperator()
                    && fieldName.equals(field)
                    && c.rhsIsLiteral()) {
                concatenateBlobKey(
                        ddInfo,
                        ((SQLObject) c.getRHSElement()).getValue(),
                        sb);
                return true;
            }
        }

        return false;
    }

    /**
	 * Unpacks the JDBUpdateParameters and takes any F98BLOB overflow table
	 * cleanup if necessary This also inserts into the F98BLOB table if there is
	 * a blob update that needs chaining
	 * 
	 * @param jdbUpdateParameters
	 * @param ddInfoForFields
	 * @param fieldsInBaseTable
	 * @param tableInfo
	 * @param updatedBlobData
	 * @throws JDBException
	 */
    void update(
            JDBUpdateParameters jdbUpdateParameters,
            DDInfo[] ddInfoForFields,
            JDBField[] fieldsInBaseTable,
            TableInfo tableInfo,
            byte[] updatedBlobData)
            throws JDBException {

        // The input selection is the one that has to be used to execute a
        // select and the corresponding keys
        // produced are used to invoke delete and insert

        JDBSelectParameters jdbSelectParameters =
            new JDBSelectParameters(jdbUpdateParameters.getDatabaseObject());
        jdbSelectParameters
                .setSelection(jdbUpdateParameters.getSelection());
        jdbSelectParameters.setFields(fieldsInBaseTable);
        JDBResultSet jdbResultSet =
            mPhysicalConnection.select(jdbSelectParameters);
        JDBFieldMap[] rows = jdbResultSet.fetchNext(-1);
        for (int i = 0; i < rows.length; i++) {
            StringBuffer compositeKey = new StringBuffer();
            StringBuffer newCompositeKey = new StringBuffer();
            // Form the key using each key field in the field map. The new key takes assigned
            // values where present and the row's current values otherwise.
            for (int j = 0; j < fieldsInBaseTable.length; j++) {
                Object fieldValue = rows[i].getValue(j);
                concatenateBlobKey(ddInfoForFields[j], fieldValue, compositeKey);
                concatenateBlobKey(
                        ddInfoForFields[j],
                        assignedValue(
                                jdbUpdateParameters.getFieldAssignment(),
                                fieldsInBaseTable[j],
                                fieldValue),
                        newCompositeKey);
            }
            // Delete and insert
            delete(tableInfo.getTableSQLName(), compositeKey.toString());
            if (updatedBlobData != null) {
                insertOverflowEntries(
                        newCompositeKey.toString(),
                        tableInfo.getTableSQLName(),
                        updatedBlobData);
            }
        }

        jdbResultSet.close();
    }

    /**
	 * Given a JDBFieldMap that is from the base table, this forms a composite
	 * key by concatenating the primary key values of the current record.
	 * 
	 * @param tableInfo
	 * @param baseTableFieldMap
	 * @param baseTableFields
	 * @param ddInfoForBaseTableFields
	 * @return the key for the overflow table
	 * @throws JDBException
	 */
    private String assembleKeysForBlob(
            TableInfo tableInfo,
            JDBFieldMap baseTableFieldMap,
            JDBField[] baseTableFields,
            DDInfo[] ddInfoForBaseTableFields)
            throws JDBException {
        // Get the primary keys for this table that represent the logical table
        // primary keys
        Vector primaryKeys = tableInfo.getPrimaryKeys();
        String baseTableName = tableInfo.getTableSQLName();
        StringBuffer compositeKey = new StringBuffer(MAX_F98BLOB_KEY_SIZE);
        int primaryKeyIndex = 0;
        // For each primary key value index, fetch the corresponding value from
        // the baseTableFieldMap
        for (primaryKeyIndex = 0; primaryKeyIndex < primaryKeys.size(); primaryKeyIndex++) {
            // For each primary key, find the current field index(like getValue(2)) in the field map
            // We need to do this since the fieldMap may not contain values for primary key values in 
            // index order. For example field map may contain PK1 as 0th field and PK3 as 1st field
            // and PK2 as 2nd field if the select was like select * from table where PK1=? and PK3=? and PK2=?
            // Hence need to find the corresponding field index by traversing through baseTableFields.
            String primaryKeyName = (String) primaryKeys.elementAt(primaryKeyIndex);
            boolean found = false;
            int cntr = 0;
            // A field with no database object matches on the field name alone. A qualified field
            // must also belong to the base table, so that a joined table's column with the same
            // name is not picked up.
            for (cntr = 0; cntr < baseTableFields.length; cntr++) {
                if (baseTableFields[cntr].getDatabaseObject() == null) {
                    if (primaryKeyName.equals(baseTableFields[cntr].getField())) {
                        found = true;
                        break;
                    }
                } else if (primaryKeyName.equals(baseTableFields[cntr].getField())
                        && baseTableName.equals(baseTableFields[cntr].getDatabaseObject().getName())) {
                    // Value found for the primary key
                    found = true;
                    break;
                }
            }
            // Every primary key has to be among the fetched fields. Without all of them, the
            // overflow key cannot be rebuilt.
            if (!found) {
                throw new JDBException(
                        JDBErrorCode.PRIMARY_KEY_NOT_FETCHED_FOR_AS400BLOB,
                        primaryKeyName,
                        baseTableName);
            }
            // cntr indexes baseTableFieldMap and ddInfoForBaseTableFields, so both must follow the
            // order of baseTableFields.
            concatenateBlobKey(
                    ddInfoForBaseTableFields[cntr],
                    baseTableFieldMap.getValue(cntr),
                    compositeKey);
        }
        return compositeKey.toString();
    }

    /**
     * We would not expect to find fewer primary key fields specified in a selection criterion for an API operation.
     * Assume the DDInfo[] corresponding to each field in the key selection 
     * @param ddInfoArrayForKeyFields
     * @param fieldsInBaseTableWithPrimaryKey
     * @param keyFieldMap
     * @return the key for this selection
     * @throws JDBException
     */
    private String assembleKeysForBlob(
            DDInfo[] ddInfoArrayForKeyFields,
            JDBField[] fieldsInBaseTableWithPrimaryKey,
            JDBFieldMap keyFieldMap)
            throws JDBException {
        StringBuffer compositeKey = new StringBuffer(MAX_F98BLOB_KEY_SIZE);
        JDBFieldMetaData metaData = keyFieldMap.getFieldMetaData();
        for (int primaryKeyIndex = 0; primaryKeyIndex < fieldsInBaseTableWithPrimaryKey.length; primaryKeyIndex++) {
            // For each primary key, find the current field index(like getValue(2)) in the field map
            // We need to do this since the fieldMap may not contain values for primary key values in 
            // index order. For example field map may contain PK1 as 0th field and PK3 as 1st field
            // and PK2 as 2nd field if the select was like select * from table where PK1=? and PK3=? and PK2=?
            // Hence need to find the corresponding field index by traversing through baseTableFields.
            int field_number = 0;
            // If the key field is missing from the map, field_number ends at getFieldCount(), and
            // that index is then read from the map.
            for (field_number = 0; field_number < metaData.getFieldCount(); field_number++) {
                if (fieldsInBaseTableWithPrimaryKey[primaryKeyIndex].equals(metaData.getField(field_number))) {
                    break;
                }
            }
            // Key parts follow the order of fieldsInBaseTableWithPrimaryKey, not the order of the
            // map. This keeps the key the same however the assignment was ordered.
            concatenateBlobKey(
                    ddInfoArrayForKeyFields[primaryKeyIndex],
                    ((SQLObject) keyFieldMap.getValue(field_number)).getValue(),
                    compositeKey);
        }
        return compositeKey.toString();
    }

    /**
     * Build the overflow blob data with the main chunk of the data as well as the pieces returned
     * from F98BLOB
     * @param blobData
     * @param resultsFromBlobOverflow
     * @return the full buffer
     * @throws JDBException
     */
    private byte[] buildBuffer(
            byte[] blobData,
            JDBFieldMap[] resultsFromBlobOverflow)
            throws JDBException {
        int overflowBlobLength = 0;
        for (int i = 0; i < resultsFromBlobOverflow.length; i++) {
            // Fragments arrive in ascending KSSEQ order, and that order is what lets them be
            // appended one after another.
            overflowBlobLength +=
                ((byte[]) resultsFromBlobOverflow[i]
                        .getValue(OVERFLOW_BLOB)).length;
        }

        int totalSize =
            blobData.length + overflowBlobLength;
        if (sE1Logger.isDebug()) {
            StringBuffer buffer = new StringBuffer(80);
            buffer.append(" Total AS400 blob size = ");
            buffer.append(totalSize);
            buffer.append(" that is made of bloblets of size ");
            buffer.append(overflowBlobLength);
            buffer.append(" from F98BLOB");
            sE1Logger.debug(
                    LogUtils.SYS_JDBJ,
                    buffer.toString(),
                    null,
                    null,
                    null);
        }
        byte[] mergedBuffer = new byte[totalSize];
        // Copy  part of the fetched blob from base table
        System.arraycopy(blobData, 0, mergedBuffer, 0, blobData.length);
        int lastBlobEnd = blobData.length;
        for (int i = 0; i < resultsFromBlobOverflow.length; i++) {
            byte[] blobBytes =
                (byte[]) resultsFromBlobOverflow[i].getValue(OVERFLOW_BLOB);
            System.arraycopy(
                    blobBytes,
                    0,
                    mergedBuffer,
                    lastBlobEnd,
                    blobBytes.length);
            lastBlobEnd += blobBytes.length;
        }
        return mergedBuffer;
    }

    /**
	 * Creates the part of the F98BLOB key for one field value according to
	 * the data type of the field.
	 * 
	 * @param ddi
	 * @param value
	 * @return the key part for the value
	 */
    private String createBlobKey(DDInfo ddi, Object value) {
        String curKey = null;
        switch (ddi.getType()) {
            case 1 :
            case 2 :
            case 20 :
            case 21 :
            case 54 :
                {
                curKey = value.toString();
                if (curKey.length() == 0) {
                    // An empty string is keyed as SPACE, and a string over 200 characters is keyed
                    // as VARCHAR>200. Different long values therefore share one key part.
                    curKey = SPACE;
                } else if (curKey.length() > MAX_F98BLOB_KEY_SIZE) {
                    curKey = VARCHAR_OVER_LIMIT;
                }
            }
            break;
            case 3 :
            case 15 :
                {
                curKey = value.toString();
            }
            break;
            case 4 :
                {
                StringBuffer format = new StringBuffer();
                format.append(value.toString());
                // Type 4 values get a "d" suffix and types 6 and 7 get "ld", so 5 is keyed as "5d"
                // or "5ld".
                format.append("d");
                curKey = format.toString();
            }
            break;
            case 5 :
            case 13 :
            case 14 :
            case 55 :
                {
                curKey = value.toString();
            }
            break;
            case 6 :
            case 7 :
                {
                StringBuffer format = new StringBuffer();
                format.append(value.toString());
                format.append("ld");
                curKey = format.toString();
                break;
            }
            case 9 :
                {
                // Commas are replaced with dots so that a locale using a decimal comma still
                // produces the same key, for example "1,500000" becomes "1.500000".
                curKey = formatDouble(value).replace(',', '.');
            }
            break;
            case 11 :
                {
                if (mDataSource.isJulianDate()) {
                    // Julian dates are used as they are
                    curKey = value.toString();
                } else // Calendar dates are keyed as month/day/year
                {
                    SqlDate sqld =
                        new SqlDate(((Date) value).getTime());
                    int month = sqld.getOfMonth();
                    int day = sqld.getOfDay();
                    int year = sqld.getOfYear();

                    // Dates out of range are keyed as NULL DATA
                    if (month > 12 || month <= 0 || day > 31 || day <= 0 || year <= 0) {
                        curKey = "NULL DATA";
                    } else {
                        StringBuffer key = new StringBuffer();
                        key.append(month);
                        key.append(DATE_SEPARATOR);
                        key.append(day);
                        key.append(DATE_SEPARATOR);
                        key.append(year);
                        curKey = key.toString();
                    }
                }
            }
            break;
            default :
                // Any other type leaves curKey null, so the caller's length() call throws a
                // NullPointerException.
                break;
        }
        return curKey;
    }

    private static Object assignedValue(
            JDBFieldMap assignment,
            JDBField field,
            Object rowValue) throws JDBException {
        JDBFieldMetaData metaData = assignment.getFieldMetaData();
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            if (field.equals(metaData.getField(i))) {
                return ((SQLObject) assignment.getValue(i)).getValue();
            }
        }
        return rowValue;
    }

    /**
	 * Formats a number, or its string form, with six decimal places.
	 * 
	 * @param value
	 * @return the formatted number
	 */
    private String formatDouble(Object value) {
        Object number = value;
        if (number instanceof String) {
            // A String must parse as a double, or a NumberFormatException is thrown.
            number = Double.valueOf((String) number);
        }
        synchronized (MATH_NUM_FORMAT) {
            return MATH_NUM_FORMAT.format(number);
        }
    }

    private void concatenateBlobKey(DDInfo ddInfo, Object value,
            StringBuffer keyContainer) throws JDBException {
        String blobKey = createBlobKey(ddInfo, value);
        // For each primary key value, ensure that the length of the  F98BLOB key doesnot exceed the limit
        if (blobKey.length() + keyContainer.length() > MAX_F98BLOB_KEY_SIZE) {

            throw new JDBException(
                    JDBErrorCode.F98BLOB_KEY_LIMIT_EXCEEDED,
                    keyContainer.append(blobKey),
                    new Integer(MAX_F98BLOB_KEY_SIZE));
        }
        // Add the current primary key to the sb that has the overflow table key for blob
        keyContainer.append(blobKey.trim()).append(KEY_SEPARATOR);
    }

    /**
	 * @param logicalKeyToRow
	 * @param baseTableName
	 * @param blobData
	 */
    private void insertOverflowEntries(
            String logicalKeyToRow,
            String baseTableName,
            byte[] blobData) throws JDBException {
        JDBInsertParameters jdbInsertParameters
        = new JDBInsertParameters(new JDBTable(BLOB_OVERFLOW_TABLE));
        JDBFieldAssignment jfa =
            new JDBFieldAssignment(
                    BASE_TABLE_FIELD,
                    new SQLObject(baseTableName, Types.VARCHAR));
        jfa.addField(
                BASE_TABLE_KEY_VALS_FIELD,
                new SQLObject(logicalKeyToRow, Types.VARCHAR));
        int remainingSize = blobData.length;
        int indexOffset = 0;
        // Sequence numbers start at 1 and go up by one per fragment. The fetch sorts on KSSEQ to
        // put the fragments back in order.
        double seqNumber = 1;
        int currentFragmentSize = MAX_AS400_BLOB_SIZE;
        // The chain is split into 30000-byte fragments with a shorter last one. For example, 65000
        // bytes become 30000, 30000 and 5000 under sequence numbers 1 to 3. An empty blob inserts
        // no rows.
        while (remainingSize > 0) {
            // The same assignment object is reused on every pass, so KSSEQ and KSGTBLOB are added
            // again each time. This relies on addField replacing an existing field.
            jfa.addField(SEQUENCE_NUMBER_FIELD,
                    new SQLObject(new BigDecimal(seqNumber), Types.NUMERIC));
            if (remainingSize < MAX_AS400_BLOB_SIZE) {
                currentFragmentSize = remainingSize;
            }
            byte[] fragment = new byte[currentFragmentSize];
            System.arraycopy(
                    blobData,
                    indexOffset,
                    fragment,
                    0,
                    currentFragmentSize);
            jfa.addField(
                    OVERFLOW_BLOB_FIELD,
                    new SQLObject(
                            fragment,
                            Types.LONGVARBINARY));
            jdbInsertParameters.setFieldAssignment(jfa);
            mPhysicalConnection.insert(jdbInsertParameters);
            seqNumber++;
            remainingSize -= MAX_AS400_BLOB_SIZE;
            indexOffset += fragment.length;
        }
    }

    /** 
	 * Reads the overflow segments of a blob from F98BLOB, ordered by their
	 * sequence number.
	 * 
	 * @param logicalKeyToRow
	 * @param baseTableName
	 * @return the rows holding the blob segments
	 */
    private JDBFieldMap[] retrieveOverflowEntries(
            String logicalKeyToRow,
            String baseTableName)
            throws JDBException {

        JDBField[] selectedFields =
            new JDBField[] {OVERFLOW_BLOB_FIELD, SEQUENCE_NUMBER_FIELD};
        JDBCompositeSelection selection =
            new JDBCompositeSelection(
                    new JDBFieldComparison(
                            BASE_TABLE_FIELD,
                            JDBComparisonOp.EQ,
                            new SQLObject(baseTableName, Types.VARCHAR)));
        selection.addSelection(
                new JDBFieldComparison(
                        BASE_TABLE_KEY_VALS_FIELD,
                        JDBComparisonOp.EQ,
                        new SQLObject(logicalKeyToRow, Types.VARCHAR)));
        JDBSortField order =
            new JDBSortField(SEQUENCE_NUMBER_FIELD, JDBSortDirection.ASCENDING);
        JDBSelectParameters jdbSelectParameters
        = new JDBSelectParameters(new JDBTable(BLOB_OVERFLOW_TABLE));
        jdbSelectParameters.setFields(selectedFields);
        jdbSelectParameters.setSelection(selection);
        jdbSelectParameters.setSort(order);
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_JDBJ,
                    " Executing select on the overflow table with parameters :"
                            + jdbSelectParameters,
                    null,
                    null,
                    null);
        }
        JDBResultSet resultSet = mPhysicalConnection.select(jdbSelectParameters);
        JDBFieldMap[] selectedRows = resultSet.fetchNext(-1);
        // All rows are read before the result set is closed, so the returned maps do not depend on
        // an open cursor.
        resultSet.close();
        return selectedRows;
    }

    /**
	 * Deletes the BLOB chain of one base table row from the overflow table.
	 * The calling code needs to take care of transactional integrity
	 * 
	 * @param baseTableName
	 * @param logicalKeyToRow
	 */
    void delete(String baseTableName, String logicalKeyToRow)
            throws JDBException {
        if (sE1Logger.isDebug()) {
            StringBuffer buffer = new StringBuffer(100);
            buffer.append("Overflow table key for base table ");
            buffer.append(baseTableName);
            buffer.append(" delete is ");
            buffer.append(logicalKeyToRow);
            sE1Logger.debug(
                    LogUtils.SYS_JDBJ,
                    buffer.toString(),
                    null,
                    null,
                    null);
        }

        JDBCompositeSelection delSelectConstr =
            new JDBCompositeSelection(
                    new JDBFieldComparison(
                            BASE_TABLE_FIELD,
                            JDBComparisonOp.EQ,
                            new SQLObject(baseTableName, Types.VARCHAR)));
        delSelectConstr.addSelection(
                new JDBFieldComparison(
                        BASE_TABLE_KEY_VALS_FIELD,
                        JDBComparisonOp.EQ,
                        new SQLObject(logicalKeyToRow, Types.VARCHAR)));

        // F98BLOB is the overflow table
        JDBDeleteParameters jdbDeleteParameters
        = new JDBDeleteParameters(new JDBTable(BLOB_OVERFLOW_TABLE));
        jdbDeleteParameters.setSelection(delSelectConstr);

        // One call removes every fragment for this table and key, whatever their sequence numbers.
        mPhysicalConnection.delete(jdbDeleteParameters);
    }

}
