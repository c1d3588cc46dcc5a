package com.brivoza.util.mappeddata;

/**
 * Mapped data made of other mapped data, one for each business object.
 */
public interface CompositeMappedData extends MappedData {
}
