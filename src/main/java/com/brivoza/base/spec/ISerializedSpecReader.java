package com.brivoza.base.spec;

/**
 * Gives a spec generator read access to the specs already serialized.
 */
public interface ISerializedSpecReader
{
    /**
     * Returns the spec object, or null if it is not stored or cannot be read.
     */
    public Object getSpecForWebJiti(String name, SpecType type);
}
