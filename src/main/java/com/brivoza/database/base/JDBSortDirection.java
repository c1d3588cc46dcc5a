/*
 * Defines a fixed set of two sort directions. Each constant registers itself by its text in a
 * shared static map when it is built. Deserialization looks that text up again, so a stream always
 * yields an existing constant and == comparison stays valid.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a type safe description of the supported sorting directions.
 */
public final class JDBSortDirection  implements Serializable{
  
    /**
     * Must stay above the constants, because static fields initialize in textual order and the
     * constructor puts into this map.
     */
    private static Map sValues = new HashMap ();
    
    private final String mAsString;
    
    private JDBSortDirection(String nAsString){
        mAsString = nAsString;
        sValues.put (nAsString, this);
        }

    public static final JDBSortDirection ASCENDING = new JDBSortDirection ("Ascending");
    public static final JDBSortDirection DESCENDING = new JDBSortDirection ("Descending");
    
    public String toString (){
        return mAsString;
        }
    
    /**
     * Replaces a deserialized instance with the matching constant.
     */
    private Object readResolve()
        throws ObjectStreamException {

        Object obj = sValues.get(mAsString);

        // Text matching no registered constant ends deserialization with an exception.
        if (obj == null)
            throw new InvalidClassException("JDBSortDirection");

        return obj;

    }    
    
}
