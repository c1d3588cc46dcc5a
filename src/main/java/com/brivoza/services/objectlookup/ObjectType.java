/*
 * Defines the object kinds a lookup can concern as constant instances keyed by a short code, each
 * registered in a static map at construction so getInstance and readResolve return those same
 * instances.
 */
package com.brivoza.services.objectlookup;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ObjectType implements Serializable {
   /**
    * Must stay above the constants so it exists when their constructors register themselves.
    */
   private static Map values = new HashMap();
   private final String asString;
   public static final ObjectType BATCH_APPLICATION = new ObjectType("UBE");
   public static final ObjectType BUSINESS_FUNCTION = new ObjectType("BSFN");
   public static final ObjectType INTEROP_SERVICE = new ObjectType("SVC");
   public static final ObjectType MEDIA_OBJECT = new ObjectType("GT");
   public static final ObjectType TABLE = new ObjectType("TBLE");

   private ObjectType(String asString) {
      this.asString = asString;
      values.put(asString, this);
   }

   public String toString() {
      return this.asString;
   }

   private Object readResolve() throws ObjectStreamException {
      Object o = values.get(this.asString);
      if (o == null) {
         throw new InvalidClassException("ObjectType");
      } else {
         return o;
      }
   }

   /**
    * Returns null for an unknown code rather than throwing, unlike DatabaseType.getInstance.
    */
   public static ObjectType getInstance(String value) {
      return (ObjectType)values.get(value);
   }
}
