package com.brivoza.database.base;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a set of field names and values for their corresponding
 * database fields.
 *
 */
public class JDBFieldAssignment implements JDBFieldMap, Serializable {

    /** Use this to specify that a length parameter is not applicable. */
    private static final int LENGTH_NOT_APPLICABLE = -1;

    /** Use this to specify that a type parameter is not known. */
    private static final Class TYPE_UNKNOWN = Object.class;


    /**
     * These two structures must stay in step. mIndexedEntries holds the fields in insertion order,
     * while mMappedEntries maps each field to its index and value.
     */
    private List      mIndexedEntries;
    private Map       mMappedEntries;
    /**
     * This always equals the size of both collections. It is the next index to hand out, and only
     * clearFields resets it.
     */
    private int       mFieldCount = 0;
    /**
     * This is an inner class so that it reads the live collections and count. It therefore
     * reflects later changes instead of a snapshot.
     */
    private JDBFieldMetaData mFieldMetaData = new MyFieldMetaData();


    /**
     * Constructs a field assignment with default initialization.
     */
    public JDBFieldAssignment() {
        this(0);
    }


    /**
     * Constructs a field assignment with the specified initial capacity.
     * @param initialCapacity the initial capacity
     */
    public JDBFieldAssignment(int initialCapacity) {
        mIndexedEntries = new ArrayList(initialCapacity);
        mMappedEntries = new HashMap(initialCapacity);
    }


    /**
     * Constructs a field assignment for a single field and value pair.
     * @param field the field name
     * @param value the associated value
     */
    public JDBFieldAssignment(String field, Object value) throws JDBException {
        this(1);
        addField(field, value);
    }


    /**
     * Constructs a field assignment for a single field and value pair as well
     * as associated meta data.
     * @param field the field name
     * @param value the associated value
     * @param fieldLength the length of the field in bytes
     * @param fieldType the Java type of the field
     */
    public JDBFieldAssignment(String field, Object value, int fieldLength,
                              Class fieldType) throws JDBException {
        this(1);
        addField(field, value, fieldLength, fieldType);
    }

    
    /**
     * Constructs a field assignment for field and value pairs.
     * @param fields the field names
     * @param values the associated values
     */
    public JDBFieldAssignment(String[] fields, Object[] values)
        throws JDBException {
        // Only values.length is read for capacity. A null fields array is caught later by
        // setFields, but a null values array throws here first.
        this(values.length);
        setFields(fields, values);
    }
    
    
    /**
     * Constructs a field assignment for field and value pairs as well as
     * associated meta data.
     * @param fields the field names
     * @param values the associated values
     * @param fieldLengths the length of the fields in bytes
     * @param fieldTypes the Java types of the fields
     */
    public JDBFieldAssignment(String[] fields, Object[] values,
                              int[] fieldLengths, Class[] fieldTypes)
        throws JDBException {
        this(values.length);
        setFields(fields, values, fieldLengths, fieldTypes);
    }
    

    /**
     * Constructs a field assignment for a single field and value pair.
     * @param field the field object
     * @param value the associated value
     */
    public JDBFieldAssignment(JDBField field, Object value) {
        this(1);

        // A function on a field is rejected unless that field allows it. The JDBField overloads of
        // addField do not repeat this check.
        if (field.isBadFunctionUsage()) {
            throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBFieldAssignment");
        }
        
        addField(field, value);
    }


    /**
     * Constructs a field assignment for a single field and value pair as well
     * as associated meta data.
     * @param field the field object
     * @param value the associated value
     * @param fieldLength the length of the field in bytes
     * @param fieldType the Java type of the field
     */
    public JDBFieldAssignment(JDBField field, Object value, int fieldLength,
                              Class fieldType) {
        this(1);

        if (field.isBadFunctionUsage()) {
            throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields of JDBFieldAssignment");
        }

        
        addField(field, value, fieldLength, fieldType);
    }


    /**
     * Constructs a field assignment for field and value pairs.
     * @param fields the field objects
     * @param values the associated values
     */
    public JDBFieldAssignment(JDBField[] fields, Object[] values)
        throws JDBException {
        this(values.length);
        setFields(fields, values);
    }


    /**
     * Constructs a field assignment for field and value pairs as well as
     * associated meta data.
     * @param fields the field objects
     * @param values the associated values
     * @param fieldLengths the length of the fields in bytes
     * @param fieldTypes the Java types of the fields
     */
    public JDBFieldAssignment(JDBField[] fields, Object[] values,
                              int[] fieldLengths, Class[] fieldTypes)
        throws JDBException {
        this(values.length);
        setFields(fields, values, fieldLengths, fieldTypes);
    }


    /**
     * Adds a field name and value pair to this field assignment.
     * Same as calling <code>addField(field, value, -1, Object.class)</code>
     * @param field the field name
     * @param value the associated value
     * @exception JDBException if the field name cannot be parsed
     */
    public void addField(String field, Object value) throws JDBException {
        addField(JDBField.newField(field), value, LENGTH_NOT_APPLICABLE,
                 TYPE_UNKNOWN);
    }


    /**
     * Adds a field name and value pair to this field assignment.
     * @param field the field name
     * @param value the associated value
     * @param fieldLength the length of the field in bytes
     * @param fieldType the Java type of the field
     * @exception JDBException if the field name cannot be parsed
     */
    public void addField(String field, Object value, int fieldLength,
                         Class fieldType) throws JDBException {
        addField(JDBField.newField(field), value, fieldLength, fieldType);
    }


    /**
     * Adds a field name and value pair to this field assignment.
     * @param field the field object
     * @param value the associated value
     */
    public void addField(JDBField field, Object value) {
        addField(field, value, LENGTH_NOT_APPLICABLE, TYPE_UNKNOWN);
    }


    /**
     * Adds a field name and value pair to this field assignment.
     * @param field the field object
     * @param value the associated value
     * @param fieldLength the length of the field in bytes
     * @param fieldType the Java type of the field
     */
    public void addField(JDBField field, Object value, int fieldLength,
                         Class fieldType) {
        if (field == null) {
            throw new NullPointerException("field");
        }

        // Lookup goes through JDBField.equals, that is by rendered name. "t.f" and "T.F" therefore
        // hit the same entry.
        MappedEntry mappedEntry = (MappedEntry) mMappedEntries.get(field);
        if (mappedEntry == null) {
            // A new field is appended at the end. Its index is taken before the count is
            // incremented, so the first field gets index 0.
            mMappedEntries.put(field, new MappedEntry(mFieldCount++, value));

            mIndexedEntries.add(new IndexedEntry(field, fieldLength, fieldType,
                                                 value));
        } else {
            // A repeated field keeps its original position, and both the value and the length and
            // type metadata are replaced.
            int fieldIndex = mappedEntry.getFieldIndex();

            mappedEntry.setValue(value);
            mIndexedEntries.set(fieldIndex,
                                new IndexedEntry(field, fieldLength, fieldType,
                                                 value));
        }
    }


    /**
     * Adds the fields in the field map to the field assignment.
     * @param fieldMap the field map containing fields to be added
     */
    public void addFields(JDBFieldMap fieldMap) throws JDBException {
        if (fieldMap == null) {
            throw new NullPointerException("fieldMap");
        }

        // Fields are copied in the source's index order, and fields already present are
        // overwritten in place.
        JDBFieldMetaData metaData = fieldMap.getFieldMetaData();
        int fieldCount = metaData.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
            addField(metaData.getField(i), fieldMap.getValue(i),
                     metaData.getFieldLength(i), metaData.getFieldType(i));
        }
    }


    /**
     * Clears the fields and values.
     */
    public void clearFields() {
        mMappedEntries.clear();
        mIndexedEntries.clear();
        mFieldCount = 0;
    }


    /**
     * {@inheritDoc}
     */
    public boolean equals(Object that) {
        // Only values are compared, in index order. Field names, lengths and types are ignored, so
        // {A=1} equals {B=1}.
        if (that == this) {
            return true;
        } else if (!(that instanceof JDBFieldAssignment)) {
            return false;
        }

        JDBFieldAssignment row = (JDBFieldAssignment) that;
        if (mFieldCount != row.mFieldCount) {
            return false;
        }

        try {
            for (int i=0; i<mFieldCount; i++) {
                Object value = getValue(i);
                Object otherValue = row.getValue(i);
                // A null value equals only another null value.
                if ((value == null) ? (otherValue != null) : !value.equals(otherValue)) {
                    return false;
                }
            }

            return true;
        } catch (JDBException exception) {
            return false;
        }
    }


    /**
     * Returns the field meta data for this map.
     * @return the field meta data for this map
     */
    public JDBFieldMetaData getFieldMetaData() {
        return mFieldMetaData;
    }


    /**
     * Returns the string representation of the field value specified by the
     * index.
     * @param index the index of the field
     * @return the string representation of the field value
     */
    public String getString(int index) throws JDBException {
        Object value = getValue(index);
        return (value == null) ? null : value.toString();
    }


    /**
     * Returns the string representation of the field value specified by the
     * field name.
     * @param field the field name string
     * @return the string representation of the field value
     */
    public String getString(String field) throws JDBException {
        Object value = getValue(field);
        return (value == null) ? null : value.toString();
    }


    /**
     * Returns the string representation of the field value specified by the
     * field object.
     * @param field the field object
     * @return the string representation of the field value
     */
    public String getString(JDBField field) throws JDBException {
        Object value = getValue(field);
        return (value == null) ? null : value.toString();
    }


    /**
     * Returns the field value of the field specified by the index.
     * @param index the index of the field
     * @return the value of the field
     */
    public Object getValue(int index) throws JDBException {
        if ((index < 0) || (index >= mFieldCount)) {
            throw new JDBException(JDBErrorCode.FIELD_NOT_VALID, new Integer(index));
        }

        IndexedEntry indexedEntry = (IndexedEntry) mIndexedEntries.get(index);
        return indexedEntry.getValue();
    }


    /**
     * Returns the field value of the field specified by the field name.
     * @param field the field name string
     * @return the value of the field
     */
    public Object getValue(String field) throws JDBException {
        if (field == null) {
            throw new NullPointerException("field");
        }

        // The string is parsed again on every call, so a malformed name throws a parse
        // JDBException rather than FIELD_NOT_VALID.
        return getValue(JDBField.newField(field));
    }


    /**
     * Returns the field value of the field specified by the field object.
     * @param field the field object
     * @return the value of the field
     */
    public Object getValue(JDBField field) throws JDBException {
        if (field == null) {
            throw new NullPointerException("field");
        } else if (!mMappedEntries.containsKey(field)) {
            throw new JDBException(JDBErrorCode.FIELD_NOT_VALID, field);
        }

        return ((MappedEntry) mMappedEntries.get(field)).getValue();
    }


    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // This hashes only the values in order, which matches equals. Each step is hash = 37*hash
        // + valueHash, and a null value contributes 0.
        int hash = 17;
        for (int i=0; i<mFieldCount; i++) {
            Object value = ((IndexedEntry) mIndexedEntries.get(i)).getValue();
            hash = 37 * hash + ((value == null) ? 0 : value.hashCode());
        }

        return hash;
    }


    /**
     * Clears all existing fields and adds in the field names and value pairs.
     * @param fields the field names
     * @param values the associated values
     * @exception JDBException if the initialization failed because fields
     * could not be parsed
     */
    public void setFields(String[] fields, Object[] values) throws JDBException {
        if (fields == null) {
            throw new NullPointerException("fields");
        }

        setFields(JDBField.newArray(fields), values,
                  (int[]) null, (Class[]) null);
    }
    
    
    /**
     * Clears all existing fields and adds in the field names and value pairs.
     * @param fields the field names
     * @param values the associated values
     * @param fieldLengths the length of the fields in bytes
     * @param fieldTypes the Java types of the fields
     * @exception JDBException if the initialization failed because fields
     * could not be parsed
     */
    public void setFields(String[] fields, Object[] values,
                          int[] fieldLengths, Class[] fieldTypes)
        throws JDBException {
        if (fields == null) {
            throw new NullPointerException("fields");
        }

        setFields(JDBField.newArray(fields), values, fieldLengths, fieldTypes);
    }
    

    /**
     * Clears all existing fields and adds in the field object and value pairs.
     * @param fields the field objects
     * @param values the associated values
     * @exception JDBException if a field is given more than once
     */
    public void setFields(JDBField[] fields, Object[] values)
        throws JDBException {
        setFields(fields, values, (int[]) null, (Class[]) null);
    }


    /**
     * Clears all existing fields and adds in the field object and value pairs.
     * @param fields the field objects
     * @param values the associated values
     * @param fieldLengths the length of the fields in bytes
     * @param fieldTypes the Java types of the fields
     * @exception JDBException if a field is given more than once
     */
    public void setFields(JDBField[] fields, Object[] values,
                          int[] fieldLengths, Class[] fieldTypes)
        throws JDBException {
        if (fields == null) {
            throw new NullPointerException("fields");
        } else if (values == null) {
            throw new NullPointerException("values");
        } else if (fields.length != values.length) {
            throw new IllegalArgumentException("values");
        } else if ((fieldLengths != null) && (fields.length != fieldLengths.length)) {
            throw new IllegalArgumentException("lengths");
        } else if ((fieldTypes != null) && (fields.length != fieldTypes.length)) {
            throw new IllegalArgumentException("types");
        }

        // Do some simple error checking before settings to ensure data is valid
        Set fieldSet = new HashSet();
        for (int i=0; i<fields.length; i++) {
            if (fields[i] == null) {
                throw new NullPointerException("fields[" + i + "]");
            } else if (fieldSet.contains(fields[i])) {
                throw new JDBException(JDBErrorCode.DUPLICATE_FIELD, fields[i]);
            } else if (fields[i].isBadFunctionUsage()) {
                 throw new IllegalArgumentException("JDBFieldFunction is not allowed in JDBFields[" + i +
                          "] of JDBFieldAssignment::setFields");
             }
                
            fieldSet.add(fields[i]);
        }

        // Clear out the old values and set then now.
        clearFields();
        for (int i=0; i<fields.length; i++) {
            // A null lengths or types array falls back to the not-applicable length and the
            // unknown type for every field.
            int fieldLength = (fieldLengths != null) ? fieldLengths[i]
                                                     : LENGTH_NOT_APPLICABLE;
            Class fieldType = (fieldTypes != null) ? fieldTypes[i]
                                                   : TYPE_UNKNOWN;

            addField(fields[i], values[i], fieldLength, fieldType);
        }
    }


    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    public String toString() {
        StringBuffer tempString = new StringBuffer();

        boolean firstField = true;
        // This iterates the HashMap, so the output order does not follow field index and can vary.
        Iterator mappedIter = mMappedEntries.entrySet().iterator();
        while (mappedIter.hasNext()) {
            if (firstField) {
                firstField = false;
            } else {
                tempString.append(", ");
            }

            Map.Entry mappedMapEntry = (Map.Entry) mappedIter.next();
            tempString.append(mappedMapEntry.getKey());
            tempString.append(" = ");
            tempString.append(((MappedEntry) mappedMapEntry.getValue()).getValue());
        }

        return tempString.toString();
    }


    /** This class represents a value that is also indexed. */
    private static class MappedEntry implements Serializable {

        private int mFieldIndex;
        private Object mValue;

        /** Constructs the mapped entry with field and value. */
        MappedEntry(int fieldIndex, Object value) {
            mFieldIndex = fieldIndex;
            mValue = value;
        }

        /** Returns the field index. */
        int getFieldIndex() {
            return mFieldIndex;
        }

        /** Returns the corresponding value. */
        Object getValue() {
            return mValue;
        }

        /** Sets the value for this mapped entry. */
        void setValue(Object value) {
            mValue = value;
        }

    } // end of JDBFieldAssignment.MappedEntry


    /** This class represents a fully qualified indexed entry. */
    private static class IndexedEntry implements Serializable {

        /**
         * The length and type are stored only here. MappedEntry shares the value so that lookups
         * by field avoid a list access.
         */
        private JDBField mField;
        private Object mValue;
        private int mFieldLength;
        private Class mFieldType;

        /** Construtor with all initialization parameters. */
        IndexedEntry(JDBField field, int fieldLength, Class fieldType,
                     Object value) {
            mField = field;
            mFieldLength = fieldLength;
            mFieldType = fieldType;
            mValue = value;
        }

        /** Returns the field. */
        JDBField getField() {
            return mField;
        }

        /** Returns the field length. */
        int getFieldLength() {
            return mFieldLength;
        }

        /** Returns the field type. */
        Class getFieldType() {
            return mFieldType;
        }

        /** Returns the value. */
        Object getValue() {
            return mValue;
        }

    } // end of JDBFieldAssignment.IndexedEntry


    /**
     * This class represents the field meta data associated with a field
     * assignment statement. It does not include all possible field meta data;
     * getResultSetMetaData returns null.
     */
    private class MyFieldMetaData implements JDBFieldMetaData,
                                             Serializable {
        /** {@inheritDoc} */
        public int findField(JDBField field) {
            // This returns the insertion index, which stays stable when a value is overwritten, or
            // -1 when the field is absent.
            MappedEntry mappedEntry = (MappedEntry) mMappedEntries.get(field);
            if (mappedEntry == null) {
                return -1;
            } else {
                return mappedEntry.getFieldIndex();
            }
        }

        /** {@inheritDoc} */
        public int getFieldCount() {
            return mFieldCount;
        }

        /** {@inheritDoc} */
        public JDBField getField(int fieldIndex) throws JDBException {
            if ((fieldIndex < 0) || (fieldIndex >= mFieldCount)) {
                throw new JDBException(JDBErrorCode.FIELD_NOT_VALID,
                                            new Integer(fieldIndex));
            }

            IndexedEntry indexedEntry = (IndexedEntry) mIndexedEntries.get(fieldIndex);
            return indexedEntry.getField();
        }

        /** {@inheritDoc} */
        public int getFieldLength(int fieldIndex) throws JDBException {
            if ((fieldIndex < 0) || (fieldIndex >= mFieldCount)) {
                throw new JDBException(JDBErrorCode.FIELD_NOT_VALID,
                                            new Integer(fieldIndex));
            }

            IndexedEntry indexedEntry = (IndexedEntry) mIndexedEntries.get(fieldIndex);
            return indexedEntry.getFieldLength();
        }

        /** {@inheritDoc} */
        public Class getFieldType(int fieldIndex) throws JDBException {
            if ((fieldIndex < 0) || (fieldIndex >= mFieldCount)) {
                throw new JDBException(JDBErrorCode.FIELD_NOT_VALID,
                                            new Integer(fieldIndex));
            }

            IndexedEntry indexedEntry = (IndexedEntry) mIndexedEntries.get(fieldIndex);
            return indexedEntry.getFieldType();
        }

        /** Always returns null. */
        public ResultSetMetaData getResultSetMetaData() {
            return null;
        }

    } // end of JDBFieldAssignment.MyFieldMetaData

} // end of JDBFieldAssignment
