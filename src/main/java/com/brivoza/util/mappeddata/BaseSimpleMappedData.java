/*
 * Maps field names either to bean-style attributes of a business object, read and written by
 * reflection through ReflectionMetaData, or to plain values kept in fieldValues; a field may have
 * both. Reads check stored values first and then the mapped attribute. Writes go to the attribute
 * when one is mapped, and are also stored as values when the field is unmapped or registered as an
 * output field. Each shared collection is locked on itself, with a separate lock for the business
 * object and its metadata, and an optional listener is told of added maps, clears and stored
 * values.
 */
package com.brivoza.util.mappeddata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BaseSimpleMappedData extends AbstractMappedData implements SimpleMappedData {

    private Object businessObject = null;
    private Object businessObjectLock = new Object();
    /**
     * Built from the business object and replaced only in setBusinessObject; it checks attribute
     * names and makes the reflective get and set calls.
     */
    private ReflectionMetaData reflectionMetaData = null;

    public BaseSimpleMappedData() {
    }
    /*package*/ BaseSimpleMappedData(Object businessObject, MappedDataListener mappedDataListener) throws MappedDataException {
        this.mappedDataListener = mappedDataListener;
        this.businessObject = businessObject;
        if (businessObject != null) {
            // Metadata is built only for a non-null object, and addMap, getObject and setObject
            // use it only when businessObject is non-null.
            reflectionMetaData = new ReflectionMetaData(businessObject);
        }
    }
    /*package*/ BaseSimpleMappedData(MappedDataListener mappedDataListener) throws MappedDataException {
        this(null, mappedDataListener);
    }
    public BaseSimpleMappedData(Object businessObject) throws MappedDataException {
        this(businessObject, null);
    }

    public void setMappedDataListener(MappedDataListener mappedDataListener) throws MappedDataException {
        // Every existing mapping is replayed to the new listener before it is installed, so it
        // sees the same calls it would have had from each addMap; the listener must be non-null
        // here.
        synchronized(fieldsToAttributes) {
            Iterator iterator = fieldsToAttributes.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldName = (String)iterator.next();
                mappedDataListener.onAddMap(fieldName, this);
            }
        }
        this.mappedDataListener = mappedDataListener;
    }

    public void addMap(String fieldName, String attributeName) throws MappedDataException {
        if (fieldName == null) {
            throw new MappedDataException(MappedDataErrorCode.FIELD_NAME_CANNOT_BE_NULL);
        }
        if (attributeName == null) {
            throw new MappedDataException(MappedDataErrorCode.ATTRIBUTE_NAME_CANNOT_BE_NULL);
        }
        // With an object present, the attribute is validated before the mapping is stored, so a
        // bad name leaves the maps unchanged; without one, names are accepted as given and checked
        // later by setBusinessObject.
        synchronized(businessObjectLock) {
            if (businessObject != null) {
                reflectionMetaData.checkAttribute(attributeName);
            }
        }
        synchronized(fieldsToAttributes) {
            // A second addMap for the same field replaces its attribute name.
            fieldsToAttributes.put(fieldName, attributeName);
        }
        if (mappedDataListener != null) {
            mappedDataListener.onAddMap(fieldName, this);
        }
    }

    public void clearMaps() throws MappedDataException {
        synchronized(fieldsToAttributes) {
            fieldsToAttributes.clear();
        }
        // Removing maps also drops stored values and output field registrations.
        clearValues();
        if (mappedDataListener != null) {
            mappedDataListener.onClearMaps(this);
        }
    }

    public Set fieldSet() {
        // The set joins mapped and valued names, so a field in both appears once; callers get an
        // unmodifiable copy.
        Set set = new HashSet();
        synchronized(fieldsToAttributes) {
            set.addAll(fieldsToAttributes.keySet());
        }
        synchronized(fieldValues) {
            set.addAll(fieldValues.keySet());
        }
        return (Collections.unmodifiableSet(set));
    }

    public void setBusinessObject(Object businessObject) throws MappedDataException {
        // Locks are taken in the same order as in getObject and setObject.
        synchronized(fieldsToAttributes) {
        synchronized(businessObjectLock) {
            // Setting null keeps the old metadata, so a later object it is valid for reuses it
            // without a rebuild.
            if (businessObject == null) {
                this.businessObject = businessObject;
            }
            if (businessObject != null) {
                // New metadata is built only for the first object or when isValidFor fails, and
                // every mapped attribute is checked against it before either field changes, so a
                // failure leaves the previous object and metadata in place.
                if ((this.businessObject == null) || (!reflectionMetaData.isValidFor(businessObject))) {
                    ReflectionMetaData metaData = new ReflectionMetaData(businessObject);
                    synchronized(fieldsToAttributes) {
                        Iterator iterator = fieldsToAttributes.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            metaData.checkAttribute((String)entry.getValue());
                        }
                    }
                    reflectionMetaData = metaData;
                }
                this.businessObject = businessObject;
            }
        }
        }
    }
    public Object getBusinessObject() {
        return (businessObject);
    }

    public boolean isFieldSet(String fieldName) {
        if (fieldName == null) {
            return (false);
        }
        synchronized(fieldsToAttributes) {
            if (fieldsToAttributes.containsKey(fieldName)) {
                return (true);
            }
        }
        synchronized(fieldValues) {
            return (fieldValues.containsKey(fieldName));
        }
    }

    public ArrayList getFieldList() {
        // Unlike fieldSet, this lists the mapped names followed by the valued names, so a field in
        // both appears twice.
        ArrayList list = new ArrayList();
        Set attributeKeys;
        synchronized(fieldsToAttributes) {
            attributeKeys = fieldsToAttributes.keySet();
        }
        Set valueKeys;
        synchronized(fieldValues) {
            valueKeys = fieldValues.keySet();
        }
        list.addAll(attributeKeys);
        list.addAll(valueKeys);
        return (list);
    }

    public Object getObject(String fieldName) throws MappedDataException {
        if (fieldName == null) {
            throw new MappedDataException(MappedDataErrorCode.FIELD_NAME_CANNOT_BE_NULL);
        }
        // A stored value wins over the mapped attribute: after setObject on a registered output
        // field, the stored value is returned, not read back from the object.
        synchronized(fieldValues) {
            if (fieldValues.containsKey(fieldName)) {
                return (fieldValues.get(fieldName));
            }
        }
        synchronized(fieldsToAttributes) {
            String attributeName = (String)fieldsToAttributes.get(fieldName);
            if (attributeName != null) {
                synchronized (businessObjectLock) {
                    if (businessObject == null) {
                        throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_NOT_SET);
                    }
                    return (reflectionMetaData.invokeGetMethod(businessObject, attributeName));
                }
            }
        }
        // Reached when the field has neither a stored value nor a mapping.
        throw new MappedDataException(MappedDataErrorCode.FIELD_NOT_DEFINED, fieldName);
    }

    public void setObject(String fieldName, Object value) throws MappedDataException {
        if (fieldName == null) {
            throw new MappedDataException(MappedDataErrorCode.FIELD_NAME_CANNOT_BE_NULL);
        }
        boolean attributeMapped = false;
        // For a mapped field the setter runs first; if it throws, nothing is stored and the
        // listener is not called.
        synchronized(fieldsToAttributes) {
            String attributeName = (String)fieldsToAttributes.get(fieldName);
            if (attributeName != null) {
                attributeMapped = true;
                synchronized(businessObjectLock) {
                    if (businessObject == null) {
                        throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_NOT_SET);
                    }
                    reflectionMetaData.invokeSetMethod(businessObject, attributeName, value);
                }
            }
        }
        // Unmapped fields are always stored; mapped ones only when isOutputFieldRegistered holds,
        // and onSet fires only when a value is stored.
        if ((!attributeMapped) || (isOutputFieldRegistered(fieldName))) {
            synchronized(fieldValues) {
                fieldValues.put(fieldName, value);
            }
            if (mappedDataListener != null) {
                mappedDataListener.onSet(fieldName, value, this);
            }
        }
    }

    public void clearValues() {
        // Mappings stay; only values and output registrations reset, with
        // allOutputFieldsRegistered back to false.
        synchronized(fieldValues) {
            fieldValues.clear();
        }
        synchronized(registeredOutputFields) {
            allOutputFieldsRegistered = false;
            registeredOutputFields.clear();
        }
    }
}
