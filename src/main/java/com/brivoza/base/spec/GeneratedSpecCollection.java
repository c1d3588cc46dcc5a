package com.brivoza.base.spec;

import java.util.HashMap;
import java.util.Vector;

/**
 * What a spec generator produced: the specs (SpecReference to PObject) and their cross
 * references.
 */
public class GeneratedSpecCollection
{
    /**
     * The keys are SpecReference and the values are PObject. Both the map and the vector are kept
     * as given.
     */
    private HashMap mGeneratedSpecObjMap;
    private Vector mCrossReferences;

    public GeneratedSpecCollection(HashMap generatedSpecObjMap, Vector crossReferences)
    {
        mGeneratedSpecObjMap = generatedSpecObjMap;
        mCrossReferences = crossReferences;
    }

    /**
     * Returns the map itself, so any change a caller makes shows here too.
     */
    public HashMap getGeneratedSpecObjMap()
    {
        return mGeneratedSpecObjMap;
    }

    public Vector getCrossReferences()
    {
        return mCrossReferences;
    }
}
