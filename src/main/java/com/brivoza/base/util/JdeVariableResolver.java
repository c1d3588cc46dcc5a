/*
 * Looks up a value and returns the name of a public field of a source object that holds it. The
 * constructor fixes an inclusive slice of the getFields array, starting at a field whose name
 * starts with startPrefix and ending at a later one starting with endPrefix. Each resolve overload
 * reads the slice's current values from the source in order and returns the first matching name.
 * It returns "[Unknown Value]" when nothing matches, or argumentError plus the message when
 * reflection throws.
 */
package com.brivoza.base.util;

import java.lang.reflect.Field;

public class JdeVariableResolver
{

  Object  source;
  Field[] fields;
  /**
   * Inclusive bounds into fields; both are -1 after a failed setup.
   */
  int     startIndex = -1;
  int     endIndex = -1;
  static final String argumentError = "StaticResolver ARGUMENT TYPE FAILED!";
  static final String unknownError = "[Unknown Value]";

  /**
   * startPrefix is the start prefix and endPrefix the end prefix, and a null endPrefix means the
   * search runs to the last field. The range depends on the order returned by getFields.
   */
  public JdeVariableResolver(String startPrefix, String endPrefix, Object sourceObject)
  {
    source = sourceObject;
    Class thisClass = sourceObject.getClass();
    // getFields lists public fields only, inherited ones included.
    fields = thisClass.getFields();
    // With a null startPrefix, startIndex is already 0, so the loop only looks for endPrefix. If
    // endPrefix is also null, endIndex stays -1 and setup fails.
    if (startPrefix == null) {
      startIndex = 0;
    }
    for (int i = 0; i < fields.length; i++) {
      // The end search starts at the field after the start match, since the else branch is skipped
      // on the matching pass; with a null startPrefix, field 0 itself can match endPrefix.
      if (startIndex == -1 && fields[i].getName().startsWith(startPrefix)) {
        startIndex = i;
        if (endPrefix == null) {
          endIndex = fields.length - 1;
        }
      }
      else
      if (startIndex != -1 && endPrefix != null && fields[i].getName().startsWith(endPrefix)) {
        endIndex = i;
        break;
      }
    }
    // After a failed setup, every resolve call reads index -1, and the resulting exception comes
    // back as the argumentError text.
    if (startIndex == -1 || endIndex == -1) {
      System.out.println("STATIC RESOLVER failed to initialize.");
      startIndex = -1;
      endIndex = -1;
    }
  }

  private String errorTrace(Exception e)
  {
    return argumentError + " : " + e.getMessage();
  }

  public String resolve(char c)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        // A field whose type cannot be read as char throws, and the catch ends the whole search,
        // even if a later field would match.
        if (c == fields[counter].getChar(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(double d)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        // getDouble widens int, long and float fields, so an int field holding 3 matches 3.0; NaN
        // never matches.
        if (d == fields[counter].getDouble(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(float f)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        if (f == fields[counter].getFloat(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(int i)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        if (i == fields[counter].getInt(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(long l)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        if (l == fields[counter].getLong(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(boolean b)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        // Returns the first boolean field in the slice that holds b.
        if (b == fields[counter].getBoolean(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(byte aByte)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        if (aByte == fields[counter].getByte(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(short value)
  {
    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        if (value == fields[counter].getShort(source)) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  }

  public String resolve(Object obj)
  {
    // A null argument matches the first field whose value is null; primitive fields never do, as
    // they come back boxed.
    if (obj == null) {
      try
      {
        for (int counter = startIndex; counter <= endIndex; counter++) {
          if (null == fields[counter].get(source)) {
            return fields[counter].getName();
          }
        }
        return unknownError;
      }
      catch (Exception e) {
        return errorTrace(e);
      }
    }


    try
    {
      for (int counter = startIndex; counter <= endIndex; counter++) {
        // Primitive fields come back boxed, so an Integer argument matches an int field, but a
        // Long argument with the same number does not.
        if (obj.equals(fields[counter].get(source))) {
          return fields[counter].getName();
        }
      }
      return unknownError;
    }
    catch (Exception e) {
      return errorTrace(e);
    }
  } //end resolve


}
