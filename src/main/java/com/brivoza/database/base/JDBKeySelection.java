package com.brivoza.database.base;

/**
 * JDBKeySelection is a JDBSelection that can be used to specify which key to use
 * when selecting rows.
 */
public class JDBKeySelection implements JDBSelection
{
  public static final int PRIMARY_INDEX = 0;

  private final int mIndex;
  private final JDBFieldMap mValues;

  /**
   * Creates a key selection for the primary index.
   */
  public JDBKeySelection(JDBFieldMap values)
  {
    if (values == null)
    {
      throw new NullPointerException("values");
    }
    
    // The one-argument form always selects index 0, the same value as PRIMARY_INDEX.
    mIndex = PRIMARY_INDEX;
    mValues = values;
  }

  /**
   * Creates a key selection for the specified index.
   */
  public JDBKeySelection(int index, JDBFieldMap values)
  {
    // Any non-negative index is accepted here; whether such an index exists is not checked at
    // construction.
    if (index < 0)
    {
      throw new IllegalArgumentException("index");
    }
    
    if (values == null)
    {
      throw new NullPointerException("values");
    }
    
    mIndex = index;
    mValues = values;
  }

  /**
   * Compares this object with another object.
   * 
   * @param other The object to compare against.
   * @return <code>true</code> if both objects are JDBKeySelections and
   *         contain the same data; <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    else if (!(other instanceof JDBKeySelection))
    {
      return false;
    }
    
    JDBKeySelection keySelection = (JDBKeySelection)other;
    // Both the index and the field values must match, so the same values against different indexes
    // are different selections.
    return ((mIndex == keySelection.mIndex) && mValues.equals(keySelection.mValues));
  }
  
  /**
   * Gets the index to use when selecting rows.
   */
  public int getIndex()
  {
    return mIndex;
  }
  
  /**
   * Gets the values that describe the primary key (or a subset of the primary key
   * by only including the leading key fields and their values).
   */
  public JDBFieldMap getValues()
  {
    return mValues;
  }

  /**
   * Gets a hash code for this object.
   * 
   * @return The hash code.
   */
  public int hashCode()
  {
    // Folds the index in before the values, so equal selections hash alike as equals requires. For
    // index 2: (629 + 2) * 37 = 23347, plus the values' hash code.
    return ((629 + mIndex) * 37) + mValues.hashCode();
  }

  /**
   * Gets a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString()
  {
    // Capacity 30 is only an initial size; the buffer grows for longer value maps. Output looks
    // like "Index 0:" followed by the values' string form.
    StringBuffer stringValue = new StringBuffer(30);
    stringValue.append("Index ");
    stringValue.append(mIndex);
    stringValue.append(':');
    stringValue.append(mValues);
    return stringValue.toString();
  }
}
