package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * Names a spec by object name and <code>SpecType</code>. The type may be left out, for example
 * to refresh every cached spec of one object.
 */
public class SpecReference implements Serializable
{
    private final String mName;
    private final SpecType mType;

    public SpecReference(String name, SpecType type)
    {
        // The name must not be null, because equals and hashCode both use it.
        if (name == null) {
            throw new NullPointerException("name");
        }
        mName = name;
        mType = type;
    }

    public SpecReference(String name)
    {
        this(name, null);
    }

    public String getName()
    {
        return mName;
    }

    public SpecType getType()
    {
        return mType;
    }

    /**
     * Returns the name used to lock this spec. Equal references give the same String instance, so
     * it can key a map of locks with weak keys.
     */
    public String getLockName()
    {
        // intern returns one canonical instance per distinct string, so equal references always
        // lock the same object.
        return toString().intern();
    }

    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SpecReference)) {
            return false;
        }
        SpecReference other = (SpecReference) obj;
        // == on the type holds because readResolve keeps each SpecType unique. Two references
        // without a type are equal when their names match.
        return mName.equals(other.mName) && mType == other.mType;
    }

    public int hashCode()
    {
        // Equal references give equal toString results, so this hash agrees with equals.
        return toString().hashCode();
    }

    /**
     * Gives the same key as <code>SpecType.getFullyQualifiedObjectName</code>, for example
     * "TABLE:F0101"; a reference without a type gives its name.
     */
    public String toString()
    {
        return (mType == null) ? mName : mType.getFullyQualifiedObjectName(mName);
    }
}
