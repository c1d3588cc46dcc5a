package com.brivoza.util.mappeddata;

import java.util.ArrayList;

/**
 * Named fields whose values are held locally or mapped to attributes of business objects.
 */
public interface MappedData {

    public Object getObject(String fieldName)
        throws MappedDataException;

    public void setObject(String fieldName, Object value)
        throws MappedDataException;

    public boolean isFieldSet(String fieldName);

    /**
     * The same field can appear twice when it is both mapped and stored.
     */
    public ArrayList getFieldList();

    public void clearValues()
        throws MappedDataException;

    public void clearMaps()
        throws MappedDataException;
}
