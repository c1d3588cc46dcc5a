/*
 * Defines three severity constants, each pairing a name with a numeric level, registered by name
 * in a static map so that deserialization resolves back to the same constant.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Indicates the severity of a database error.  Currently,
 * the JDBErrorSeverity can be a FATAL, ERROR or INFORMATION object.
 * 
 * @see JDBErrorCode
 */
public final class JDBErrorSeverity
    implements Serializable
{

   private static Map sValues = new HashMap();

   /**
    * The levels put the constants in numeric order: FATAL 99, ERROR 98, INFORMATION 10.
    */
   public static final JDBErrorSeverity FATAL = new JDBErrorSeverity("FATAL", 99);
   public static final JDBErrorSeverity ERROR = new JDBErrorSeverity("ERROR", 98);
   public static final JDBErrorSeverity INFORMATION = new JDBErrorSeverity("INFORMATION", 10);

   private final String mAsString;
   private final int mLevel;


   private JDBErrorSeverity(String s, int l) {
      mAsString = s;
      mLevel = l;
      sValues.put(mAsString, this);
   }

   public int getLevel() {
      return mLevel;
   }


   public String toString() {
      return mAsString;
   }




   /**
    * Only the name is looked up, so the level of the result comes from the registered constant and
    * not from the stream.
    */
   private Object readResolve()
        throws ObjectStreamException {
      Object o = sValues.get(mAsString);
      if (o == null)
         throw new InvalidClassException("JDBErrorSeverity");
      return o;
   }

}
