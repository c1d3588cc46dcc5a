package com.brivoza.util.mappeddata;

/**
 * Mapped data whose fields map to the attributes of one business object.
 */
public interface SimpleMappedData extends MappedData {

    public Object getBusinessObject();

    /**
     * Fails and keeps the old object when a mapped attribute is missing on the new object's class.
     */
    public void setBusinessObject(Object businessObject)
        throws MappedDataException;

    public void setMappedDataListener(MappedDataListener mappedDataListener)
        throws MappedDataException;
}
