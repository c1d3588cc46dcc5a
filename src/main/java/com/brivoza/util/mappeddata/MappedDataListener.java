package com.brivoza.util.mappeddata;

/**
 * Told when mapped data gains a map, loses its maps or has a value set.
 */
public interface MappedDataListener {

    public void onAddMap(String fieldName, MappedData mappedData)
        throws MappedDataException;

    public void onClearMaps(MappedData mappedData)
        throws MappedDataException;

    /**
     * Called after the value is stored, and only for unmapped fields or registered output fields.
     */
    public void onSet(String fieldName, Object value, MappedData mappedData)
        throws MappedDataException;
}
