/*
 * Stores a SerializedObjectManifest as a Java-serialized blob in one fixed row of F989999, found
 * by object name and type alone. read selects only that row's blob, accepts either a JDBC Blob or
 * raw bytes, and deserializes it. write serializes first, then deletes the row and inserts a fresh
 * one, so a manifest that cannot be serialized leaves the stored row untouched. The nested Row
 * class supplies the inserted values and their column metadata by position in F989999.FIELDS.
 */
package com.brivoza.database.services.spec;

import com.brivoza.base.spec.manifest.SerializedObjectManifest;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.serviceobj.F989999;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Reads and writes the serialized object manifest where the serialized objects are kept: one row
 * of F989999 (object SOMANIFEST, type MANIFEST, user *ALL) whose blob holds the serialized
 * SerializedObjectManifest.
 */
class SerializedObjectManifestAccess {

    /**
     * These constants fill the first four columns of the inserted row. Only name and type enter
     * the selection, so user and language play no part in finding the row.
     */
    static final String OBJECT_NAME = "SOMANIFEST";
    static final String OBJECT_TYPE = "MANIFEST";
    static final String USER = "*ALL";
    static final String LANGUAGE = " ";

    private final JDBDatabaseAccess mConnection;

    /**
     * @param connection the spec connection the serialized objects are kept on
     */
    SerializedObjectManifestAccess(JDBDatabaseAccess connection) throws JDBException {
        // A null connection fails here, at construction, so read and write never need to check it.
        if (connection == null) {
            throw new JDBException(JDBErrorCode.SPEC_NOT_FOUND, "No spec connection for the serialized object manifest");
        }
        mConnection = connection;
    }

    /**
     * @return the stored manifest, or null when none is stored
     */
    SerializedObjectManifest read() throws JDBException {
        // Only the blob column is fetched, so its value sits at index 0 of the row.
        JDBResultSet rs = mConnection.select(F989999.getInstance(), new JDBField[] { F989999.BLOB_FIELD }, manifestRow(), null);
        try {
            JDBFieldMap row = rs.fetchNext();
            // No matching row yields null rather than an exception.
            if (row == null) {
                return null;
            }
            Object blob = row.getValue(0);
            // The column may arrive as a java.sql.Blob or as a byte array. Blob positions count
            // from 1, so (1, length) reads the whole blob.
            byte[] bytes = blob instanceof Blob ? ((Blob) blob).getBytes(1, (int) ((Blob) blob).length()) : (byte[]) blob;
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return (SerializedObjectManifest) in.readObject();
        } catch (IOException | ClassNotFoundException | SQLException e) {
            throw new JDBException(JDBErrorCode.SPEC_NOT_FOUND, e);
        } finally {
            // Runs on every path, including the early null return and the rethrown failures.
            rs.close();
        }
    }

    /**
     * Replaces the stored manifest.
     */
    void write(SerializedObjectManifest manifest) throws JDBException {
        byte[] bytes;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(manifest);
            // Closing flushes the object stream's buffered bytes into the buffer before
            // toByteArray reads it.
            out.close();
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            throw new JDBException(JDBErrorCode.SPEC_NOT_FOUND, e);
        }
        // Delete then insert replaces the row instead of updating it. If the insert fails, the
        // delete has already removed the old row.
        mConnection.delete(F989999.getInstance(), manifestRow());
        // Values follow F989999.FIELDS order: name, type, user, language, blob.
        mConnection.insert(F989999.getInstance(), new Row(new Object[] { OBJECT_NAME, OBJECT_TYPE, USER, LANGUAGE, bytes }));
    }

    private JDBSelection manifestRow() {
        return new JDBCompositeSelection(
                new JDBFieldComparison(F989999.OBJECT_NAME_FIELD, JDBComparisonOp.EQ, OBJECT_NAME),
                new JDBFieldComparison(F989999.OBJECT_TYPE_FIELD, JDBComparisonOp.EQ, OBJECT_TYPE));
    }

    /**
     * The values of one F989999 row, in column order, for the insert.
     */
    private static class Row implements JDBFieldMap, JDBFieldMetaData {

        private final Object[] mValues;

        Row(Object[] values) {
            mValues = values;
        }

        public Object getValue(int index) {
            return mValues[index];
        }

        public Object getValue(String fieldName) throws JDBException {
            return getValue(index(fieldName));
        }

        public Object getValue(JDBField field) throws JDBException {
            return getValue(findField(field));
        }

        public String getString(int index) {
            Object value = getValue(index);
            return value == null ? null : value.toString();
        }

        public String getString(String fieldName) throws JDBException {
            return getString(index(fieldName));
        }

        public String getString(JDBField field) throws JDBException {
            return getString(findField(field));
        }

        public JDBFieldMetaData getFieldMetaData() {
            return this;
        }

        public int getFieldCount() {
            return F989999.FIELDS.length;
        }

        /**
         * Lookup goes by the field's column name, ignoring case, so "soblob" resolves to index 4.
         */
        public int findField(JDBField field) throws JDBException {
            return index(field.getField());
        }

        public JDBField getField(int index) {
            return F989999.FIELDS[index];
        }

        public Class getFieldType(int index) {
            // The last column, the blob, is reported as byte[], and every other column as String.
            return index == F989999.FIELDS.length - 1 ? byte[].class : String.class;
        }

        public int getFieldLength(int index) {
            // For the blob this is the byte count, otherwise the string length, for example 10 for
            // SOMANIFEST and 4 for *ALL.
            return mValues[index] instanceof byte[] ? ((byte[]) mValues[index]).length : mValues[index].toString().length();
        }

        public ResultSetMetaData getResultSetMetaData() {
            return null;
        }

        private int index(String fieldName) throws JDBException {
            for (int i = 0; i < F989999.FIELDS.length; i++) {
                if (F989999.FIELDS[i].getField().equalsIgnoreCase(fieldName)) {
                    return i;
                }
            }
            // An unknown column name fails with SPEC_NOT_FOUND rather than returning an index.
            throw new JDBException(JDBErrorCode.SPEC_NOT_FOUND, "No column " + fieldName + " in F989999");
        }
    }
}
