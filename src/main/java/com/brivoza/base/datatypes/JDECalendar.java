package com.brivoza.base.datatypes;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time of the E1 UTIME type. The fields are held in UTC unless an offset
 * ("UTC+05:30", "+05:30", "UTC") is given; the display offset is the offset the
 * value is shown in.
 */
public class JDECalendar extends GregorianCalendar {

  static final long serialVersionUID = 1L;

  private static final String JDE_UTC = "UTC";

  /** Display offset, e.g. "UTC+05:30"; null when none was set */
  private String displayOffset;

  /**
   * The current time in UTC.
   */
  public JDECalendar() {
    super(getTimeZone(JDE_UTC));
  }

  /**
   * The given date and time in UTC; the month is 0-based as in Calendar.
   */
  public JDECalendar(int year, int month, int day, int hour, int minute, int second) {
    this(year, month, day, hour, minute, second, JDE_UTC);
  }

  /**
   * The given date and time at the given offset; the month is 0-based as in Calendar.
   *
   * @param offset "UTC", "UTC+hh:mm", "+hh:mm" or "-hh:mm"
   */
  public JDECalendar(int year, int month, int day, int hour, int minute, int second, String offset) {
    super(getTimeZone(offset));
    // clear() drops the milliseconds and other fields taken from the current time, so only the
    // given fields count.
    clear();
    set(year, month, day, hour, minute, second);
    displayOffset = offset;
  }

  /**
   * The fixed zone of an offset such as "UTC", "UTC+05:30", "+05:30" or "-0:00".
   * An offset that cannot be read gives UTC.
   */
  public static TimeZone getTimeZone(String offset) {
    // A null offset throws NullPointerException. "UTC+05:30" becomes "GMT+05:30" and plain "UTC"
    // becomes "GMT".
    String gmtoffset = offset.trim();
    if (gmtoffset.startsWith(JDE_UTC)) {
      gmtoffset = gmtoffset.substring(JDE_UTC.length()).trim();
    }
    return TimeZone.getTimeZone("GMT" + gmtoffset);
  }

  /**
   * @return the time in milliseconds since the epoch
   */
  public long getTimeMillis() {
    return getTimeInMillis();
  }

  /**
   * @return the date part as seen in this calendar's zone
   */
  public SqlDate convertToSqlDate() {
    // Calendar months are 0-based and SqlDate takes 1-based months.
    return new SqlDate(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DATE));
  }

  /**
   * Moves the date by the given days, months and years.
   */
  public void advanceDate(int days, int months, int years) {
    // Days are added before months. January 30 of a common year plus one day and one month gives
    // February 28, while adding months first would give March 1.
    add(Calendar.DATE, days);
    add(Calendar.MONTH, months);
    add(Calendar.YEAR, years);
  }

  /**
   * Formats this time at the given offset, with no daylight saving.
   */
  public String getFormattedTime(DateFormat format, String offset) {
    // The format is cloned so the caller's instance keeps its own zone.
    DateFormat offsetFormat = (DateFormat) format.clone();
    offsetFormat.setTimeZone(getTimeZone(offset));
    return offsetFormat.format(getTime());
  }

  public void setDisplayOffset(String offset) {
    displayOffset = offset;
  }

  /**
   * @return the display offset in minutes east of UTC, 0 when none was set
   */
  public int getDisplayOffset() {
    if (displayOffset == null) {
      return 0;
    }
    // The raw offset ignores daylight saving; "UTC+05:30" gives 19800000 ms, which is 330 minutes.
    return getTimeZone(displayOffset).getRawOffset() / 60000;
  }
}
