/*
 * Fixed pair of input types, KEYWORDS and VQL, registered by their text on construction and
 * resolved back to the shared instance when deserialized.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JDBTextSearchInputType implements Serializable
{
    /**
     * Declared before the constants because the constructor writes to it during static
     * initialization.
     */
    private static Map sValues = new HashMap();

    private final String mAsString;

    public static final JDBTextSearchInputType KEYWORDS = new JDBTextSearchInputType( "KEYWORDS" );

    public static final JDBTextSearchInputType VQL = new JDBTextSearchInputType( "VQL" );

    private JDBTextSearchInputType( String asString )
    {
        mAsString = asString;
        sValues.put( asString, this );
    }

    public String toString()
    {
        return mAsString;
    }

    private Object readResolve() throws ObjectStreamException
    {
        Object obj = sValues.get( mAsString );
        if ( obj == null )
        {
            throw new InvalidClassException( "JDBTextSearchInputType" );
        }
        return obj;
    }
}
