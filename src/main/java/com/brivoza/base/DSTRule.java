package com.brivoza.base;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A daylight saving rule that is either a fixed start and end day or a week number and weekday
 * within the start and end months. Months are zero based, as in Calendar.
 */
public class DSTRule {
  static Class sDSTRuleClass;
  /**
   * The class object is loaded by name once and cached in sDSTRuleClass before the logger is
   * created from its name.
   */
  private static E1Logger sE1Logger = JdeLog.getE1Logger( (sDSTRuleClass == null ?
      (sDSTRuleClass = loadClass("com.brivoza.base.DSTRule")) :
      sDSTRuleClass).getName());
  /** value of last week in a month */
  static final int LASTDAY = 5;
  /** real start date of the rule**/
  private int startDate;
  private int mStartMonth, mStartDay, mStartDayOfWeek, mStartTime;
  /** real end date of the rule**/
  private int endDate;
  private int mEndMonth, mEndDay, mEndDayOfWeek, mEndTime;
  /**savings in milli seconds  */
  private int mDstSavings = 60 * 60 * 1000;
  /**Year for which rule is applicable*/
  private int mEffectiveYear;
  private SqlDate mStartEffDate;
  private SqlDate mEndEffDate;
  private String mRuleDesc;

  /**
   * DST rule class default constructor.
   */
  public DSTRule() {
    /**
     * leaving this empty.
     */
  }

  /**
   * Constructs a DST rule object.
   *<p>
   *
   * @param startDate real start date of the rule
   * @param startMonth Month when DST starts for given rule.
   * @param startDay  start day
   * @param startDayOfWeek Numeric representation of weekday
   * on which DST  starts for the given rule
   * @param startTime time of the day in milli seconds at which DST starts.
   * @param endDate real end date of the rule
   * @param endMonth Month when DST ends for given rule
   * @param endDay end day
   * @param endDayOfWeek Numeric representation of weekday
   * on which DST ends for given rule
   * @param endTime time of the day in milli seconds at which DST ends for given
   * rule.
   */
  public DSTRule(int startDate, int startMonth, int startDay, int startDayOfWeek,
                 int startTime, int endDate, int endMonth, int endDay, int endDayOfWeek, int endTime,
                 int pEffectiveYear,
                 com.brivoza.base.datatypes.SqlDate pStartEffectiveDate,
                 com.brivoza.base.datatypes.SqlDate pEndEffectiveDate,
                 String pRuleDescription) {
    this.startDate = startDate;
    mStartMonth = startMonth;
    mStartDay = startDay;
    mStartDayOfWeek = startDayOfWeek;
    mStartTime = startTime;

    this.endDate = endDate;
    mEndMonth = endMonth;
    mEndDay = endDay;
    mEndDayOfWeek = endDayOfWeek;
    mEndTime = endTime;

    mEffectiveYear = pEffectiveYear;
    mStartEffDate = pStartEffectiveDate;
    mEndEffDate = pEndEffectiveDate;
    mRuleDesc = pRuleDescription;
  }

  /**
   * Returns the DST Savings for given DST Rule
   * @return int savings in mille seconds
   */
  public int getDstSavings() {
    return mDstSavings;
  }

  public void setDstSavings(int pDstSavings) {
    mDstSavings = pDstSavings;
  }

  /**
   * Returns end day of the DST Rule
   * @return int end day
   */
  public int getEndDay() {
    return mEndDay;
  }

  public void setEndDay(int pEndDay) {
    mEndDay = pEndDay;
  }

  /**
   * Returns the end day of week of the DST rule
   * @return int end day of week
   */
  public int getEndDayOfWeek() {
    return mEndDayOfWeek;
  }

  public void setEndDayOfWeek(int pEndDayOfWeek) {
    mEndDayOfWeek = pEndDayOfWeek;
  }

  /**
   * Returns the month when this DST rule ends.
   *
   * @return int end month.
   */
  public int getEndMonth() {
    return mEndMonth;
  }

  public void setEndMonth(int pEndMonth) {
    mEndMonth = pEndMonth;
  }

  /**
   * Returns the time in milliseconds when this DST rule ends
   * @return int end time in milliseconds
   */
  public int getEndTime() {
    return mEndTime;
  }

  public void setEndTime(int pEndTime) {
    mEndTime = pEndTime;
  }

  /**
   * Returns the start day of this DST rule
   * @return int start day
   */
  public int getStartDay() {
    return mStartDay;
  }

  public void setStartDay(int pStartDay) {
    mStartDay = pStartDay;
  }

  /**
   * Returns start day of week of the DST rule
   * @return int start day of week
   */
  public int getStartDayOfWeek() {
    return mStartDayOfWeek;
  }

  public void setStartDayOfWeek(int pStartDayOfWeek) {
    mStartDayOfWeek = pStartDayOfWeek;
  }

  /**
   * Returns starting month for this DST Rule.
   *
   * @return int start month
   */
  public int getStartMonth() {
    return mStartMonth;
  }

  public void setStartMonth(int pStartMonth) {
    mStartMonth = pStartMonth;
  }

  /**
   * returns the start time in milliseconds when the DST rule starts
   *
   * @return int start time in milliseconds
   */
  public int getStartTime() {
    return mStartTime;
  }

  public void setStartTime(int pStartTime) {
    mStartTime = pStartTime;
  }

  public int getStartDate() {
    return this.startDate;
  }

  public void setStartDate(int pStartDate) {
    this.startDate = pStartDate;
  }

  public int getEndDate() {
    return this.endDate;
  }

  public void setEndDate(int pEndDate) {
    this.endDate = pEndDate;
  }

  public int getEffectiveYear() {
    return mEffectiveYear;
  }

  public void setEffectiveYear(int pEffectiveYear) {
    this.mEffectiveYear = pEffectiveYear;
  }

  public SqlDate getStartEffectiveDate() {
    return mStartEffDate;
  }

  public void setStartEffectiveDate(SqlDate pStartEffDate) {
    this.mStartEffDate = pStartEffDate;
  }

  /**
   * Returns the end effective date for this DST Rule.
   *
   * @return Date End effective date
   */
  public SqlDate getEndEffectiveDate() {
    return mEndEffDate;
  }

  public void setEndEffectiveDate(SqlDate mEndEffDate) {
    this.mEndEffDate = mEndEffDate;
  }

  public String getRuleDescription() {
    return mRuleDesc;
  }

  public void setRuleDescription(String pRuleDescription) {
    this.mRuleDesc = pRuleDescription;
  }

  /**
   * Returns the DST offset depending on the current time. Request to calculate
   * the offset with this method shall be made only if the current time falls
   * within the same year as the Rule.
   */
  public int getDSTRuleOffset() {
    // The deprecated Date(year, month, day) constructor uses the year minus 1900 and the default
    // time zone. Dropping the clock time from the current moment gives midnight.
    Date d = new Date();
    /** midnight of the current day **/
    Date today = new Date(d.getYear(), d.getMonth(), d.getDate());
    long dstOffset = 0;

    long reporttime = 0;

    // This is the number of milliseconds since local midnight, compared with the rule's start and
    // end times.
    reporttime = System.currentTimeMillis() - today.getTime();

    /** The start and end years are a year apart when the rule spans the year boundary **/
    int startYr = today.getYear();
    int endYr = today.getYear();
    // When the rule starts in a later month than it ends, for example starting in October and
    // ending in March, the end date falls in the year after the start date.
    if (getStartMonth() > getEndMonth()) {
      if (today.getMonth() <= getEndMonth()) {
        startYr = today.getYear() - 1;
      }
      else {
        endYr = today.getYear() + 1;
      }
    }

    /* Pass the Year number starting from 1900 */
    int actualStartDate = 0;
    int actualEndDate = 0;

    // A nonzero fixed start date takes priority over the week and weekday form. If both are zero
    // the dates stay 0, and Date treats day 0 as the last day of the previous month.
    if (getStartDate() != 0) {
      actualStartDate = getStartDate();
      actualEndDate = getEndDate();
    }
    else if (getStartDayOfWeek() != 0) {
      actualStartDate = getDateValue(startYr, getStartMonth(), getStartDay(),
                                     getStartDayOfWeek());
      actualEndDate = getDateValue(endYr, getEndMonth(), getEndDay(),
                                   getEndDayOfWeek());

    }

    if (sE1Logger.isDebug()) {
      StringBuffer debugMsg = new StringBuffer(286);
      debugMsg.append(" Actual Start Date : ");
      debugMsg.append(actualStartDate);
      debugMsg.append(" Start Month : ");
      debugMsg.append(getStartMonth() + 1);
      debugMsg.append(" Actual End Date : ");
      debugMsg.append(actualEndDate);
      debugMsg.append(" End Month : ");
      debugMsg.append(getEndMonth() + 1);
      sE1Logger.debug(LogUtils.SYS_BASE, debugMsg.toString(), null, null, null);
    }
    Date sDate = new Date(startYr, getStartMonth(), actualStartDate);
    Date eDate = new Date(endYr, getEndMonth(), actualEndDate);

    /** Checking that the Start Month of this DST Rule is
     greater/lesser than the end month of the DST Rule
     * Comparing current date with DateBeg and DateEnd
     */

    int SBeg = DateDifference(sDate, today);
    /*SBeg is a positive value when DST has started*/
    int EFin = DateDifference(eDate, today);
    /*EFin is a negative value when DST has not yet ended*/

    int diff = DateDifference(sDate, eDate);

    // A positive diff means the start date is before the end date.
    if (diff > 0) {
      /*The Start Month of this DST Rule is lesser than the End Month of the Rule*/
      if ( (SBeg > 0 && EFin < 0) || /*DST started prior to current Date this year and it is yet to end*/
          (SBeg == 0 && reporttime >= getStartTime()) ||
          /*or DST has just started within the same day of this year*/
          (EFin == 0 && reporttime <= getEndTime())) {
        /*or DST is about to end within the same day of this year*/
        dstOffset = getDstSavings();
      }
    }
    else { /*The Start Month of this DST Rule is beyond the end month of the
             Rule which means that this rule transcends years, which means
             we will have to adapt our logic */
      if (SBeg > 0 || EFin < 0 || /*DST started prior to current Date  and it is yet to end*/
          (SBeg == 0 && reporttime >= mStartTime) ||
          /*or DST has just started within the same day of this year*/
          (EFin == 0 && reporttime <= mEndTime)) {
        /*or DST is about to end within the same day of this year*/
        dstOffset = getDstSavings();
      }
    }
    if (sE1Logger.isDebug()) {
      StringBuffer debugMsg = new StringBuffer(286);
      debugMsg.append(" DSTOffset in Milli seconds which is returned ");
      debugMsg.append("by getDSTRuleOffset() method is ");
      debugMsg.append(dstOffset);
      sE1Logger.debug(LogUtils.SYS_BASE, debugMsg.toString(), null, null, null);
    }

    return (int) dstOffset;
  }

  /**
   * Only the sign of compareTo is used: positive when date2 is after date1, zero when they are
   * equal.
   */
  private int DateDifference(Date date1, Date date2) {
    int diff;
    diff = date2.compareTo(date1);
    return diff;
  }

  /**
   * Returns the day of the month for the given year (since 1900), month,
   * week of the month (-1 for the last) and day of the week.
   */
  public int getDateValue(int year, int month, int week, int dayDesc) {
    int date = 0;
    int times = 0, totDays = 31;
    int dow = 0;
    int y1900 = 1900;
    year += y1900;

    Calendar cal1 = Calendar.getInstance();
    cal1.set(year, month, 1);
    if (month == 0 || month == 2 || month == 4 || month == 6 || month == 7 ||
        month == 9 || month == 11) {
      totDays = 31;
    }
    else if (month == 3 || month == 5 || month == 8 || month == 10) {
      totDays = 30;
    }
    else if (month == 1) {
      // Every year divisible by 4 is treated as a leap year here.
      if (year % 4 == 0) {
        totDays = 29;
      }
      else {
        totDays = 28;
      }
    }
    dow = cal1.get(Calendar.DAY_OF_WEEK);
    if (dow == dayDesc) {
      times = 1;
    }
    else if (dow > dayDesc) {
      // times is the day of the month of the first matching weekday. For example, if the month
      // starts on a Thursday (5) and Sunday (1) is wanted, 7 - 4 + 1 gives day 4.
      times = ( (7 - (dow - dayDesc)) + 1);
    }
    else {
      times = ( (dayDesc - dow) + 1);
    }
    if (week == 1) {
      date = times;
    }
    else if (week == 2) {
      date = times + 7;
    }
    else if (week == 3) {
      date = times + 14;
    }
    else if (week == 4) {
      date = times + 21;
    }
    else if (week == -1) {
      // The fifth occurrence is used only if it still falls within the month; otherwise the fourth
      // one is the last.
      if (times + 28 <= totDays) {
        date = times + 28;
      }
      else {
        date = times + 21;
      }
    }
    return date;
  }

  /**
   * Loads a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {

      // A missing class is rethrown as an Error, keeping the original exception as its cause.
      throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
    }
  }
}
