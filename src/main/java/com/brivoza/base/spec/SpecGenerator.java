package com.brivoza.base.spec;

import com.brivoza.database.base.JDBException;

import java.util.List;

/**
 * Generates specs on demand, starting from the requested specs (a list of SpecReference).
 */
public interface SpecGenerator
{
    /**
     * @param specReferences the specs asked for.
     * @param language the language of the specs.
     * @param personalSpecs whether personal specs are generated.
     * @param reader access to the specs already stored.
     * @return the generated specs and their cross references.
     */
    public GeneratedSpecCollection generate(List specReferences, String language, boolean personalSpecs,
            ISerializedSpecReader reader) throws JDBException;
}
