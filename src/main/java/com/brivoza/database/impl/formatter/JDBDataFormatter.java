/*
 * Converts column values between the application's logical form and the form bound to or read from
 * the database, choosing the path by the data dictionary item's numeric type code. The constructor
 * captures the data source's LOB, decimal shift, Julian date and Unicode flags and the currency
 * environment once; the private helpers read these flags on every call. On the write side,
 * convertFromLogicalToPhysicalFormat and convertDefaultValues wrap each value in an SQLObject
 * tagged with a java.sql.Types code. On the read side, convertFromPhysicalToLogicalFormat unwraps
 * LOBs, decodes Julian dates and undoes decimal shifting. Unknown type codes raise a not-supported
 * error on write but pass through unchanged on read.
 */
package com.brivoza.database.impl.formatter;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.MathException;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.datatypes.tagMathNumeric;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.base.util.StringUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.impl.trigger.JDBTriggerOption;
import com.brivoza.database.impl.trigger.JDBTriggerSetting;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JDBDataFormatter
    implements DataFormatter
{
  /**
   * Used only for debug messages in the conversion paths that swallow an exception and return 0 or
   * null.
   */
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBDataFormatter.class);

  /** Time Zone id for UTC. */
  private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("GMT-00:00");
  /** Constant representing no currency code. */
  private static final String NO_CURRENCY_CODE = "";

  /**
   * Queried for LOB candidacy in the constructor and for blank-padded string handling when reading
   * fixed strings.
   */
  private JDBFormattingDatabaseSupport mDatabaseSupport;
  /**
   * True only when the data source enables LOBs and the database support is also a LOB candidate;
   * it selects CLOB/BLOB types on write and LOB unwrapping on read.
   */
  private boolean                      mIsLobSupportEnabled;
  private boolean                      mIsCurrencyEnvironment;
  /**
   * When set, numbers whose items have implied decimals are stored scaled up by those decimals,
   * and read values are scaled back down.
   */
  private boolean                      mIsDecimalShift;
  /**
   * When set, dates are stored as integers in CYYDDD form instead of DATE columns.
   */
  private boolean                      mIsJulianDate;
  /**
   * Combined with the database's blank-padding flag to trim over-long blank strings on read.
   */
  private boolean                      mIsUnicode;


  /**
   * The flags are read from the data source once here, so a later change to the data source is not
   * seen by this instance.
   */
  public JDBDataFormatter(DatabaseDataSource aDataSource,
                          JDBFormattingDatabaseSupport aDatabaseSupport,
                          boolean aIsCurrencyEnvironment) {
    mDatabaseSupport = aDatabaseSupport;
    mIsLobSupportEnabled = aDataSource.isLob();
    if(mIsLobSupportEnabled) {
      // The database support is asked about LOBs only when the data source already allows them.
      mIsLobSupportEnabled = mIsLobSupportEnabled && mDatabaseSupport.isCandidateForLob();
    }
    mIsCurrencyEnvironment = aIsCurrencyEnvironment;
    mIsDecimalShift = aDataSource.isDecimalShift();
    mIsJulianDate = aDataSource.isJulianDate();
    mIsUnicode = aDataSource.isUnicode();
  }

  /**
   * Builds the SQLObject for an item's default value string, parsing it per type and then reusing
   * the same helpers as the write path; any parse error is rewrapped with the item alias and type.
   */
  public Object convertDefaultValues(TableInfo aTableInfo,
                                     DDInfo aDataDictionaryItem) throws JDBException {
    if (aDataDictionaryItem == null) {
      throw new JDBException(JDBErrorCode.EVEREST_TYPE_NOT_SUPPORTED);
    }
    String defaultValue = aDataDictionaryItem.getDfltValue();
    int type = aDataDictionaryItem.getType();
    try {
      switch(type) {
        case 1:
        case 2:
        case 21:
        case 22:
          // Defaults are cut to the item length but never padded; with length 3, "ABCD" becomes
          // "ABC".
          if (defaultValue != null && defaultValue.length() > aDataDictionaryItem.getLength()) {
            defaultValue = defaultValue.substring(0, aDataDictionaryItem.getLength());
          }
          return convertStringToSQLObject(defaultValue, aTableInfo, false, aDataDictionaryItem.getLength());

        case 3:
        case 4:
          if (defaultValue == null || defaultValue.length() <= 0) {
            defaultValue = "0";
          }
          // A value outside the short range, such as "70000", throws NumberFormatException, which
          // the catch below rewraps.
          return convertToSmallIntSQLObject(new Short(defaultValue));

        case 5:
        case 6:
        case 7:
        case 13:
        case 14:
        case 15:
          if (defaultValue == null || defaultValue.length() <= 0) {
            defaultValue = "0";
          }
          // An empty default becomes zero; non-numeric text fails in the Long constructor and is
          // rewrapped.
          return convertToBigIntSQLObject(new Long(defaultValue));

        case 9:
          if (defaultValue == null || defaultValue.length() <= 0) {
            defaultValue = "0";
          }
          BigDecimal convertedBD = new BigDecimal(defaultValue);
          // Example: decimals 0, display decimals 2, no shift, default "1234" gives 12.34.
          if (aDataDictionaryItem.getDecimals() == 0 &&
              aDataDictionaryItem.getDispDecimals() != 0 &&
              !mIsDecimalShift) {
            // Without decimal shift the implied decimals are applied to the default value.
            convertedBD = convertedBD.movePointLeft(aDataDictionaryItem.getDispDecimals());
          }

          return new SQLObject(convertedBD, Types.NUMERIC);

        case 11:
          SqlDate dateToFormat = null;
          // The date text is read at fixed offsets, month at 0-1, day at 3-4 and year from 6 on,
          // so "12/31/2020" gives 2020-12-31; shorter text yields a null date, stored as null or 0
          // by convertDateToDBFormat.
          if (defaultValue != null && defaultValue.length() >= 8) {
            int month  = new Integer(defaultValue.substring(0, 2));
            int day    = new Integer(defaultValue.substring(3, 5));
            int year   = new Integer(defaultValue.substring(6));
            dateToFormat = new SqlDate(year, month, day);
          }
          return convertDateToDBFormat(dateToFormat, aTableInfo);

        case 17:
        case 20:
        case 54:
          return convertVarcharToSQLObject(defaultValue, aDataDictionaryItem);

        case 18:
        case 19:
          byte[] valueInBytes = null;
          if (defaultValue != null) {
            // String.getBytes uses the platform default charset.
            valueInBytes = defaultValue.getBytes();
          }
          return convertBinaryToSQLObject(valueInBytes);

        case 55:
          if (defaultValue != null && defaultValue.length() > 0) {
            // A non-empty default is taken as milliseconds since the epoch.
            return convertLongToTimeStampSQLObject(new Long(defaultValue));
          }
          else {
            return convertJDECalendarToTimeStampSQLObject(null);
          }

        default:
          break;
      }
    }
    catch (Exception e) {
      Integer type_value = new Integer(aDataDictionaryItem.getType());
      throw new JDBException(JDBErrorCode.INCORRECT_CONVERSION_TO_DBFORMAT, e, aDataDictionaryItem.getAlias(), type_value);
    }
    // Reached for any type code not listed in the switch.
    throw new JDBException(JDBErrorCode.EVEREST_TYPE_NOT_SUPPORTED);
  }

  @Override
  public Object convertFromLogicalToPhysicalFormat(
    Object aLogicalValue,
    Object aTableInfo,
    Object aDataDictionaryItem)
    throws JDBException
  {
    // Strings are not padded on this path.
    return convertFromLogicalToPhysicalFormat(
      aLogicalValue,
      aTableInfo,
      aDataDictionaryItem,
      false);
  }

  /**
   * aPadding pads fixed strings to the item length; the casts happen before the try, so a wrong
   * argument type is not rewrapped as a conversion error.
   */
  public Object convertFromLogicalToPhysicalFormat(
    Object aOneWorldObject,
    Object aTableInfo,
    Object aDataDictionaryItem,
    boolean aPadding)
    throws JDBException
  {
    Object oneWorldObject = aOneWorldObject;
    TableInfo tableInfo = (TableInfo) aTableInfo;
    DDInfo dataDictinaryItem = (DDInfo) aDataDictionaryItem;

    if (dataDictinaryItem == null) {
      throw new JDBException(JDBErrorCode.EVEREST_TYPE_NOT_SUPPORTED);
    }

    int type = dataDictinaryItem.getType();
    try {
      switch (type)
      {
        case 1:
        case 2:
        case 21:
        case 22:
          // Any non-null object is converted through toString before padding.
          String stringValue = (oneWorldObject == null) ? null : oneWorldObject.toString();
          return convertStringToSQLObject(stringValue, tableInfo, aPadding, dataDictinaryItem.getLength());

        case 3:
        case 4:
          // The object is bound as SMALLINT as it is, with no type check or parsing.
          return convertToSmallIntSQLObject(oneWorldObject);

        case 5:
        case 6:
        case 7:
        case 13:
        case 14:
        case 15:
          return convertToBigIntSQLObject(oneWorldObject);

        case 9:
          return convertMathNumericToDBFormat(oneWorldObject, dataDictinaryItem, tableInfo);

        case 11:
          // A Date becomes an SqlDate, an empty string becomes null, and other strings must match
          // java.sql.Date.valueOf's yyyy-[m]m-[d]d form; any other object is cast to SqlDate and a
          // wrong type fails the cast inside the try.
          if (oneWorldObject instanceof Date) {
            oneWorldObject = new SqlDate((Date) oneWorldObject);
          }
          else if (oneWorldObject instanceof String && ((String) oneWorldObject).length() == 0) {
            oneWorldObject = null;
          }
          else if (oneWorldObject instanceof String)
          {
            oneWorldObject = new SqlDate(java.sql.Date.valueOf((String) oneWorldObject));
          }
          return convertDateToDBFormat((SqlDate) oneWorldObject, tableInfo);

        case 17:
        case 20:
        case 54:
          return convertVarcharToSQLObject(oneWorldObject, dataDictinaryItem);

        case 18:
        case 19:
          return convertBinaryToSQLObject(oneWorldObject);

        case 55:
          // An empty string means null; other strings must match Timestamp.valueOf's yyyy-mm-dd
          // hh:mm:ss[.f...] form and are bound directly; any other value is cast to JDECalendar.
          if (oneWorldObject instanceof String && ((String) oneWorldObject).length() == 0) {
            oneWorldObject = null;
          }
          else if (oneWorldObject instanceof String)
          {
            Timestamp timestamp = Timestamp.valueOf((String) oneWorldObject);
            return new SQLObject(timestamp, Types.TIMESTAMP);
          }
          return convertJDECalendarToTimeStampSQLObject((JDECalendar) oneWorldObject);

        default:
      }
    }
    catch (Exception e) {
      Integer type_value = new Integer(dataDictinaryItem.getType());
      throw new JDBException(JDBErrorCode.INCORRECT_CONVERSION_TO_DBFORMAT, e, dataDictinaryItem.getAlias(), type_value);
    }
    throw new JDBException(JDBErrorCode.EVEREST_TYPE_NOT_SUPPORTED);
  }

  /**
   * A null item returns the database value unchanged, as does any type code without a case,
   * including the integer codes other than 7.
   */
  @Override
  public Object convertFromPhysicalToLogicalFormat(
    Object aSystemObject,
    Object aTableInfo,
    Object aDataDictionaryItem,
    JDBField aJDBField)
    throws JDBException
  {
    Object systemObject = aSystemObject;
    TableInfo tableInfo = (TableInfo)aTableInfo;
    DDInfo dataDictinaryItem = (DDInfo)aDataDictionaryItem;

    if (dataDictinaryItem == null)
    {
      return systemObject;
    }
    int type = dataDictinaryItem.getType();

    try
    {
      switch (type)
      {
        case 1:
        case 2:
        case 21:
        case 22:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            // Fixed strings never come back null: a null or empty CLOB becomes a single blank, and
            // a CLOB's content is read whole, with its length narrowed to int.
            if (systemObject == null) {
              systemObject = " ";
            }
            else if (systemObject instanceof Clob) {
              Clob clob = (Clob)systemObject;

              if (clob.length() > 0) {
                systemObject = clob.getSubString(1, (int)clob.length());
              }
              else {
                systemObject = " ";
              }
            }

            // Applies only when the database pads with blanks, the source is Unicode and the value
            // is a String; non-blank values longer than the item length are returned unchanged.
            if (mDatabaseSupport.isCandidateForBlankPaddedString()    &&
                mIsUnicode                                            &&
                systemObject instanceof String) {
              String stringValue = (String) systemObject;
              if (dataDictinaryItem.getLength() < stringValue.length() && stringValue.trim().length() == 0) {
                // A blank-only value longer than the item length is cut to the item length.
                return stringValue.substring(0, dataDictinaryItem.getLength());
              }
            }

            return systemObject;
          }
        }

        case 7:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            // A BigDecimal is narrowed through longValue, so any fraction is dropped; other
            // objects are returned as they are.
            return (systemObject instanceof BigDecimal ? new Long(((BigDecimal) systemObject).longValue()) : systemObject);
          }
        }

        case 9:
        {
          // Unlike the other cases, this one does not check for a field function, so every
          // non-null value goes through numeric scaling.
          return convertToMathNumeric(systemObject, dataDictinaryItem, tableInfo);
        }

        case 11:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            return convertDateToSqlDate(systemObject);
          }
        }

        case 17:
        case 20:
        case 54:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            // A CLOB is unwrapped only when LOB support is on, and an empty one becomes "" rather
            // than the blank used for fixed strings; otherwise the value comes back as read.
            if (mIsLobSupportEnabled && (systemObject instanceof Clob) && systemObject != null) {
              Clob clob = (Clob) systemObject;

              if (clob.length() > 0) {
                systemObject = clob.getSubString(1, (int) clob.length());
              }
              else {
                systemObject = "";  // Set it to empty
              }

              return systemObject;
            }
            return systemObject;
          }
        }

        case 18:
        case 19:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            // A BLOB is read into a byte array only when LOB support is on, with its length
            // narrowed to int; an empty BLOB becomes a zero-length array.
            if (mIsLobSupportEnabled && (systemObject instanceof Blob) && systemObject != null) {
              Blob blob = (Blob) systemObject;

              if (blob.length() > 0) {
                systemObject = blob.getBytes(1L, (int) blob.length());
              }
              else {
                systemObject = new byte[0];
              }
              return systemObject;
            }
            return systemObject;
          }
        }

        case 55:
        {
          // don't change the logical value if we are returning the function name
          if(aJDBField != null && aJDBField.getFieldFunction() != null) {
            return systemObject;
          }
          else {
            // A non-Timestamp value fails this cast and is rewrapped by the catch below.
            return convertTimeStampToJDECalendar((Timestamp) systemObject);
          }
        }
        default:
      }
      return systemObject;
    }
    catch (Exception e)
    {
      // Every read-side failure, including LOB access errors, is reported with the item alias and
      // type code.
      throw new JDBException(JDBErrorCode.INCORRECT_CONVERSION_TO_OWFORMAT, e, dataDictinaryItem.getAlias(), new Integer(dataDictinaryItem.getType()));
    }
  }

  // ------------------- Private conversion methods --------------------------

  private SQLObject convertBinaryToSQLObject(Object aBinary) {
    // With LOBs enabled the value is typed BLOB even when null; otherwise a non-null value is
    // LONGVARBINARY and null is VARBINARY.
    if (mIsLobSupportEnabled) {
      return new SQLObject(aBinary, java.sql.Types.BLOB);
    }
    else if (aBinary != null) {
      return new SQLObject(aBinary, java.sql.Types.LONGVARBINARY);
    }
    else {
      return new SQLObject(null, java.sql.Types.VARBINARY);
    }
  }

  /**
   * Formats a date either as a CYYDDD integer or as a java.sql.Date, depending on the Julian flag;
   * a null date becomes null or 0 as described below.
   */
  private SQLObject convertDateToDBFormat(SqlDate aDate,
                                          TableInfo aTableInfo) throws MathException {
    if (aDate != null) {
      int month = aDate.getOfMonth();
      int day   = aDate.getOfDay();
      int year  = aDate.getOfYear();

      if (mIsJulianDate) {
        String reportDate = "00/00/0000";
        // Out-of-range components leave the placeholder "00/00/0000" to be parsed instead of the
        // real date.
        if (month <= 12 && month > 0 && day <= 31 && day > 0 && year > 0) {
          StringBuffer reportDateBuffer = new StringBuffer(10);
          reportDateBuffer.append(month);
          reportDateBuffer.append("/");
          reportDateBuffer.append(day);
          reportDateBuffer.append("/");
          reportDateBuffer.append(year);
          reportDate = reportDateBuffer.toString();
        }
        try {
          // Calculate the century digit and the day of year
          GregorianCalendar reportCal = new GregorianCalendar();
          SimpleDateFormat processingDatesDateFormat = new SimpleDateFormat("M/d/yyyy");
          reportCal.setTime(processingDatesDateFormat.parse(reportDate));
          int currentReportCalendarYear = reportCal.get(Calendar.YEAR);
          int currentReportCalendarCentury = 0;
          // Years up to 1999 give century digit 0, and 2000 to 2099 give 1; for example, 3/15/2024
          // gives (2024-1900)/100 = 1.
          if (currentReportCalendarYear > 1999) {
            currentReportCalendarCentury = (currentReportCalendarYear - 1900) / 100;
          }
          // The same formatter is reused with a two-digit year and a three-digit day of year, so
          // 3/15/2024 formats as "24075".
          processingDatesDateFormat.applyPattern("yyDDD");

          String currentReportCalendarDDD = processingDatesDateFormat.format(reportCal.getTime());
          StringBuffer reportDateAsJulian = new StringBuffer();
          reportDateAsJulian.append("");
          reportDateAsJulian.append((char) ('0' + currentReportCalendarCentury));
          // The century digit is prefixed, giving "124075" for 3/15/2024; for 12/31/1998 the text
          // "098365" parses to 98365.
          reportDateAsJulian.append(currentReportCalendarDDD);

          return new SQLObject(new Integer(reportDateAsJulian.toString()), Types.INTEGER);
        } catch (Exception e) {
          if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_JDBJ,
                             "Exception caught when converting an SqlDate to database format, returnning 0.",
                             null,
                             null,
                             e);
          }
        }
        // Reached only when parsing or formatting threw.
        return new SQLObject(new Integer("0"), Types.INTEGER);
      }
      else {
        // Check year, month, day
        boolean validDate = (month <= 12 && month > 0 && day <= 31 && day > 0 && year > 0);
        if (validDate) {
          DecimalFormat twoDigits = new DecimalFormat("00");
          StringBuffer reportDateBuffer = new StringBuffer(10);
          // This builds the yyyy-MM-dd text that java.sql.Date.valueOf needs; month and day get
          // two digits, so 2024, 3, 5 gives "2024-03-05".
          reportDateBuffer.append(year);
          reportDateBuffer.append("-");
          reportDateBuffer.append(twoDigits.format(month));
          reportDateBuffer.append("-");
          reportDateBuffer.append(twoDigits.format(day));
          String reportDate = reportDateBuffer.toString();
          return new SQLObject(java.sql.Date.valueOf(reportDate), Types.DATE);
        }
        else {
          return new SQLObject(null, Types.DATE);
        }
      }
    }
    else {
      if (mIsJulianDate) {
        // Tables listed by NullTables store null; other tables get 0 so the Julian column is never
        // null.
        if (NullTables.isNullTable(aTableInfo.getTableSQLName())) {
          return new SQLObject(null, Types.INTEGER);
        }
        else {
          return new SQLObject(new Integer("0"), Types.INTEGER);
        }
      }
      return new SQLObject(null, Types.DATE);
    }
  }

  /**
   * Julian columns and values of unknown type are decoded as CYYDDD integers, a java.sql.Date is
   * converted from its milliseconds, and a Timestamp's fields are read in UTC.
   */
  private SqlDate convertDateToSqlDate(Object aDatabaseDate) throws JDBException {
    if (aDatabaseDate == null) {
      return null;
    }
    else if (mIsJulianDate) {
      return convertToSqlDate(aDatabaseDate);
    }
    else if (aDatabaseDate instanceof java.sql.Date) {
      return new SqlDate(((java.sql.Date)aDatabaseDate).getTime());
    }
    else if (aDatabaseDate instanceof Timestamp) {
      // Read the date fields in UTC.
      GregorianCalendar cal = new GregorianCalendar(UTC_TIMEZONE);
      long epoch = ((java.sql.Timestamp) aDatabaseDate).getTime();
      cal.setTime(new java.sql.Date(epoch));
      int y = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, hence the +1 below.
      int m = cal.get(Calendar.MONTH);
      int d = cal.get(Calendar.DAY_OF_MONTH);

      // Use non zero based month
      return new SqlDate(y, m + 1, d);
    }
    else {
      return convertToSqlDate(aDatabaseDate);
    }
  }

  /**
   * A null calendar binds a null TIMESTAMP.
   */
  private SQLObject convertJDECalendarToTimeStampSQLObject(JDECalendar aCalendar) {
    java.sql.Timestamp aTimeStamp = null;
    if (aCalendar != null) {
      long epoch = aCalendar.getTime().getTime();
      aTimeStamp = new java.sql.Timestamp(epoch);
    }
    return new SQLObject(aTimeStamp, Types.TIMESTAMP);
  }

  private SQLObject convertLongToTimeStampSQLObject(long aLong) {
    java.sql.Timestamp aTimeStamp = new java.sql.Timestamp(aLong);
    return new SQLObject(aTimeStamp, Types.TIMESTAMP);
  }

  /**
   * Applies decimal shifting or rounding to a numeric value before it is bound as NUMERIC; null
   * becomes null or 0 depending on the table.
   */
  private SQLObject convertMathNumericToDBFormat(Object aMathNumeric,
                                                 DDInfo aDataDictionaryItem,
                                                 TableInfo aTableInfo)
          throws MathException, JDBException {

    if (aMathNumeric != null) {
      tagMathNumeric tmpMathNumeric;
      if (aMathNumeric instanceof tagMathNumeric) {
        tmpMathNumeric = (tagMathNumeric) aMathNumeric;
      }
      else if (aMathNumeric instanceof String && ((String) aMathNumeric).length() == 0) {
        // An empty string is bound as zero.
        tmpMathNumeric = new tagMathNumeric("0", 0);
        tmpMathNumeric.setCurrencyCode(NO_CURRENCY_CODE);
      }
      else {
        tmpMathNumeric = new tagMathNumeric(aMathNumeric, 0);
        tmpMathNumeric.setCurrencyCode(NO_CURRENCY_CODE);
      }
      BigDecimal value = tmpMathNumeric.asBigDecimal();
      // Currency rounding applies only when the item is a currency item and the environment is a
      // currency one; otherwise the non-currency rules below are used.
      if (aDataDictionaryItem.getCurrency() != 0 && mIsCurrencyEnvironment) {
        // need to round or scale
        int targetScale;
        boolean forceRound;

        // Without a currency code the item's display decimals give the scale; with one, the code's
        // decimals do.
        if (tmpMathNumeric.getCurrencyCode() == null || tmpMathNumeric.getCurrencyCode().trim().length() == 0) {
          targetScale = aDataDictionaryItem.getDispDecimals();
        }
        else {
          targetScale = tmpMathNumeric.getCurrencyDecimals();
        }

        // Example with shift: 12.345 and target scale 2 is moved to 1234.5 and then rounded to 0
        // stored decimals, giving 1235.
        if (mIsDecimalShift) {
          // Semantics : Scale up (=Shift implied decimals to the right) to exploit full range of database precision for huge integers.
          if (aDataDictionaryItem.getDecimals() == 0 && targetScale != 0) {
            // Do shifting only if there were implied digits.
            value = value.movePointRight(targetScale);
          }
          // Round to the stored decimals
          forceRound = true;
          value = round(value, aDataDictionaryItem.getDecimals(), forceRound);
        }
        else {     // No Decimal shift.
          // Semantics :  (just) Round.
          if (aDataDictionaryItem.getDecimals() == 0 && aDataDictionaryItem.getDispDecimals() != 0) {
            // Round only if there were implied digits.
            value = round(value, targetScale, false);
          }
        }
      }
      else {   // Non currency Value
        if (mIsDecimalShift) {
          // Semantics : Scale up (=Shift implied decimals to the right) to exploit full range of database precision for huge integers.
          if (aDataDictionaryItem.getDecimals() == 0 && aDataDictionaryItem.getDispDecimals() != 0) {
            // Do shifting only if there were implied digits.
            value = value.movePointRight(aDataDictionaryItem.getDispDecimals());
          }
          // Round to the stored decimals
          value = round(value, aDataDictionaryItem.getDecimals(), true);
        }
        else {     // No Decimal shift.
          // Semantics :  (just) Round.
          if (aDataDictionaryItem.getDecimals() == 0 && aDataDictionaryItem.getDispDecimals() != 0) {
            // Round only if there were implied digits
            value = round(value, aDataDictionaryItem.getDispDecimals(), false);
          }
        }
      }
      // The non-currency branch follows the same steps as the currency branch but always uses
      // display decimals.
      return new SQLObject(value, Types.NUMERIC);
    }
    else {
      // A null numeric is stored as null only for tables listed by NullTables; otherwise it
      // becomes 0.
      if (NullTables.isNullTable(aTableInfo.getTableSQLName())) {
        return new SQLObject(null, Types.NUMERIC);
      }
      else {
        return new SQLObject(new BigDecimal("0"), Types.NUMERIC);
      }
    }
  }

  private SQLObject convertStringToSQLObject(String aString, TableInfo aTableInfo, boolean aPadding, int aLength) {
    String tmpStringValue = aString;

    // Non-null strings are bound as they are, padded only on request; null becomes a blank, padded
    // on request, except in tables listed by NullTables.
    if (tmpStringValue != null) {
      if (aPadding) {
        tmpStringValue = StringUtils.pad(tmpStringValue, aLength);
      }
      return new SQLObject(tmpStringValue, Types.VARCHAR);
    }
    else {
      if (NullTables.isNullTable(aTableInfo.getTableSQLName())) {
        return new SQLObject(null, Types.VARCHAR);
      }
      else {
        tmpStringValue = " ";  // char must be a blank, not null.
        if (aPadding) {
          tmpStringValue = StringUtils.pad(tmpStringValue, aLength);
        }
        return new SQLObject(tmpStringValue, Types.VARCHAR);
      }
    }
  }

  /**
   * Reads the timestamp's fields in UTC, drops milliseconds and returns null when the calendar
   * cannot be built.
   */
  private JDECalendar convertTimeStampToJDECalendar(Timestamp aSystemObject) throws JDBException {
    if (aSystemObject == null) {
      return null;
    }
    long epoch = aSystemObject.getTime();
    java.sql.Date aDate = new java.sql.Date(epoch);

    GregorianCalendar cal = new GregorianCalendar(UTC_TIMEZONE);
    cal.setTime(aDate);

    int theYear = cal.get(Calendar.YEAR);
    int theMonth = cal.get(Calendar.MONTH);
    int theDay = cal.get(Calendar.DAY_OF_MONTH);
    int theHour = cal.get(Calendar.HOUR_OF_DAY);
    int theMinute = cal.get(Calendar.MINUTE);
    int theSecond = cal.get(Calendar.SECOND);

    JDECalendar oneWorldDate = null;
    try {
      // The database value is taken as UTC time.
      oneWorldDate = new JDECalendar(theYear, theMonth, theDay, theHour, theMinute, theSecond, "UTC");
    }
    catch (Exception e) {
      if (sE1Logger.isDebug()) {
        sE1Logger.debug(LogUtils.SYS_JDBJ,
                         "Exception caught when converting a timestamp to a JDECalendar, returning null.",
                         null,
                         null,
                         e);
      }
    }
    return oneWorldDate;
  }

  /**
   * A Long binds as BIGINT and an Integer as INTEGER; any other object goes through toString into
   * a Long, so "12.5" throws and the caller rewraps it.
   */
  private SQLObject convertToBigIntSQLObject(Object aBigInt) {
    if (aBigInt != null) {
      if (aBigInt instanceof Long) {
        return new SQLObject(aBigInt, Types.BIGINT);
      }
      else if (aBigInt instanceof Integer) {
        return new SQLObject(aBigInt, Types.INTEGER);
      }
      else {
        // treat as a big int anyway
        aBigInt = new Long(aBigInt.toString());
        return new SQLObject(aBigInt, Types.BIGINT);
      }
    }
    else {
      return new SQLObject(null, Types.BIGINT);
    }
  }

  private SQLObject convertToSmallIntSQLObject(Object aSmallInt) {
    // The value is bound as it is, with no parsing or range check.
    return new SQLObject(aSmallInt, Types.SMALLINT);
  }

  /**
   * Converts a julian date representation from the database
   * to a SqlDate.
   *
   * @param aSystemObject The value returned by the database. Expected format CYYDDD.
   * @return A SqlDate, null if the value is "0", too long or not a number.
   */
  private SqlDate convertToSqlDate(Object aSystemObject) {
    // Move from julian to gregorian calendar date.
    String julianDDYY = aSystemObject.toString();
    // Example: 124075 gives century 124, so year 1900 + 124 = 2024, with day-of-year 75 passed as
    // the day argument for January; 98365 gives 1998 and day 365.
    int julianDDYYInt;
    if (julianDDYY.equals("0") || julianDDYY.length() > 6) {
      return null;
    }
    else {
      try {
        julianDDYYInt = Integer.parseInt(julianDDYY);
      }
      catch (NumberFormatException e) {
        if (sE1Logger.isDebug()) {
          sE1Logger.debug(LogUtils.SYS_JDBJ,
                           "Exception caught when converting a database date to an SqlDate, returning null.",
                           null,
                           null,
                           e);
        }
        return null;
      }
      int ocentury = julianDDYYInt / 1000;
      return new SqlDate(1900 + ocentury,
                                         1,
                                         julianDDYYInt - ocentury * 1000);
    }
  }

  /**
   * Builds a numeric from the database value and undoes decimal shifting and scaling, except for
   * currency items on tables whose trigger option includes CURRENCY in a currency environment.
   */
  private tagMathNumeric convertToMathNumeric(Object aSystemObject,
                                              DDInfo aDataDictionaryItem,
                                              TableInfo aTableInfo)
    throws MathException, JDBException
  {
    if (aSystemObject == null)
    {
      return null;
    }
    tagMathNumeric result = null;
    result = new tagMathNumeric(aSystemObject, 4);
    result.setCurrencyCode(NO_CURRENCY_CODE);
    JDBTriggerSetting triggerSetting = new JDBTriggerSetting(aTableInfo.getTriggerOption());
    if (aDataDictionaryItem.getCurrency() != 0 &&
        triggerSetting.contains(JDBTriggerOption.CURRENCY) &&
        mIsCurrencyEnvironment)
    {
      // Currency value => No rounding, no decimal shifting.
      // Value remains as it is returned from database.
    }
    else {  // Non currency Value
      int targetScale;
      int dispDecimals = aDataDictionaryItem.getDispDecimals();
      int decimals = aDataDictionaryItem.getDecimals();

      // Example: a stored 1235 with display decimals 2 and decimals 0 is moved back to 12.35.
      if (mIsDecimalShift)
      {
        // In case of decimal shifting, move index to compensate for the shift.
        if (decimals == 0 && dispDecimals != 0)
        {
          result.movePointLeft(dispDecimals);
        }
      }
      // Find scale
      targetScale = (decimals > dispDecimals ? decimals : dispDecimals);
      // scale up to set total scale to targetScale
      // or
      // scale down rounding if case rounding needed (that is when targetScale < total Scale
      result.setBigDecimalValue(round(result.asBigDecimal(), targetScale, decimals > dispDecimals));
    }
    return result;
  }

  private SQLObject convertVarcharToSQLObject(Object aString, DDInfo anItem) {
    // Long items go to CLOB even when null; otherwise a non-null value is LONGVARCHAR and null is
    // VARCHAR.
    if (mIsLobSupportEnabled && anItem.getLength() > 2000) {
      return new SQLObject(aString, Types.CLOB);
    }
    else if (aString != null) {
      return new SQLObject(aString, Types.LONGVARCHAR);
    }
    else {
      return new SQLObject(null, Types.VARCHAR);
    }
  }

  /**
   * Rounds HALF_UP only when the target scale is below the value's scale or when forced; forcing
   * can also add zeros, so 1.5 becomes 1.50 at scale 2, and 1.005 becomes 1.01.
   */
  private BigDecimal round(BigDecimal aBigDecimal, int aTargetScale, boolean forceRound) {
    BigDecimal scaledNumber = aBigDecimal;

    if ((aTargetScale < scaledNumber.scale()) || forceRound) {
      // if numeric scale is above targetScale or forced compulsory rounding by forceRound
      scaledNumber = scaledNumber.setScale(aTargetScale, BigDecimal.ROUND_HALF_UP);
    }
    return scaledNumber;
  }

  @Override
  public Object convertFromLogicalToPhysicalFormat(Object aOneWorldObject, Object aTableInfo, Object aDataDictionaryItem, DatabaseDataSource aDataSource) throws JDBException {
    // The data source argument is ignored; the flags captured in the constructor are used instead.
    return convertFromLogicalToPhysicalFormat(aOneWorldObject, aTableInfo, aDataDictionaryItem, false);
  }

  @Override
  public Object convertFromPhysicalToLogicalFormat(Object aSystemObject, Object aTableInfo, Object aDataDictionaryItem, DatabaseDataSource aDataSource, JDBField aJDBField) throws JDBException {
    // The data source argument is ignored here too.
    return convertFromPhysicalToLogicalFormat(aSystemObject, aTableInfo, aDataDictionaryItem, aJDBField);
  }
}
