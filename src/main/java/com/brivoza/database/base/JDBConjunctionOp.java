/*
 * Defines the AND and OR connectors that JDBCompositeSelection places between its selections;
 * toString gives the text it prints between them.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The kind of conjunction in a JDBCompositeSelection.
 * 
 * @see JDBCompositeSelection
 */
public final class JDBConjunctionOp
    implements Serializable
{

   private static Map sValues = new HashMap();

   public static final JDBConjunctionOp AND = new JDBConjunctionOp("AND");
   public static final JDBConjunctionOp OR  = new JDBConjunctionOp("OR");

   private final String mAsString;


   private JDBConjunctionOp(String s) {
      mAsString = s;
      sValues.put(mAsString, this);
   }




   public String toString() {
      return mAsString;
   }




   /**
    * Returns the registered constant for the serialized text, so a deserialized AND is the same
    * object as JDBConjunctionOp.AND; unknown text throws InvalidClassException.
    */
   private Object readResolve()
      throws ObjectStreamException
   {
      Object o = sValues.get(mAsString);
      if (o == null) {
         throw new InvalidClassException("JDBConjunctionOp");
      }
      return o;
   }

}
