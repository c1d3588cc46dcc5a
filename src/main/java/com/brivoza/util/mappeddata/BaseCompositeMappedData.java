/*
 * Combines several child mapped data objects into one view of fields. Children live in simpleMap,
 * keyed by their business object, or by themselves when created without one, and are created with
 * or given this object as listener. onAddMap records which child owns each field id. Reads check
 * values held here first, then route to the owning child. Writes go to the owning child, and are
 * kept here too when no child owns the field or it is a registered output field. Events are passed
 * up to this object's own listener, so composites can nest.
 */
package com.brivoza.util.mappeddata;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BaseCompositeMappedData extends AbstractMappedData
    implements CompositeMappedData, MappedDataListener {
	private static E1Logger  sE1Logger = JdeLog.getE1Logger(BaseCompositeMappedData.class.getName());
	/**
	 * Business object, or the child itself for keyless children, to child mapped data.
	 */
	private Map simpleMap = new HashMap();
    /**
     * Child to the list of field ids it reported, so onClearMaps knows which routes to drop.
     */
    private Map mappedDataFields = new HashMap();

    public BaseCompositeMappedData() {
        super();
    }

    /**
     * Used for nested composites so their events reach this parent.
     */
    protected BaseCompositeMappedData(MappedDataListener listener) {
    	super();
        mappedDataListener = listener;
    }

    /**
     * Each business object gets its own simple child; equal objects share one key, so a later one
     * replaces the earlier entry. A null array is an error rather than an empty composite.
     */
    public BaseCompositeMappedData(Object busObjects[])
        throws MappedDataException {
        if (busObjects != null) {
            for (int i = 0; i < busObjects.length; i++) {
                BaseSimpleMappedData mappedData = new BaseSimpleMappedData(busObjects[i],
                                                                           this);
                simpleMap.put(busObjects[i], mappedData);
            }
        } else {
            throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_NOT_SET);
        }
    }

    public void clearMaps()
        throws MappedDataException {
        synchronized (simpleMap) {
            // Values and output registrations are cleared before the children drop their maps.
            clearValues();
            MappedData mappedData;
            // The update clause runs after the body fetches the next child, so each child's maps
            // are cleared once.
            for (Iterator i = simpleMap.values().iterator(); i.hasNext(); mappedData.clearMaps()) {
                mappedData = (MappedData) i.next();
            }

            // Routes in fieldsToAttributes are not touched here; they are removed through
            // onClearMaps.
            simpleMap.clear();
            mappedDataFields.clear();
        }
    }

    public void clearValues()
        throws MappedDataException {
        synchronized (fieldValues) {
            fieldValues.clear();
        }

        // Clearing values also forgets every output registration, including the register-all flag.
        synchronized (registeredOutputFields) {
            allOutputFieldsRegistered = false;
            registeredOutputFields.clear();
        }
        MappedData mappedData;
        // Children keep their field mappings; only their values are cleared.
        for (Iterator i = simpleMap.values().iterator(); i.hasNext(); mappedData.clearValues()) {
            mappedData = (MappedData) i.next();
        }

    }

    public SimpleMappedData getMappedData(Object busObject)
        throws MappedDataException {
        if (busObject == null) {
            throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_CANNOT_BE_NULL);
        }
        SimpleMappedData dataValue = null;
        synchronized (simpleMap) {
            dataValue = (SimpleMappedData) simpleMap.get(busObject);
        }
        // An unknown business object is an error, never a null result.
        if (dataValue == null) {
            throw new MappedDataException(MappedDataErrorCode.MAPPED_DATA_NOT_AVAILABLE, busObject);
        } else {
            return dataValue;
        }
    }

    public void setMappedData(Object busObject
                              ,
                              SimpleMappedData mappedData)
        throws MappedDataException {
        if (busObject == null) {
            throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_CANNOT_BE_NULL);
        }
        if (mappedData == null) {
            throw new MappedDataException(MappedDataErrorCode.MAPPED_DATA_CANNOT_BE_NULL);
        }
        // A child without a business object adopts the given one; a child bound to an object of
        // another class is refused.
        if (mappedData.getBusinessObject() == null) {
            mappedData.setBusinessObject(busObject);
        } else
        if (busObject.getClass() != mappedData.getBusinessObject().getClass()) {
            throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_NOT_SAME);
        } else
        if (busObject.getClass() != busObject) {
            mappedData.setBusinessObject(busObject);
        }
        synchronized (simpleMap) {
            // Drops any entry keyed by the child itself, as the no-argument create methods make,
            // so the child is not held under two keys.
            simpleMap.remove(mappedData);
            simpleMap.put(busObject, mappedData);
        }
        // Events from the child now come to this composite.
        mappedData.setMappedDataListener(BaseCompositeMappedData.this);
    }

    public SimpleMappedData createSimpleMappedData(Object busObject)
        throws MappedDataException {
        if (busObject == null) {
            throw new MappedDataException(MappedDataErrorCode.BUSINESS_OBJECT_CANNOT_BE_NULL);
        }
        SimpleMappedData mappedData = null;
        synchronized (simpleMap) {
            mappedData = (SimpleMappedData) simpleMap.get(busObject);
        }
        if (mappedData == null) {
            mappedData = new BaseSimpleMappedData(busObject, this);
            synchronized (simpleMap) {
                simpleMap.put(busObject, mappedData);
            }
        } else {
            // Reusing an existing child wipes its values but keeps its mappings, then rebinds it
            // to the given object.
            mappedData.clearValues();
            mappedData.setBusinessObject(busObject);
            if (sE1Logger.isApp())  sE1Logger.app(LogUtils.SYS_BASE, "The mapped data already exists, reusing the existing one", null, (String)null, null);
        }
        return mappedData;
    }

    public SimpleMappedData createSimpleMappedData()
        throws MappedDataException {
        BaseSimpleMappedData bsmd = new BaseSimpleMappedData(this);
        synchronized (simpleMap) {
            // With no business object to key on, the child is its own key; setMappedData can later
            // move it under a business object.
            simpleMap.put(bsmd, bsmd);
        }
        return bsmd;
    }

    public CompositeMappedData createCompositeMappedData()
        throws MappedDataException {
        BaseCompositeMappedData bcmd = new BaseCompositeMappedData(this);
        synchronized (simpleMap) {
            simpleMap.put(bcmd, bcmd);
        }
        return bcmd;
    }

    /**
     * Copies the children at call time, so the returned set does not follow later changes.
     */
    public Set mappedDataSet() {
        Set set = new HashSet();
        set.addAll(simpleMap.values());
        return Collections.unmodifiableSet(set);
    }

    public boolean isFieldSet(String fixedFieldID) {
        if (fixedFieldID == null) {
            return false;
        }
        MappedData mappedData;
        // Children are asked before the local values.
        for (Iterator i = simpleMap.values().iterator(); i.hasNext();) {
            mappedData = (MappedData) i.next();
            if (mappedData.isFieldSet(fixedFieldID)) {
                return true;
            }
        }

        synchronized (fieldValues) {
            // A key stored with a null value still counts as set.
            if (fieldValues.containsKey(fixedFieldID)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public ArrayList getFieldList() {
    	ArrayList list = new ArrayList();
        MappedData mappedData;
        // Children's fields come first, then the local keys; a field owned by a child and also
        // held here appears twice.
        for (Iterator i = simpleMap.values().iterator(); i.hasNext(); list.addAll(mappedData.getFieldList())) {
            mappedData = (MappedData) i.next();
        }

        synchronized (fieldValues) {
            list.addAll(fieldValues.keySet());
        }
        return list;
    }

    public Object getObject(String fixedFieldID)
        throws MappedDataException {
        synchronized (fieldValues) {
            // Local values win, so a registered output value, or one reported through onSet, is
            // returned without asking the child.
            if (fieldValues.containsKey(fixedFieldID)) {
                return fieldValues.get(fixedFieldID);
            }
        }
        synchronized (fieldsToAttributes) {
            MappedData mappedData = (MappedData) fieldsToAttributes.get(fixedFieldID);
            if (mappedData != null) {
                return mappedData.getObject(fixedFieldID);
            }
        }
        // A field neither held here nor routed to a child is an error.
        throw new MappedDataException(MappedDataErrorCode.FIELD_NOT_DEFINED);
    }

    public void setObject(String fixedFieldID
                          ,
                          Object fixedFieldValue)
        throws MappedDataException {
        if (fixedFieldID == null) {
            throw new MappedDataException(MappedDataErrorCode.FIELD_NAME_CANNOT_BE_NULL);
        }
        boolean valueSet = false;
        synchronized (fieldsToAttributes) {
            if (fieldsToAttributes.containsKey(fixedFieldID)) {
                ((MappedData) fieldsToAttributes.get(fixedFieldID)).setObject(fixedFieldID, fixedFieldValue);
                valueSet = true;
            }
        }
        // Example: a field routed to a child and not registered is written to the child only. An
        // unrouted field is stored here and announced to the listener. A routed, registered field
        // goes to both.
        if (!valueSet || (isOutputFieldRegistered(fixedFieldID))) {
            synchronized (fieldValues) {
                fieldValues.put(fixedFieldID, fixedFieldValue);
            }
            if (mappedDataListener != null) {
                mappedDataListener.onSet(fixedFieldID, fixedFieldValue, this);
            }
        }
    }

    public void onAddMap(String busObjectName
                         ,
                         MappedData mappedData)
        throws MappedDataException {
        synchronized (fieldsToAttributes) {
            // A later child reporting the same field id takes over its route.
            fieldsToAttributes.put(busObjectName, mappedData);
        }
        synchronized (mappedDataFields) {
            ArrayList list = (ArrayList) mappedDataFields.get(mappedData);
            if (list == null) {
                list = new ArrayList();
                mappedDataFields.put(mappedData, list);
            }
            // Reporting a field twice keeps one entry in the child's list.
            if (!list.contains(busObjectName)) {
                list.add(busObjectName);
            }
        }
        if (mappedDataListener != null) {
            // Passes this composite, not the child, upward, so the parent routes the field through
            // this object.
            mappedDataListener.onAddMap(busObjectName, this);
        }
    }

    public void onClearMaps(MappedData mappedData)
        throws MappedDataException {
        synchronized (mappedDataFields) {
            ArrayList list = (ArrayList) mappedDataFields.get(mappedData);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    String attribute = (String) list.get(i);
                    // Only the routing is removed. Values already copied into fieldValues stay
                    // until clearValues. A route since taken over by another child is kept.
                    if (fieldsToAttributes.get(attribute) == mappedData) {
                        fieldsToAttributes.remove(attribute);
                    }
                }
            }
        }
        if (mappedDataListener != null) {
            mappedDataListener.onClearMaps(this);
        }
    }

    public void onSet(String fixedFieldID
                      ,
                      Object fixedFieldValue
                      ,
                      MappedData mappedData)
        throws MappedDataException {
        synchronized (fieldValues) {
            // A child's write is cached here so getObject finds it without routing; it is not
            // forwarded to this object's listener.
            fieldValues.put(fixedFieldID, fixedFieldValue);
        }
    }

}
