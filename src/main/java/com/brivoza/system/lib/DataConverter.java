/*
 * Converts loosely typed values such as strings, boxed numbers, BigDecimal, tagMathNumeric and
 * dates into specific target types. Each converter tests the runtime type in a fixed order, then
 * narrows or wraps the value. Null and empty strings map to a zero constant, a null marker, an
 * empty string or a null date, depending on the target. Unlisted types go to throwError. Double
 * and Float become MathNumeric through their decimal text, via removeDotZero and then
 * removeENotation.
 */
package com.brivoza.system.lib;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.datatypes.UnsignedInt;
import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataConverter
{
	private DataConverter()
	{
	}

	public static final String EMPTY_STRING = new String();
	
	public static final BigDecimal BIG_DEC_ZERO = MathNumericImpl.BIG_DEC_ZERO;
	public static final MathNumericImpl MATH_NUM_ZERO = MathNumericImpl.MATH_NUM_ZERO;

	/**
	 * Shared instances returned by toInteger and toShort for null or empty-string input, so those
	 * cases allocate nothing.
	 */
	public static final Integer INT_ZERO = new Integer(0);
	public static final Short SHORT_ZERO = new Short((short) 0);
	
	/**
	 * Strings are parsed by the Integer constructor without trimming, so text such as " 5" fails
	 * with NumberFormatException rather than reaching throwError. UnsignedInt is accepted only by
	 * this converter.
	 */
	public static Integer toInteger (Object o)
	{
		if (o == null) return INT_ZERO;
		
		if (o instanceof String)
		{
			if (((String) o).length() ==0)
				return INT_ZERO;
			
			return new Integer ((String) o);
		}
		else if (o instanceof Integer)
		{
			return (Integer) o;
		}
		else if (o instanceof Long)
		{
			// Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
			return new Integer (((Long) o).intValue());
		}
		else if (o instanceof Short)
		{
			return new Integer (((Short) o).intValue());
		}
		else if (o instanceof Float)
		{
			// Float and Double truncate toward zero, so 3.9 gives 3; values beyond the int range
			// clamp to its limits and NaN gives 0.
			return new Integer (((Float) o).intValue());
		}
		else if (o instanceof Double)
		{
			return new Integer (((Double) o).intValue());
		}
		else if (o instanceof tagMathNumeric)
		{
			tagMathNumeric num = (tagMathNumeric) o;
			return new Integer (num.getIntValue());
		}
		else if (o instanceof BigDecimal)
		{
			BigDecimal big = (BigDecimal) o;
			return new Integer (big.intValue());
		}
		else if (o instanceof UnsignedInt)
		{
			UnsignedInt iu = (UnsignedInt) o;
			return new Integer (iu.intValue());
		}
		
		throwError ("Integer", o);
		// Never reached because throwError always throws; the compiler still needs a return here.
		return null;
	}
	
	public static Long toLong (Object o)
	{
		if (o == null) return new Long(0);
		
		if (o instanceof String)
		{
			if (((String) o).length() ==0)
				return new Long (0);
			
			return new Long ((String) o);
		}
		else if (o instanceof Long)
		{
			return (Long) o;
		}
		else if (o instanceof Integer)
		{
			return new Long (((Integer) o).longValue());
		}
		else if (o instanceof Short)
		{
			return new Long (((Short) o).longValue());
		}
		else if (o instanceof Float)
		{
			return new Long (((Float) o).longValue());
		}
		else if (o instanceof Double)
		{
			return new Long (((Double) o).longValue());
		}
		else if (o instanceof tagMathNumeric)
		{
			tagMathNumeric num = (tagMathNumeric) o;
			return new Long (num.getIntValue());
		}
		else if (o instanceof BigDecimal)
		{
			BigDecimal big = (BigDecimal) o;
			return new Long (big.longValue());
		}
		
		throwError ("Long", o);
		return null;
	}

	public static Short toShort (Object o)
	{
		if (o == null) return SHORT_ZERO;
		
		if (o instanceof String)
		{
			if (((String) o).length() ==0)
				return SHORT_ZERO;
			
			return new Short ((String) o);
		}
		else if (o instanceof Short)
		{
			return (Short) o;
		}
		else if (o instanceof Long)
		{
			// Keeps the low 16 bits, so 70000L becomes 4464, since 70000 - 65536 = 4464.
			return new Short (((Long) o).shortValue());
		}
		else if (o instanceof Integer)
		{
			return new Short (((Integer) o).shortValue());
		}
		else if (o instanceof Float)
		{
			return new Short (((Float) o).shortValue());
		}
		else if (o instanceof Double)
		{
			return new Short (((Double) o).shortValue());
		}
		else if (o instanceof tagMathNumeric)
		{
			tagMathNumeric num = (tagMathNumeric) o;
			return new Short ((short) num.getIntValue());
		}
		else if (o instanceof BigDecimal)
		{
			BigDecimal big = (BigDecimal) o;
			return new Short (big.shortValue());
		}
		
		throwError ("Short", o);
		return null;
	}
	
	/**
	 * Returns BIG_DEC_ZERO for null or an empty string; any other string must be valid BigDecimal
	 * text with no surrounding spaces.
	 */
	public static BigDecimal toBigDecimal (Object o)
	{
		if (o == null) return BIG_DEC_ZERO;
		
		if (o instanceof String)
		{
			if (((String) o).length() ==0)
				return BIG_DEC_ZERO;
			
			return new BigDecimal ((String) o);
		}
		else if (o instanceof BigDecimal)
		{
			return (BigDecimal) o;
		}
		else if (o instanceof tagMathNumeric)
		{
			tagMathNumeric num = (tagMathNumeric) o;
			return num.asBigDecimal();
		}
		else if (o instanceof Double)
		{
			Double dnum = (Double) o;
			// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625.
			return new BigDecimal (dnum.doubleValue());
		}
		else if (o instanceof Float)
		{
			Float fnum = (Float) o;
			return new BigDecimal (fnum.doubleValue());
		}
		else if (o instanceof Integer)
		{
			Integer inum = (Integer) o;
			return new BigDecimal ((double) inum.intValue());
		}
		else if (o instanceof Short)
		{
			Short inum = (Short) o;
			return new BigDecimal ((double) inum.intValue());
		}
		else if (o instanceof Long)
		{
			Long inum = (Long) o;
			return new BigDecimal ((double) inum.longValue());
		}
		
		throwError ("BigDecimal", o);
		return null;
	}

	/**
	 * Null maps to MATH_NUM_NULL, while a blank string maps to the separate MATH_NUM_ZERO
	 * constant. Unlike the other converters, string input is trimmed first.
	 */
	public static MathNumeric toMathNumeric (Object o)
	{
		if (o == null) return MathNumericImpl.MATH_NUM_NULL;
		
		if (o instanceof String)
		{
			String numStr = ((String) o).trim();
			
			if (numStr.length() == 0)
				return MATH_NUM_ZERO;
			
			return new MathNumericImpl(new BigDecimal (numStr));
		}
		else if (o instanceof MathNumeric)
		{
			return (MathNumeric) o;
		}
		else if (o instanceof BigDecimal)
		{
			return new MathNumericImpl((BigDecimal) o);
		}
		else if (o instanceof Double)
		{
			// Goes through Double.toString rather than new BigDecimal(double), so 0.1 yields 0.1
			// and 2.0 yields 2 after removeDotZero. Text such as 1.0E10 keeps its exponent for
			// removeENotation.
			String dblStr = o.toString();
			dblStr = removeDotZero(dblStr);
			return removeENotation(dblStr);
		}
		else if (o instanceof Float)
		{
			String dblStr = o.toString();
			dblStr = removeDotZero(dblStr);
			return removeENotation(dblStr);
		}
		else if (o instanceof Integer)
		{
			Integer inum = (Integer) o;
			return new MathNumericImpl(new BigDecimal ((double) inum.intValue()));
		}
		else if (o instanceof Short)
		{
			Short inum = (Short) o;
			return new MathNumericImpl(new BigDecimal ((double) inum.intValue()));
		}
		else if (o instanceof Long)
		{
			Long inum = (Long) o;
			return new MathNumericImpl(new BigDecimal ((double) inum.longValue()));
		}
		else if (o instanceof tagMathNumeric)
		{
			tagMathNumeric num = (tagMathNumeric) o;
			// Copies the currency code and decimals along with the amount; the plain numeric
			// branches leave them unset.
			MathNumericImpl mathNumeric = new MathNumericImpl(num.asBigDecimal());
			mathNumeric.setCurrencyCode(num.getCurrencyCode());
			mathNumeric.setCurrencyDecimals(num.getCurrencyDecimals());
			return mathNumeric;
		}

		throwError ("MathNumeric", o);
		return null;
	}	
	
	/**
	 * Strips exactly one trailing ".0", and only when the text is longer than two characters:
	 * "5.0" becomes "5" and "10.0" becomes "10", while "1.50" and ".0" come back unchanged.
	 */
	public static String removeDotZero (String dblStr)
	{
		int dblStrLen = dblStr.length();
		
		String str = null;
		
		if (   dblStrLen > 2
			&& dblStr.charAt(dblStrLen - 2) == '.'
			&& dblStr.charAt(dblStrLen - 1) == '0')
		{
			str = dblStr.substring(0, dblStrLen - 2);
		}
		else
		{
			str = dblStr;
		}
		
		return str;
	}

	/**
	 * Splits at the first uppercase E, parses the mantissa and shifts its decimal point by the
	 * exponent, so "1.0E10" gives 10000000000 and "1.5E-5" gives 0.000015. Text without E is
	 * parsed directly.
	 */
	public static MathNumericImpl removeENotation (String dblStr)
	{
		BigDecimal bigDecimal = null;
		
		int indexE = dblStr.indexOf("E");
		
		String powerStr = null;
		String newDblStr = null;
		
		if (indexE != -1)
		{
			powerStr = dblStr.substring(indexE + 1);
			newDblStr = dblStr.substring(0, indexE);
		}
		else
		{
			newDblStr = dblStr;	
		}
		
		bigDecimal = new BigDecimal (newDblStr);
		
		if (indexE != -1)
		{
			bigDecimal = bigDecimal.movePointRight(Integer.valueOf(powerStr).intValue());
		}
		
		return new MathNumericImpl(bigDecimal);
	}
	
	public static String toString (Object o)
	{
		if (o == null)
			return EMPTY_STRING;
		
		return o.toString();
	}
	
	//toDate with (dateStr, dateSeparator, dateOrder) parameters
		public static SqlDate toDate(Object o, String dateSeparator, String dateOrder)
				throws ParseException {

			SqlDate sqlDate = null;

			// Null and the literal text "null" both give a null date rather than an error; later,
			// an empty string or "0" does the same.
			if (o == null || o.equals("null")) {
				sqlDate = null;
			} else if (o instanceof SqlDate) {
				sqlDate = (SqlDate) o;
			} else if (o instanceof Date) {
				sqlDate = new SqlDate((Date) o);
			} else {
				String dateStr = o.toString();
				if (dateStr.length() == 0 || dateStr.equals("0")) {
					sqlDate = null;
				} else {

					StringBuffer buffer = new StringBuffer(12);
					Date date = null;
					DateFormat formatter;

					//Spec: If the Date Separator is not included, the date string itself 
					//should determine the date separator.
					if ((dateSeparator == null) || (dateSeparator.length() == 0)) {
						// With no separator given, '/' is looked for before '-'. A string
						// containing neither gets an empty separator, producing a pattern such as
						// MMddyyyy.
						if (dateStr.indexOf('/') != -1) {
							dateSeparator = "/";
						} else if (dateStr.indexOf('-') != -1) {
							dateSeparator = "-";
						} else {
							dateSeparator = "";
						}
					}
					// The E orders behave exactly like their Y counterparts, and a blank order
					// defaults to month-day-year. For example, MDY with '/' builds MM/dd/yyyy, and
					// YMD with '-' builds yyyy-MM-dd.
					if (("MDY".equalsIgnoreCase(dateOrder))
						|| ("MDE".equalsIgnoreCase(dateOrder))
						|| (dateOrder.trim().length() == 0)) {
						buffer.append("MM");
						buffer.append(dateSeparator);
						buffer.append("dd");
						buffer.append(dateSeparator);
						buffer.append("yyyy");
					} else if (("DMY".equalsIgnoreCase(dateOrder))
						|| ("DME".equalsIgnoreCase(dateOrder))) {
						buffer.append("dd");
						buffer.append(dateSeparator);
						buffer.append("MM");
						buffer.append(dateSeparator);
						buffer.append("yyyy");
					} else if (("YMD".equalsIgnoreCase(dateOrder))
						|| ("EMD".equalsIgnoreCase(dateOrder))) {
						buffer.append("yyyy");
						buffer.append(dateSeparator);
						buffer.append("MM");
						buffer.append(dateSeparator);
						buffer.append("dd");
					} else {
						throw new ParseException("Invalid Date String", 0);
					}

					formatter = new SimpleDateFormat(buffer.toString());
					try {
						// DateFormat.parse reads from the start of the text and may ignore
						// trailing characters. Text that does not match is logged at debug level
						// and yields null, so only an unrecognised order escapes as
						// ParseException.
						date = formatter.parse(dateStr);
						sqlDate = new SqlDate(date);
					} catch (ParseException e) {
						sE1Logger.debug(LogUtils.SYS_JAS,
							"RUNTIME Invalid date!! Assuming empty string (NULL). " + "Date value passed in was:<" + dateStr + ">.", null, null, e);
						sqlDate = null;
					}
				}
			}
			return sqlDate;
		}
		
	/**
	 * Logs at severe level, then throws JdeError naming the value and the target type, so it never
	 * returns normally.
	 */
	static void throwError (String className, Object o)
	{
		String errorStr = "Data conversion error: Unable to convert " + o + " into " + className;
		sE1Logger.severe(LogUtils.SYS_JAS, errorStr, null, null, null);
		throw new JdeError(errorStr);
	}
	
	private static final E1Logger sE1Logger = JdeLog.getE1Logger(DataConverter.class.getName());
}
