/*
 * Defines a fixed pair of shared operator values, ALL and ANY, each registered by its text as it
 * is built. Deserialization looks that text up so the stream yields the shared instance, letting
 * callers compare with ==.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JDBSubqueryTestOp implements Serializable
{
    /**
     * Must stay declared above ALL and ANY, because static fields initialize in textual order and
     * the constructor writes to this map.
     */
    private static Map sValues = new HashMap();

    private final String mAsString;

    public static final JDBSubqueryTestOp ALL = new JDBSubqueryTestOp( "ALL" );

    public static final JDBSubqueryTestOp ANY = new JDBSubqueryTestOp( "ANY" );

    private JDBSubqueryTestOp( String asString )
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
            throw new InvalidClassException( "JDBSubqueryTestOp" );
        }
        return obj;
    }

}
