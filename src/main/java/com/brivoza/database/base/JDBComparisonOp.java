/*
 * Defines a fixed set of comparison operators as constants, each holding the text that toString
 * returns. Each constructor call registers its instance in a shared map keyed by that text.
 * Deserialization looks the text up there, so an operator read back from a stream is the same
 * object as its constant.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Specifies the comparison operator of a selection.
 */
public final class JDBComparisonOp
    implements Serializable
{

   /**
    * This must stay above the constants: static initializers run in source order, so the map has
    * to exist before each constructor puts into it.
    */
   private static Map sValues = new HashMap();

   public static final JDBComparisonOp LT  = new JDBComparisonOp("<");
   public static final JDBComparisonOp LE  = new JDBComparisonOp("<=");
   public static final JDBComparisonOp GT  = new JDBComparisonOp(">");
   public static final JDBComparisonOp GE  = new JDBComparisonOp(">=");
   public static final JDBComparisonOp EQ  = new JDBComparisonOp("=");
   public static final JDBComparisonOp NE  = new JDBComparisonOp("<>");
   public static final JDBComparisonOp LIKE= new JDBComparisonOp("LIKE");
   public static final JDBComparisonOp MATCHES_ALL= new JDBComparisonOp("MATCHES_ALL");
   public static final JDBComparisonOp MATCHES_ANY= new JDBComparisonOp("MATCHES_ANY");
   public static final JDBComparisonOp CONTAINS= new JDBComparisonOp("CONTAINS");
   public static final JDBComparisonOp NLIKE= new JDBComparisonOp("NOT LIKE");

   private final String mAsString;


   private JDBComparisonOp(String s) {
      mAsString = s;
      sValues.put(s, this);
   }




   public String toString() {
      return mAsString;
   }




   /**
    * Text not found in the map fails with InvalidClassException instead of producing a second
    * instance.
    */
   private Object readResolve()
      throws ObjectStreamException
   {
      Object o = sValues.get(mAsString);
      if (o == null) {
         throw new InvalidClassException("JDBComparisonOp");
      }
      return o;
   }

}
