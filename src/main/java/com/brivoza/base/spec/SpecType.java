package com.brivoza.base.spec;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The kind of a spec. Each type exists once, so types are compared with ==.
 */
public final class SpecType implements Serializable
{
    /**
     * Filled from the constructor, so it must be declared above the constants.
     */
    private static Map sValues = new HashMap();

    /*
     * Tables, composite tables and business views name dictionary items in their columns, so
     * they keep cross references. Dictionary items and applications are referenced by other
     * specs, so they cannot be deleted by a wildcard.
     */
    public static final SpecType TABLE = new SpecType("TABLE", true, true);
    /**
     * The arguments are the name, then whether a cross reference is needed, then whether wildcard
     * delete is supported.
     */
    public static final SpecType COMPOSITE_TABLE = new SpecType("COMPOSITE_TABLE", true, true);
    public static final SpecType DICT = new SpecType("DICT", false, false);
    public static final SpecType VIEW = new SpecType("VIEW", true, true);
    public static final SpecType APPLICATION = new SpecType("APPLICATION", false, false);
    public static final SpecType BLC = new SpecType("BLC", false, true);
    public static final SpecType BSFN = new SpecType("BSFN", false, true);
    public static final SpecType BSFNUBE_DSTR = new SpecType("BSFNUBE_DSTR", false, true);
    public static final SpecType ER = new SpecType("ER", false, true);
    public static final SpecType NER = new SpecType("NER", false, true);
    public static final SpecType TER = new SpecType("TER", false, true);
    public static final SpecType MANIFEST = new SpecType("MANIFEST", false, true);
    public static final SpecType PO_DSTR = new SpecType("PO_DSTR", false, true);
    public static final SpecType REPORT = new SpecType("REPORT", false, true);
    public static final SpecType TABLE_DSTR = new SpecType("TABLE_DSTR", false, true);

    private final String mName;
    private final boolean mCrossReferenceNeeded;
    private final boolean mWildCardDeleteSupported;

    /**
     * The constructor is private, so the constants in this class are the only instances.
     */
    private SpecType(String name, boolean crossReferenceNeeded, boolean wildCardDeleteSupported)
    {
        mName = name;
        mCrossReferenceNeeded = crossReferenceNeeded;
        mWildCardDeleteSupported = wildCardDeleteSupported;
        // Registers the type by name for readResolve. Each name must be unique, or a later
        // constant overwrites an earlier one.
        sValues.put(name, this);
    }

    /**
     * Returns the key under which a spec of this type and the given name is stored, for example
     * "TABLE:F0101". <code>SpecReference.toString</code> gives the same key.
     */
    public String getFullyQualifiedObjectName(String objectName)
    {
        // Exact capacity: type name, colon, object name. For example "TABLE" + ":" + "F0101" gives
        // 5 + 1 + 5 = 11. A null name is appended as "null", which is 4 chars.
        StringBuffer buffer = new StringBuffer(mName.length() + 1 + (objectName == null ? 4 : objectName.length()));
        buffer.append(mName);
        buffer.append(':');
        buffer.append(objectName);
        return buffer.toString();
    }

    /**
     * Tells whether specs of this type keep cross references to the dictionary items they use.
     */
    public boolean isCrossReferenceNeeded()
    {
        return mCrossReferenceNeeded;
    }

    /**
     * Tells whether all specs of this type may be deleted with one wildcard reference.
     */
    public boolean isWildCardDeleteSupported()
    {
        return mWildCardDeleteSupported;
    }

    public String toString()
    {
        return mName;
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // A deserialized copy resolves to the single shared instance so == keeps working.
        Object o = sValues.get(mName);
        // An unknown name is rejected rather than creating a second instance that would break ==.
        if (o == null) {
            throw new InvalidClassException("SpecType");
        }
        return o;
    }
}
