/*
 * Pairs one spec with the specs it refers to, both fixed at construction; the getters return the
 * very Vector given, so later changes to it show through.
 */
package com.brivoza.base.spec;

import java.util.Vector;

/**
 * The specs (SpecReference) that one spec refers to.
 */
public class CrossReference
{
    private SpecReference mSpec;
    private Vector mReferencedSpecs;

    public CrossReference(SpecReference spec, Vector referencedSpecs)
    {
        mSpec = spec;
        mReferencedSpecs = referencedSpecs;
    }

    public SpecReference getSpec()
    {
        return mSpec;
    }

    public Vector getReferencedSpecs()
    {
        return mReferencedSpecs;
    }
}
