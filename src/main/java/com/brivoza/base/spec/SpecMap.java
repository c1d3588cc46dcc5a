package com.brivoza.base.spec;

/**
 * A source of specs, looked up by their <code>SpecReference</code>.
 */
public interface SpecMap
{
    /**
     * Returns the spec object for the reference.
     *
     * @param specReference name and type of the spec.
     * @return the spec object, for example a <code>TableInfo</code> or <code>DDInfo</code>.
     * @throws SpecException if the spec does not exist or cannot be read.
     */
    public Object getSpec(SpecReference specReference) throws SpecException;

    /**
     * Tells whether the spec exists.
     *
     * @param specReference name and type of the spec.
     * @return <code>true</code> if the spec exists.
     * @throws SpecException if the spec store cannot be read.
     */
    public boolean doesSpecExist(SpecReference specReference) throws SpecException;
}
