package com.brivoza.database.base;

/**
 * This class represents a parameter marker for statements. It represents a
 * defined but unset value.
 */
public class JDBParameterMarker
{
  /**
   * value: the value of this parameter, may not be set.
   */
  private Object mValue = null;

  /**
   * isValueSet: indicates if the value has been set on this parameter.
   */
  private boolean mIsValueSet = false;

  /**
   * Constructs a JDBParameterMarker.
   */
  public JDBParameterMarker()
  {
  }

  /**
   * Clears parameter marker returning it to a state with no value set.
   */
  public void clearValue()
  {
    mValue = null;

    // Clearing resets both fields, so a cleared marker equals a freshly constructed one.
    mIsValueSet = false;
  }

  /**
   * Gets the string value assigned to this parameter marker. A null value is
   * returned for several conditions: - no value has been set on this parameter
   * marker. - a null value has been assigned to this parameter marker.
   *
   * @return the string value assigned to this parameter marker.
   */
  public String getString()
  {
    String value = null;

    // Returns null both when nothing is set and when null was set; use isValueSet to tell the two
    // apart.
    if (mIsValueSet && (mValue != null))
    {
      value = mValue.toString();
    }
    return value;
  }

  /**
   * Gets the value assigned to this parameter marker.
   *
   * @return the value assigned to this parameter marker.
   */
  public Object getValue()
  {
    // Unlike toValue, this does not check isValueSet and returns null for an unset marker.
    return mValue;
  }

  /**
   * Sets the value for this paramater marker.
   *
   * @param value the value to assign to this parameter marker.
   */
  public void setValue(Object value)
  {
    mValue = value;

    // Let use know value has been set on this parameter.

    mIsValueSet = true;
  }

  /**
   * Returns true if the parameter has been assigned a value.
   * 
   * @return true if the parameter has been assigned a value.
   */
  public boolean isValueSet()
  {
    return mIsValueSet;
  }

  /**
   * Compares this object with another object.
   * 
   * @param other The object to compare against.
   * @return <code>true</code> if both objects are JDBParameterMarkers and
   *         contain the same data; <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    else if (!(other instanceof JDBParameterMarker))
    {
      return false;
    }
    
    JDBParameterMarker parms = (JDBParameterMarker)other;
    // Set state is compared first, so an unset marker never equals one explicitly set to null.
    return (mIsValueSet == parms.isValueSet()
        && (mValue == null ? parms.getValue() == null : mValue.equals(parms.getValue())));
  }
  
  /**
   * Gets a hash code for this object.
   * 
   * @return The hash code.
   */
  public int hashCode()
  {
    int hashcode = 17;
    
    // The two branches give 629 for set and 630 for unset, keeping set-null and unset apart in
    // hash as in equals.
    if (mIsValueSet)
    {
      hashcode *= 37;
    }
    else
    {
      hashcode = 37 * hashcode + 1;
    }

    if (mValue != null)
    {
      hashcode = 37 * hashcode + mValue.hashCode();
    }

    return hashcode;
  }

  /**
   * A string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString()
  {
    String value;
    
    // "?" shows an unset marker as a placeholder, while an explicit null prints "null".
    if (!mIsValueSet)
    {
      value = "?";
    }
    else
    {
      if (mValue == null)
      {
        value = "null";
      }
      else
      {
        value = mValue.toString();
      }
    }
    
    return value;
  }
  
  /**
   * Creates a new array of parameter markers. For example, you could use this
   * method to create a 10 element array of markers with:
   * <CODE>JDBParameterMarker.newParameterMarkerArray(10)</CODE>. Sample code illustrating
   * this:
   * <pre>
   * 
   * JDBParameterMarker[] markers = JDBParameterMarker.newParameterMarkerArray(10);
   * for (int i = 0; i < markers.length; i++)
   * {
   *   markers[i].setValue(new Integer(i));
   * }
   * </pre>
   * 
   * @param numberOfParms indicates the number of parameter markers to create
   * @return a new array of parameter markers.
   */
  public static JDBParameterMarker[] newParameterMarkerArray(int numberOfParms)
  {
    // A negative count throws NegativeArraySizeException; zero gives an empty array.
    JDBParameterMarker[] parms = new JDBParameterMarker[numberOfParms];
    
    for (int i = 0; i < numberOfParms; i++)
    {
      // Each slot gets its own marker, so setting one never affects another.
      parms[i] = new JDBParameterMarker();
    }
    
    return parms;
  }

  /**
   * Method that determines the value to use. If the object is a JDBParameterMarker then
   * that markers value is used.
   *
   * @param value container of the data, either the direct value or a parameter marker
   * @return the result
   * @throws JDBException if there was an error with the input parameters
   */
  public static Object toValue(Object value) throws JDBException
  {
    Object result = value;

    // Plain values pass through unchanged, including null.
    if (value instanceof JDBParameterMarker)
    {
      JDBParameterMarker pm = (JDBParameterMarker)value;

      if (pm.isValueSet())
      {
        result = pm.getValue();
      }
      else
      {
        // An unset marker is an error rather than being read as null, so every marker must be set
        // before use.
        throw new JDBException(JDBErrorCode.PARAMETERMARKER_NOT_SET);
      }
    }

    return result;
  }
}
