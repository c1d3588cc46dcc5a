package com.brivoza.base.datatypes;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Numeric value backed by a BigDecimal, with optional currency information.
 * This class provides an implementation for arithmetic operations. These operations will be able to perform addition, subtraction,
 * multiplication, division, and retrieval of values.
 */

public class tagMathNumeric implements Serializable, Cloneable, Comparable
{
  //
  // public members
  //

  /** Indicates to keep the currency decimals in tagMathNumeric constructor */
  public static final int CURRENCY_KEEP = 1;

  /** Indicates to discard the currency decimals in tagMathNumeric constructor */
  public static final int CURRENCY_CLEAR = 2;

  /** Indicates the default separators: period as decimal point, comma for grouping */
  public static final int DEFAULT_SEPARATOR = 4;

  /** Indicates comma as decimal point and period for grouping */
  public static final int COMMA_SEPARATOR = 8;

  /** Maximum number of digits of a tagMathNumeric */
  public static final int MAX_LEN_MATHNUMERIC = 32;

  /**
   * Represents BigDecimal zero value.
   */
  public static final BigDecimal BIG_DEC_ZERO = new BigDecimal(0.0D);

  /**
   * Represents the tagMathNumeric zero value.
   */
  public static final tagMathNumeric MATH_NUM_ZERO = new tagMathNumeric(BIG_DEC_ZERO,
      tagMathNumeric.CURRENCY_KEEP | tagMathNumeric.DEFAULT_SEPARATOR);

  //
  // private members
  //
  private static final char PERIOD = '.';
  private static final char COMMA = ',';
  private static final String ZERO_STRING = "0";

  /** The BigDecimal value */
  private BigDecimal value;
  /** The currency code, if any, associated with this item */
  private String currencyCode;
  /**
   * Number of decimals to use when formatting this item. (To get decimal position of the BigDecimal
   * value, see getDecimalPosition)
   */
  private int currencyDecimals;

  /**
   * Conditional Blocks - If Block Operators: <,<=,<>,=,>,>=
   */
  static final int LT = 0;
  static final int LTE = 1;
  static final int NE = 2;
  static final int EQL = 3;
  static final int GT = 4;
  static final int GTE = 5;

  /**
   * Conditional Blocks - Boolean Operators: blank,&,|
   */
  static final int BLANK = 0;
  static final int AND = 1;
  static final int OR = 2;

  /**
   * Rounding Operators: replace,+,-
   */
  static final int REPLACE = 0;
  static final int ADD = 1;
  static final int SUBTRACT = 2;

  public static boolean sIsJRE15OrLater = false;
  private static Method sToPlainStringMethod;

  static
  {
    // the leading part of the version ("1.4", "1.8", "17") decides whether toPlainString() is available
    String javaVersion = System.getProperty("java.version");
    // Parses at most three leading characters as a double; "1.4" gives 1.4 and "1.8" gives 1.8,
    // while "17" gives 17.0, so later runtimes also count as 1.5 or later. A version string that
    // does not start with a number throws here and stops class loading.
    sIsJRE15OrLater = Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= 1.5;
    // The method is looked up lazily on the first bigDecimalToString call, not at class load.
    sToPlainStringMethod = null;
  }

  //
  //
  //

  /**
   * Default constructor
   */
  public tagMathNumeric()
  {
  }

  /**
   * Main constructor
   * 
   * @param mathNumber the Object holding the mathnumeric value. May be a BigDecimal, Double, Float, Long,
   *          String or tagMathNumeric object
   * @param flags Constructor flags to set the behavior for the constructor.
   * 
   * @exception NumberFormatException if the mathNumber cannot be converted into a numeric number
   */
  public tagMathNumeric(Object mathNumber, int flags)
      throws NumberFormatException
  {
    if (mathNumber instanceof BigDecimal)
    {
      // The BigDecimal is stored as passed, so its scale is kept; currency code stays null and
      // currency decimals stay zero for every branch except the tagMathNumeric one.
      this.value = (BigDecimal) mathNumber;
    }
    else if (mathNumber instanceof Double)
    {
      // Double.toString output is used so that 0.1 becomes exactly 0.1 rather than the full binary
      // expansion a double constructor would give. NaN is rejected here; infinities fail inside
      // the BigDecimal constructor.
      String doubleStr = mathNumber.toString();
      if ("NaN".equals(doubleStr))
      {
        StringBuffer errorInfo = new StringBuffer("Invalid parameter passed to function - ");
        errorInfo.append(doubleStr);
        throw new NumberFormatException(errorInfo.toString());
      }
      this.value = new BigDecimal(doubleStr);
    }
    else if (mathNumber instanceof Float)
      this.value = new BigDecimal(mathNumber.toString());
    else if (mathNumber instanceof Long)
      this.value = new BigDecimal(mathNumber.toString());
    else if (mathNumber instanceof tagMathNumeric)
    {
      tagMathNumeric num = (tagMathNumeric) mathNumber;
      this.value = num.asBigDecimal();

      // Only a tagMathNumeric source uses the CURRENCY_KEEP flag; without it the copy gets an
      // empty currency code instead of null.
      if ((flags & CURRENCY_KEEP) != 0)
      {
        this.currencyDecimals = num.getCurrencyDecimals();
        this.currencyCode = num.getCurrencyCode();
      }
      else
      {
        this.currencyDecimals = 0;
        this.currencyCode = new String("");
      }
    }
    else if (mathNumber != null)
      // treat any other input as a String
      this.value = parseNumericString(mathNumber.toString(), flags);
    else
    {
      StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
      // This branch is only reached for null, so the message always ends in "null".
      errorInfo.append(mathNumber);
      throw new NumberFormatException(errorInfo.toString());
    }
  }

  /**
   * get the BigDecimal value
   * 
   * @return a BigDecimal representation of the value
   */
  public BigDecimal asBigDecimal()
  {
    return value;
  }

  /**
   * Sets the BigDecimal value
   * 
   * @param bigDecimalValue A BigDecimal value
   */
  public void setBigDecimalValue(BigDecimal bigDecimalValue)
  {
    value = bigDecimalValue;
  }

  /**
   * Gets the int value
   * 
   * @return an int from the value
   */
  public int getIntValue()
  {
    return value.intValue();
  }

  /**
   * get the string representation of the value
   * 
   * @return a String
   */
  public String toString()
  {
    return bigDecimalToString(value);
  }

  /**
   * Helper method for doing a BigDecimal's toPlainString() method in a way compatible with both 1.4 and 1.5.
   * JRE 1.5 introduces a toPlainString() method for doing a preferred method of retrieving a BigDecimal value as a String, if
   * BigDecimal is expressed in exponential notation. If this method is not available, we fall back on the toString() method.
   * 
   * @param bigDecimal the value to convert
   * @return A String containing the big decimal's value
   */
  public static String bigDecimalToString(BigDecimal bigDecimal)
  {
    String retValue = null;

    // Copied once so the whole call uses one consistent value of the public, writable flag.
    boolean bVersion15 = sIsJRE15OrLater;

    if (bigDecimal != null)
    {
      if (bVersion15)
      {
        // if we're using JRE 1.5, try to access BigDecimal toPlainString() method
        if (sToPlainStringMethod == null)
          getToPlainStringMethod();

        if (sToPlainStringMethod != null)
        {
          try
          {
            // do toPlainString() method via reflection
            retValue = sToPlainStringMethod.invoke(bigDecimal, null).toString();
          }
          catch (Exception e)
          {
            // Any reflective failure falls back to toString(), which may use exponent notation
            // such as 1E+3.
            retValue = bigDecimal.toString();
          }
        }
        else
          retValue = bigDecimal.toString();
      }
      else
        retValue = bigDecimal.toString();
    }
    return retValue;
  }

  /**
   * Helper method to initialize internal variable referencing JRE 1.5 BigDecimal.toPlainString() method.
   */
  public static void getToPlainStringMethod()
  {
    try
    {
      //if we are using JRE 1.5 or later, gather the toPlainString() method via reflection.
      //like this so that we can do this class reference in such a way that we don't compile against it
      //at build time, maintaining compatiblity with 1.4.
      Class bigDecimalClass = Class.forName("java.math.BigDecimal");
      // Stays null when lookup fails, so each later call retries the lookup and prints the error
      // again.
      sToPlainStringMethod = bigDecimalClass.getMethod("toPlainString");
    }
    catch (Throwable t)
    {
      sToPlainStringMethod = null;
      System.err.println(t);
    }
  }

  /**
   * Returns the String representation of the value, without the leading zero before the decimal point if the number has
   * absolute value less than 1. This method is used for display and validation, as differentiated from the toString() method.
   * 
   * @return a representation of the BigDecimal, without the zero preceding the decimal point if abs(value) is less than 1
   */
  public String toDefaultFormatString()
  {
    String retStr = toString();
    // The decimal point index tells where the leading zero can be: "0.5" becomes ".5" and "-0.5"
    // becomes "-.5"; values with two or more integer digits are unchanged.
    int i = retStr.indexOf(PERIOD);

    if (i != -1)
      switch (i)
      {
        case 0:
          break;

        case 1:
          if (retStr.charAt(0) == '0')
            retStr = retStr.substring(1);
          break;

        case 2:

          if ((retStr.charAt(0) == '-') && retStr.charAt(1) == '0')
            retStr = "-" + retStr.substring(2);
          break;
      }

    return retStr;
  }

  /**
   * Returns the String representation of the value, ignoring the decimal point, excluding negative sign, and parenthesis, and
   * without commas separating thousands.
   * 
   * @return a raw string representation of the BigDecimal containing only its digits
   */
  public String toRawString()
  {
    String str = toString();
    // 32 is only the starting capacity; the buffer grows for longer values. Signs, the point and
    // any exponent letters are dropped, and exponent digits are kept.
    StringBuffer buffer = new StringBuffer(MAX_LEN_MATHNUMERIC);

    for (short j = 0; j < str.length(); j++)
    {
      char c = str.charAt(j);
      if (c >= '0' && c <= '9')
      {
        buffer.append(c);
      }
    }
    return new String(buffer);
  }

  /**
   * Gets the number of decimal places this value may use when displayed. Note that
   * {@link #getDecimalPosition()} returns a different value, the number of places to the right of the decimal point.
   * 
   * @return an int representing the number of places this value may use when displayed
   */
  public int getCurrencyDecimals()
  {
    return currencyDecimals;
  }

  /**
   * Sets the number of decimal places this value may use when displayed.
   * @see #getCurrencyDecimals()
   * 
   * @param iDecimals an int representing the number of places this value may use when displayed
   */
  public void setCurrencyDecimals(int iDecimals)
  {
    this.currencyDecimals = iDecimals;
  }

  /**
   * get the currency code, if any, associated with this value
   * @return a string representing the currency code associated with the value
   */
  public String getCurrencyCode()
  {
    return currencyCode;
  }

  /**
   * set the currency code associated with this value.
   * 
   * @param str a String representing the currency code
   */
  public void setCurrencyCode(String str)
  {
    this.currencyCode = str;
  }

  /**
   * get the decimal position of the value. Note that {@link #getCurrencyDecimals()} returns a different value, the number of
   * places this value may use when displayed.
   * 
   * @return an int representing the decimal position of the value - i.e., the number of places to the right of the decimal point
   */
  public int getDecimalPosition()
  {
    return value.scale();
  }

  /**
   * @return <tt>true</tt> if this value is negative, <tt>else false</tt>
   */
  public boolean isNegative()
  {
    return value.signum() < 0;
  }

  /**
   * @return <tt>true</tt> if this value is zero, <tt>else false</tt>
   */
  public boolean isZero()
  {
    // compareTo ignores scale, so 0.00 counts as zero, which equals() on BigDecimal would not do.
    return value.compareTo(BIG_DEC_ZERO) == 0;
  }

  /**
   * Compares this value with the passed tagMathNumeric. A null object is treated as zero.
   * @param object - the Object to compare. This method assumes this object is a tagMathNumeric.
   * 
   * @return -1, 0 or 1 as this value is less than, equal to or greater than the passed value (or zero if null is passed)
   */
  public int compareTo(Object object)
  {
    // A non-tagMathNumeric argument raises ClassCastException before the null check is reached.
    tagMathNumeric tempValue = (tagMathNumeric) object;
    if (tempValue == null)
    {
      return value.compareTo(BIG_DEC_ZERO);
    }
    return value.compareTo(tempValue.asBigDecimal());
  }

  /**
   * Moves the decimal point of this value n places to the left, i.e. divides it by the specified power of ten.
   * @param n The number of places to move
   */
  public void movePointLeft(int n)
  {
    value = value.movePointLeft(n);
  }

  /**
   * Moves the decimal point of this value n places to the right, i.e. multiplies it by the specified power of ten.
   * @param n The number of places to move
   */
  public void movePointRight(int n)
  {
    value = value.movePointRight(n);
  }

  /**
   * Checks to see that number result from a mathematical operation falls within overflow limits.
   * 
   * @param mathNumber The value to be checked
   * @return a BigDecimal value that has been trimmed to MAX_LEN_MATHNUMERIC decimal places (if it had more)
   * @throws MathOverflowException
   */
  public BigDecimal checkOverflow(BigDecimal mathNumber)
      throws MathOverflowException
  {
    // The integer part alone is measured, truncated toward zero, so 123.999 counts as three
    // digits; 32 integer digits pass and 33 throw.
    tagMathNumeric tempValue = new tagMathNumeric(mathNumber.setScale(0, BigDecimal.ROUND_DOWN),
        CURRENCY_KEEP);

    // Size of a number is determined to be the length of the String created from the result of
    // abs and toString
    int sizeOfNumber = tempValue.value.abs().toString()
        .length();

    if (sizeOfNumber > MAX_LEN_MATHNUMERIC)
    {
      throw new MathOverflowException(new StringBuffer("overflow in tagMathNumeric: ").append(tempValue
          .toString()).toString());
    }

    // Excess fraction digits are truncated, not rounded, to 32 places rather than causing an
    // error.
    if (mathNumber.scale() > MAX_LEN_MATHNUMERIC)
    {
      mathNumber = mathNumber.setScale(MAX_LEN_MATHNUMERIC, BigDecimal.ROUND_DOWN);
    }

    return mathNumber;
  }

  /**
   * Adds the passed MathNumber object to this one.
   * 
   * @param value2 the operand
   * @return the resultant tagMathNumeric
   * @throws MathException if addition cannot be performed on the current value
   * @throws MathOverflowException if the current value overflows.
   */
  public tagMathNumeric add(tagMathNumeric value2)
      throws MathException, MathOverflowException
  {
    tagMathNumeric addvalue = null;
    BigDecimal mathNumber = value2.asBigDecimal();
    try
    {
      // The result gets no currency from this constructor; determineCurrencyInfoForMathOperation
      // fills it after the overflow check.
      addvalue = new tagMathNumeric(value.add(mathNumber), CURRENCY_KEEP | DEFAULT_SEPARATOR);
    }
    catch (Exception exp)
    {
      String errMessage = "Addition cannot be performed on the following operands: Operand 1 = " + value
          + " , Operand 2 = " + mathNumber;
      throw new MathException(errMessage);
    }

    addvalue.value = checkOverflow(addvalue.value);
    determineCurrencyInfoForMathOperation(this, value2, addvalue);

    return addvalue;
  }

  /**
   * Subtracts passed MathNumber object from the current one.
   * 
   * @param value2 the operand
   * @return the resultant tagMathNumeric
   * @throws MathException if subtraction cannot be performed on the current value.
   * @throws MathOverflowException if the current value overflows.
   */
  public tagMathNumeric subtract(tagMathNumeric value2)
      throws MathException, MathOverflowException
  {
    tagMathNumeric subvalue = null;
    BigDecimal mathNumber = value2.asBigDecimal();
    try
    {
      subvalue = new tagMathNumeric(value.subtract(mathNumber), CURRENCY_KEEP | DEFAULT_SEPARATOR);
    }
    catch (Exception exp)
    {
      String errMessage = "Subtraction cannot be performed on the following operands: Operand 1 = " + value
          + " , Operand 2 = " + mathNumber;
      throw new MathException(errMessage);
    }

    subvalue.value = checkOverflow(subvalue.value);
    determineCurrencyInfoForMathOperation(this, value2, subvalue);

    return subvalue;
  }

  /**
   * Multiplies the current value with the passed MathNumber object.
   * 
   * @param value2 the operand
   * @return The resultant tagMathNumeric object.
   * @throws MathException if multiplication cannot be performed on the current value.
   * @throws MathOverflowException if the current value overflows.
   */
  public tagMathNumeric multiply(tagMathNumeric value2)
      throws MathException, MathOverflowException
  {
    tagMathNumeric mulvalue = null;
    BigDecimal mathNumber = value2.asBigDecimal();
    try
    {
      mulvalue = new tagMathNumeric(value.multiply(mathNumber), CURRENCY_KEEP | DEFAULT_SEPARATOR);
    }
    catch (Exception exp)
    {
      String errMessage = "Multiplication cannot be performed on the following operands: Operand 1 = " + value
          + " , Operand 2 = " + mathNumber;
      throw new MathException(errMessage);
    }

    mulvalue.value = checkOverflow(mulvalue.value);
    determineCurrencyInfoForMathOperation(this, value2, mulvalue);

    return mulvalue;
  }

  /**
   * Divides the current value with the value passed via the MathNumber object.
   * 
   * @param value2 the operand
   * @return The resultant tagMathNumeric object.
   * @throws MathException if division cannot be performed on the current value.
   * @throws MathOverflowException if the current value overflows.
   */
  public tagMathNumeric divide(tagMathNumeric value2)
      throws MathException, MathOverflowException
  {
    tagMathNumeric divvalue = null;
    BigDecimal mathNumber = value2.asBigDecimal();
    try
    {
      // Division always produces 32 decimals with half-up rounding, so 1/3 gives 0.333... with 32
      // threes; a zero divisor throws ArithmeticException, reported as MathException.
      divvalue = new tagMathNumeric(value.divide(mathNumber, MAX_LEN_MATHNUMERIC, BigDecimal.ROUND_HALF_UP),
          CURRENCY_KEEP | DEFAULT_SEPARATOR);
    }
    catch (Exception exp)
    {
      String errMessage = "Division cannot be performed on the following operands: Operand 1 = " + value
          + " , Operand 2 = " + mathNumber;
      throw new MathException(errMessage);
    }

    divvalue.value = checkOverflow(divvalue.value);
    determineCurrencyInfoForMathOperation(this, value2, divvalue);

    return divvalue;
  }

  /**
   * Returns the results of the current value exponentiated by the passed MathNumber object.
   * 
   * @param value2 the operand
   * @return The resultant tagMathNumeric object.
   * @throws MathException If an exception occurs during result calculation.
   * @throws MathOverflowException If an overflow occurs whilst performing the operation.
   */
  public tagMathNumeric Pow(tagMathNumeric value2)
      throws MathException, MathOverflowException
  {
    tagMathNumeric powvalue = null;

    BigDecimal localValue = this.asBigDecimal();
    // The power is computed in double precision, so operands beyond double range or precision lose
    // exactness.
    double baseValue = localValue.doubleValue();
    tagMathNumeric exponentForm = value2;

    BigDecimal mathNumber = value2.asBigDecimal();
    double powerValue = mathNumber.doubleValue();

    BigDecimal powResult = null;
    try
    {
      // Math.pow returns NaN or an infinity for results such as a negative base with a fractional
      // exponent; new BigDecimal then throws NumberFormatException, which becomes MathException.
      powResult = new BigDecimal(Math.pow(baseValue, powerValue));
    }
    catch (Exception exp)
    {
      String errMessage = "Pow cannot be performed on the following operands: Operand 1 = " + value
          + " , Operand 2 = " + exponentForm;
      throw new MathException(errMessage);
    }

    // Built from the raw double, so the value carries the full binary expansion; checkOverflow
    // then truncates it to 32 decimals.
    powvalue = new tagMathNumeric(powResult, CURRENCY_KEEP | DEFAULT_SEPARATOR);

    powvalue.value = checkOverflow(powvalue.value);
    determineCurrencyInfoForMathOperation(this, value2, powvalue);

    return powvalue;
  }

  /**
   * Determines the appropriate currency decimals and currency code for the result of a mathematical operation, based on the
   * currency information in the two operands.
   * This is to support actual retained currency information, so that the format can be determined from the value itself.
   * 
   * @param operand1 the first operand in the math expression (required)
   * @param operand2 the second operand in the math expression (required)
   * @param result the tagMathNumeric result object where currency information should be applied
   */
  public static void setCurrencyInfoForAddition(tagMathNumeric operand1, tagMathNumeric operand2,
                                                tagMathNumeric result)
  {
    determineCurrencyInfoForMathOperation(operand1, operand2, result);
  }

  /**
   * Determines the appropriate currency decimals and currency code for the result of a mathematical operation, based on the
   * currency information in the two operands.
   * This is to support actual retained currency information, so that the format can be determined from the value itself.
   * 
   * @param operand1 the first operand in the math expression (required)
   * @param operand2 the second operand in the math expression (required)
   * @param result the tagMathNumeric result object where currency information should be applied
   */
  public static void determineCurrencyInfoForMathOperation(tagMathNumeric operand1, tagMathNumeric operand2,
                                                           tagMathNumeric result)
  {
    if (operand1 == null || operand2 == null)
    {
      // there is no valid operation without two operands
      result.setCurrencyCode(null);
      result.setCurrencyDecimals(0);
      return;
    }
    String currencyCode1 = operand1.getCurrencyCode();
    String currencyCode2 = operand2.getCurrencyCode();
    // A result that already has a currency code keeps it; the operands are consulted only when the
    // result has none.
    if (result.currencyCode != null && result.currencyCode.length() != 0)
      return;
    if (currencyCode1 != null && currencyCode1.length() != 0 && currencyCode2 != null && currencyCode2.length() != 0)
    {
      // both aren't null, need to check for similarities
      if (currencyCode1.equals(currencyCode2))
      {
        // currency matches, retain it
        result.setCurrencyCode(currencyCode1);
        // On matching codes the decimals come from operand 1, even when operand 2 has different
        // decimals.
        result.setCurrencyDecimals(operand1.getCurrencyDecimals());
      }
      else
      {
        // currency doesn't match, drop it rather than have a wrong result
        result.setCurrencyCode(null);
        result.setCurrencyDecimals(0);
      }
    }
    else if (currencyCode1 != null && currencyCode1.length() != 0)
    {
      // keep operand 1's info
      result.setCurrencyCode(currencyCode1);
      result.setCurrencyDecimals(operand1.getCurrencyDecimals());
    }
    else if (currencyCode2 != null && currencyCode2.length() != 0)
    {
      // keep operand 2's info
      result.setCurrencyCode(currencyCode2);
      result.setCurrencyDecimals(operand2.getCurrencyDecimals());
    }
    else
    {
      // both are empty, drop it
      result.setCurrencyCode(null);
      result.setCurrencyDecimals(0);
    }
  }

  /**
   * Converts a scientific-notation String into one without an exponent.
   *
   * @param doubleString The String returned by invoking toString() on a Double object in a scientific notation.
   * @return The corresponding String without the exponent notation.
   */
  public String parseDoubleString(String doubleString)
  {
    StringBuffer plainDouble = new StringBuffer(doubleString);

    if (doubleString != null && doubleString.indexOf('E') != -1)
    {
      // Only an upper-case E is recognized; lower-case exponents pass through unchanged.
      int expIndex = doubleString.indexOf('E');
      plainDouble = new StringBuffer(doubleString.substring(0, expIndex));

      Integer exponent = new Integer(doubleString.substring(expIndex + 1));

      StringBuffer rightPart = null;
      StringBuffer leftPart = null;

      int periodIndex = plainDouble.toString().indexOf(".");
      if (periodIndex != -1)
      {
        leftPart = new StringBuffer(plainDouble.substring(0, periodIndex));
        rightPart = new StringBuffer(plainDouble.substring(periodIndex + 1));
      }
      else
      {
        leftPart = new StringBuffer(plainDouble.toString());
        rightPart = new StringBuffer();
      }

      // A positive exponent moves digits right: "1.25E3" becomes "1250.0". A negative exponent
      // moves them left, so "1.5E-3" becomes "0.0015".
      for (int i = 0; i < exponent.intValue(); i++)
      {
        if (rightPart.length() != 0)
        {
          leftPart = leftPart.append(rightPart.substring(0, 1));
          rightPart = new StringBuffer(rightPart.substring(1));
        }
        else
        {
          leftPart = leftPart.append("0");
        }
      }
      for (int i = 0; i > exponent.intValue(); i--)
      {
        int last = leftPart.length() - 1;
        if (last >= 0 && leftPart.charAt(last) != '-')
        {
          rightPart.insert(0, leftPart.charAt(last));
          leftPart.setLength(last);
        }
        else
        {
          rightPart.insert(0, '0');
        }
      }
      if (leftPart.length() == 0 || "-".equals(leftPart.toString()))
      {
        leftPart.append('0');
      }

      if (rightPart.length() != 0)
      {
        plainDouble = leftPart.append(".").append(rightPart);
      }
      else if (leftPart.toString().indexOf(".") == -1)
      {
        plainDouble = leftPart.append(".0");
      }
    }
    return (plainDouble.toString());
  }

  /**
   * Parses a formatted numeric string (with optional sign, parentheses, CR marker and group separators) into a BigDecimal.
   *
   * @param mathNumeric the number in string format
   * @param constructorFlags the flags for the constructor (for example, COMMA_SEPARATOR)
   * @return BigDecimal value of the numeric from a string
   * @throws NumberFormatException if the string is not a valid number
   */
  private BigDecimal parseNumericString(String mathNumeric, int constructorFlags)
      throws NumberFormatException
  {
    int decimalChar;
    int groupChar;

    // COMMA_SEPARATOR swaps the roles, so "1.234,5" parses as 1234.5 under that flag.
    if ((constructorFlags & COMMA_SEPARATOR) != 0)
    {
      decimalChar = COMMA;
      groupChar = PERIOD;
    }
    else
    {
      decimalChar = PERIOD;
      groupChar = COMMA;
    }
    String mathNumber = mathNumeric;

    if (mathNumber == null || mathNumber.length() == 0)
    {
      StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
      errorInfo.append(mathNumber);
      throw new NumberFormatException(errorInfo.toString());
    }

    // An input of only spaces parses as zero, while an empty string throws.
    if (mathNumber.trim()
        .length() == 0)
    {
      // the string isn't null but only contains whitespaces, so we will treat
      // the string as "0"
      mathNumber = ZERO_STRING;
    }

    //
    // initialize variables to use in parsing the mathnumeric string.
    //
    short decimalPos = -1;
    short signPos = -1;
    short crPos = -1;
    short rPos = -1;
    short openParenPos = -1;
    short closeParenPos = -1;
    short firstDigitPos = -1;
    short lastDigitPos = -1;
    short trailingSpacePos = -1;

    //
    // digitSeenPos indicates whether a valid digit has been seen.
    //
    int digitSeenPos = 0;
    int negativePos = 0;
    byte numberOfDigits = 0;

    StringBuffer cleansed = new StringBuffer("");
    char thisChar;

    //
    // Step through the string, character by character, executing the logic
    // detailed below
    //
    for (short iChar = 0; iChar < mathNumber.length(); iChar++)
    {
      // gets the character at the specified position.
      thisChar = mathNumber.charAt(iChar);

      if ((thisChar >= '0') && (thisChar <= '9'))
      {
        // Counting starts at the first non-zero digit or the decimal point, so leading zeros do
        // not use up the 32-digit limit.
        if (digitSeenPos != 0)
        {
          //
          // Once a valid digit has been seen, we keep track of the number
          // of digits. The digitSeenPos will allow us to skip
          // leading zeros.
          //
          numberOfDigits++;
          if (numberOfDigits > MAX_LEN_MATHNUMERIC)
          {
            // More than 32 significant integer digits is an error; after a decimal point the extra
            // fraction digits are dropped silently.
            if (decimalPos < 0)
            {
              StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
              errorInfo.append(mathNumber);
              throw new NumberFormatException(errorInfo.toString());
            }
            break;
          }
        }

        // Once a space follows a digit, any later digit is an error, so "1 2" is rejected.
        if (trailingSpacePos > 0)
        {
          //
          // ERROR: digit not allowed after space
          //
          StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
          errorInfo.append(mathNumber);
          throw new NumberFormatException(errorInfo.toString());
        }

        if (firstDigitPos == -1)
        {
          //
          // Initialize the firstDigit position.
          //
          firstDigitPos = iChar;
        }
        if (thisChar != '0')
        {
          //
          // we have our first non-zero digit
          //
          digitSeenPos = 1;
        }
        cleansed.append(thisChar);

        //
        // remember the position of the last digit
        //
        lastDigitPos = iChar;
      }
      else if (thisChar == ' ')
      {
        if ((firstDigitPos >= 0) && (trailingSpacePos == -1))
        {
          //
          // We have set the first digit, but not a trailing space.
          //
          trailingSpacePos = iChar;
        }
      }
      else if ((thisChar == decimalChar) && (decimalPos == -1))
      {
        //
        // We have not seen a decimal POINT char
        //
        digitSeenPos = 1;
        cleansed.append(thisChar);
        decimalPos = iChar;
      }
      else if ((thisChar == '+') && (signPos == -1) && (negativePos == 0))
      {
        //
        // a single plus sign is accepted
        //
        signPos = iChar;
      }
      else if ((thisChar == '-') && (signPos == -1) && (negativePos == 0))
      {
        //
        // a single minus sign marks the value as negative
        //
        negativePos = 1;
        signPos = iChar;
      }
      else if ((thisChar == '(') && (openParenPos == -1))
      {
        openParenPos = iChar;
      }
      else if ((thisChar == ')') && (closeParenPos == -1) && (openParenPos >= 0) && (signPos == -1)
          && (negativePos == 0))
      {
        closeParenPos = iChar;
        negativePos = 1;
      }
      else if (((thisChar == 'C') || (thisChar == 'c')) && (crPos == -1))
      {
        //
        // We only allow this for one char
        //
        crPos = iChar;
      }
      else if (((thisChar == 'r') || (thisChar == 'R')) && (crPos >= 0) && (iChar == (crPos + 1))
          && (signPos == -1) && (negativePos == 0))
      {
        //
        // We only allow for this after a single Cr followed immediately by
        // an r or R.
        // Only allowed for negative numbers
        //
        rPos = crPos;
        negativePos = 1;
      }
      else if (thisChar != groupChar)
      {
        //
        // ERROR: invalid character encountered
        //
        StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
        errorInfo.append(mathNumber);
        throw new NumberFormatException(errorInfo.toString());
      }

    } // end FOR loop

    //
    // Check for matching Cr's & Parentheses.
    //
    if (((crPos >= 0) && (rPos == -1)) || ((openParenPos >= 0) && (closeParenPos == -1)))
    {
      StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
      errorInfo.append(mathNumber);
      throw new NumberFormatException(errorInfo.toString());
    }

    //
    // Do not allow sign, ( or CR/r to be in between digits.
    //
    if ((signPos > firstDigitPos && signPos < lastDigitPos)
        || (openParenPos > firstDigitPos && openParenPos < lastDigitPos)
        || (closeParenPos > firstDigitPos && closeParenPos < lastDigitPos)
        || (rPos > firstDigitPos && rPos < lastDigitPos))
    {
      StringBuffer errorInfo = new StringBuffer("Invalid string input - ");
      errorInfo.append(mathNumber);
      throw new NumberFormatException(errorInfo.toString());
    }
    if (negativePos != 0)
    {
      // prefix a minus sign for negative values
      cleansed.insert(0, '-');
    }

    //
    // Create and return the BigDecimal value
    //
    return (new BigDecimal(new String(cleansed).replace((char) decimalChar, PERIOD)));
  }

  public Object clone()
  {
    try
    {
      // A shallow copy; currency code and value share the same immutable objects.
      return ((tagMathNumeric) super.clone());
    }
    catch (CloneNotSupportedException cnse)
    {
      return null;
    }
  }

  /**
   * Returns whether this object is equal to the passed object, comparing the numeric values.
   * 
   * @param other the tagMathNumeric reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if ((other == null) || !(other instanceof tagMathNumeric))
    {
      return false;
    }
    else
      return value.compareTo(((tagMathNumeric) other).asBigDecimal()) == 0;
  }

  /**
   * Returns a hashCode integer value, useful for mapping and sets
   * 
   * @return the hash value
   */
  public int hashCode()
  {
    return value == null ? 0 : Double.valueOf(value.doubleValue()).hashCode();
  }

  // Conditional blocks
  /**
   * Applies the list of RoundingRule objects to a copy of this value.
   */
  public tagMathNumeric MathExecuteRoundingRule(ArrayList arr)
      throws MathRoundingException
  {
    return MathExecuteRoundingRule(arr, true);
  }

  /**
   * Applies the list of RoundingRule objects to a copy of this value.
   * 
   * @param boolVal not used
   */
  public tagMathNumeric MathExecuteRoundingRule(ArrayList arr, boolean boolVal)
      throws MathRoundingException
  {
    // Works on a copy built from toString(), so this value is never changed; the copy keeps this
    // value's currency code and decimals.
    tagMathNumeric result = new tagMathNumeric();
    result.value = new BigDecimal(toString());
    result.currencyCode = this.currencyCode;
    result.currencyDecimals = this.currencyDecimals;

    boolean bVal = false;
    boolean orFlag = false;
    boolean andFlag = true;

    char replaceVal;

    try
    {
      if (result == null)
      {
        throw new MathRoundingException(
            "Input Value Invalid (Value to be rounded cannot be null)");
      }
    }
    catch (MathRoundingException mre)
    {
      return result;
    }

    // Integer part as text, used both for the size check and as the upper bound for positive rule
    // positions; a value with more than 32 integer digits or scale above 32 is returned unrounded.
    String tempValue = bigDecimalToString(result.value.setScale(0, BigDecimal.ROUND_DOWN));
    try
    {
      if (tempValue.length() > MAX_LEN_MATHNUMERIC || result.asBigDecimal()
          .scale() > MAX_LEN_MATHNUMERIC)
      {
        throw new MathRoundingException(
            "Input Value Invalid  (The Value to be rounded is larger than 32 places beyond the decimal point)");
      }
    }
    catch (MathRoundingException mre)
    {
      return result;
    }

    // Rules are applied in list order and each one sees the result left by the previous rule; a
    // rule whose positions exceed the current scale or integer length stops processing and returns
    // what has been rounded so far.
    for (int index = 0; index < arr.size(); index++)
    {
      replaceVal = ((RoundingRule) arr.get(index)).replaceVal;

      try
      {
        // Checks if the replacement position is out of bounds
        if ((Math.abs(((RoundingRule) arr.get(index)).relativeReplacePos) > result.asBigDecimal()
            .scale())
            || (((RoundingRule) arr.get(index)).relativeReplacePos > tempValue.length())
            || (Math.abs(((RoundingRule) arr.get(index)).relativePos) > result.asBigDecimal()
                .scale())
            || (((RoundingRule) arr.get(index)).relativePos > tempValue.length()))
        {
          throw new MathRoundingException("Invalid Replacement Position"
              + "(Replacement Position out of bounds)");
        }
      }
      catch (MathRoundingException mre)
      {
        return result;
      }
      int compare;
      BigDecimal resultreverse;
      Character resultvalue;
      BigDecimal resultdigit = null;

      // A relative position of zero compares the whole value; any other position compares one
      // digit. The comparison value is always taken as its absolute value.
      if (((RoundingRule) arr.get(index)).relativePos == 0)
      {
        // Compares the value to be rounded with the compare value
        compare = result.asBigDecimal()
            .compareTo(((RoundingRule) arr.get(index)).compVal.abs());
      }
      else
      {
        // Compares the single digit at the relative position, read from the reversed string
        resultvalue = new Character(new StringBuffer(result.toString()).reverse()
            .charAt(result.getDecimalPosition()
                + ((RoundingRule) arr.get(index)).relativePos));

        resultdigit = new BigDecimal(resultvalue.toString());
        compare = resultdigit.compareTo(((RoundingRule) arr.get(index)).compVal.abs());
      }

      // Comparisons are evaluated only while no OR has already succeeded and the AND chain is
      // still true; once an OR matches, later rules skip their tests until a rule with a blank
      // operator acts.
      if (andFlag && !orFlag)
      {
        // Equal values satisfy =, >= and <=
        if ((compare == 0) && (((RoundingRule) arr.get(index)).compOperator == EQL
                               || ((RoundingRule) arr.get(index)).compOperator == GTE
                               || (((RoundingRule) arr.get(index)).compOperator == LTE)))
        {
          if (((RoundingRule) arr.get(index)).boolOper == OR)
          {
            orFlag = true;
          }
          else if (((RoundingRule) arr.get(index)).boolOper == AND)
          {
            andFlag = true;
          }
          else
          {
            bVal = true;
          }
        }
        else if ((compare == -1)
            && ((((RoundingRule) arr.get(index)).compOperator == LTE) || ((RoundingRule) arr.get(index)).compOperator == LT))
        {
          if (((RoundingRule) arr.get(index)).boolOper == OR)
          {
            orFlag = true;
          }
          else if (((RoundingRule) arr.get(index)).boolOper == AND)
          {
            andFlag = true;
          }
          else
          {
            bVal = true;
          }
        }
        else if ((compare == 1)
            && ((((RoundingRule) arr.get(index)).compOperator == GT) || ((RoundingRule) arr.get(index)).compOperator == GTE))
        {
          if (((RoundingRule) arr.get(index)).boolOper == OR)
          {
            orFlag = true;
          }
          else if (((RoundingRule) arr.get(index)).boolOper == AND)
          {
            andFlag = true;
          }
          else
          {
            bVal = true;
          }
        }
        else
        {
          // A failed test clears andFlag only for an AND link; for OR or blank links it clears
          // bVal, so an earlier success does not carry into a failed blank rule.
          if (((RoundingRule) arr.get(index)).boolOper == AND)
          {
            andFlag = false;
          }
          else
          {
            bVal = false;
          }
        }
      }

      // Only a rule with a blank boolean operator performs the rounding action, so AND and OR
      // rules act purely as conditions for the next blank rule.
      if (((RoundingRule) arr.get(index)).boolOper == BLANK && (bVal == true)
          || ((RoundingRule) arr.get(index)).boolOper == BLANK && (orFlag == true)
          || ((RoundingRule) arr.get(index)).boolOper == BLANK && (andFlag == true && bVal == true))
      {
        // For doing a --> Replacement with the RHS
        if (((RoundingRule) arr.get(index)).replValAdd == REPLACE)
        {
          StringBuffer enumberreverse = new StringBuffer(result.toString()).reverse();
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // Positive replace positions count left of the point in the reversed string, so with
            // 12.345 and position 1 the units digit at index 4 is replaced; negative positions
            // count right of the point.
            enumberreverse.setCharAt(result.getDecimalPosition()
                                         + ((RoundingRule) arr.get(index)).relativeReplacePos,
                                     replaceVal);
          }
          else
          {
            enumberreverse.setCharAt(result.getDecimalPosition()
                                         - (Math.abs(((RoundingRule) arr.get(index)).relativeReplacePos)),
                                     replaceVal);
          }
          resultreverse = new BigDecimal(enumberreverse.reverse().toString());

          // For removing the digits which we want less precision
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // For relative Replacement Pos > 0 we scale it to zero
            result.setBigDecimalValue(resultreverse.setScale(0, BigDecimal.ROUND_DOWN));
          }
          else
          {
            // For relative Replacement Pos <= 0 we scale it to the absolute value
            // of the relative Replacement Position
            result.setBigDecimalValue(resultreverse.setScale(
                Math.abs(((RoundingRule) arr.get(index)).relativeReplacePos), BigDecimal.ROUND_DOWN));
          }
        }
        else if (((RoundingRule) arr.get(index)).replValAdd == ADD)
        {
          double temp;
          BigDecimal scalevalue;
          int iScale;
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // For rel replacepos > 0
            iScale = ((RoundingRule) arr.get(index)).relativeReplacePos - 1;
            // Amount to add is the replacement digit times the place value; position 2 with digit
            // 5 gives 5 * 10^1 = 50, position -2 gives 5 * 0.01.
            temp = (1.0 * Math.pow(10, iScale))
                * (Character.getNumericValue((replaceVal)));
            // Built from a double, so fractional amounts carry binary error into many decimals;
            // the later setScale with ROUND_HALF_DOWN brings the sum back to the intended place.
            scalevalue = new BigDecimal(temp);
          }
          else
          {
            // For rel replacepos <= 0
            iScale = Math.abs(((RoundingRule) arr.get(index)).relativeReplacePos);
            temp = (1.0 / Math.pow(10, iScale))
                * (Character.getNumericValue((replaceVal)));
            scalevalue = new BigDecimal(temp);
          }

          BigDecimal enumberint = result.asBigDecimal()
              .add(scalevalue);

          // For removing the digits which we want less precision
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // For relative Replacement Pos > 0 we scale it to zero
            result.setBigDecimalValue(enumberint.setScale(0, BigDecimal.ROUND_HALF_DOWN));
          }
          else
          {
            // For relative Replacement Pos <= 0
            result.setBigDecimalValue(enumberint.setScale(iScale, BigDecimal.ROUND_HALF_DOWN));
          }
        }
        else
        {
          // For Subtraction
          double temp;
          BigDecimal scalevalue;
          int iScale;
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // For rel replacepos > 0
            iScale = ((RoundingRule) arr.get(index)).relativeReplacePos - 1;
            temp = (1.0 * Math.pow(10, iScale))
                * (Character.getNumericValue((replaceVal)));
            scalevalue = new BigDecimal(temp);
          }
          else
          {
            // For rel replacepos <= 0
            iScale = Math.abs(((RoundingRule) arr.get(index)).relativeReplacePos);
            temp = (1.0 / Math.pow(10, iScale))
                * (Character.getNumericValue((replaceVal)));
            scalevalue = new BigDecimal(temp);
          }

          BigDecimal enumberint = result.asBigDecimal();
          enumberint = enumberint.subtract(scalevalue);

          // For removing the digits which we want less precision
          if (((RoundingRule) arr.get(index)).relativeReplacePos > 0)
          {
            // For relative Replacement Pos > 0 we scale it to zero
            result.setBigDecimalValue(enumberint.setScale(0, BigDecimal.ROUND_HALF_DOWN));
          }
          else
          {
            // For relative Replacement Pos <= 0
            result.setBigDecimalValue(enumberint.setScale(iScale, BigDecimal.ROUND_HALF_DOWN));
          }
        }
      }

      // AND and OR state lasts for one link only: after a non-AND rule the AND chain restarts as
      // true, and after a non-OR rule any pending OR success is cleared.
      if (((RoundingRule) arr.get(index)).boolOper != AND)
      {
        andFlag = true;
      }
      if (((RoundingRule) arr.get(index)).boolOper != OR)
      {
        orFlag = false;
      }
    }

    return result;
  }
}
