package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Indicates the source of a business-view or published object that
 * is exposed either from the RDBMS or (possibly) some other provider.
 * Currently, the JDBBusinessViewSource can be either a DATABASE or
 * TEXT_SEARCH object.
 * 
 * @see JDBBusinessView
 */
public final class JDBBusinessViewSource
    implements Serializable
{

   /**
    * This map is filled from the constructor, so it must be declared above the constants; moved
    * below them it would still be null when they are built.
    */
   private static Map sValues = new HashMap();

   public static final JDBBusinessViewSource DATABASE = new JDBBusinessViewSource("DATABASE");
   public static final JDBBusinessViewSource TEXT_SEARCH = new JDBBusinessViewSource("TEXT_SEARCH");

   private final String mAsString;


   private JDBBusinessViewSource(String s) {
      mAsString = s;
      sValues.put(s, this);
   }




   public String toString() {
      return mAsString;
   }




   private Object readResolve()
      throws ObjectStreamException
   {
      // Resolves a deserialized copy to the single shared instance so == keeps working; an unknown
      // string fails the stream.
      Object o = sValues.get(mAsString);
      if (o == null) {
         throw new InvalidClassException("JDBBusinessViewSource");
      }
      return o;
   }

}
