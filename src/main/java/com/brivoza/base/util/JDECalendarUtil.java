/*
 * Converts between text and JDECalendar values whose zone is written as "UTC" plus a signed
 * hours:minutes offset, and shifts that offset for daylight saving according to a DSTRule. The
 * public parseJDECalendar splits text into date, time and offset parts. The date goes through
 * Statics.string2Date, and the SqlDate overload then builds the calendar fields and a zone string.
 * getTimeZone turns an offset and a rule into a SimpleTimeZone; getDayLightSavingTimeZone asks
 * that zone whether a date falls in daylight time and, if so, widens the offset through
 * getDisplayOffset. format, lastDayofMonth and adjustTimeZoneOffsetForDST build on that pair, and
 * no state is shared beyond the logger and UTC_ZERO.
 */
package com.brivoza.base.util;

import com.brivoza.base.DSTRule;
import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.JDECalendarException;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class JDECalendarUtil {

    private static E1Logger sE1Logger =
        JdeLog.getE1Logger(JDECalendarUtil.class.getName());

    /**
     * getTimeZone compares the trimmed zone text with this value and treats a match as offset
     * -0:00.
     */
    public static String UTC_ZERO = "UTC";

    //Parsing JDECalendar from text string
    public static JDECalendar parseJDECalendar(String p_string,
        String p_sep, String p_outFormat, int p_paddingType,
        String p_defaultOffset, DSTRule p_dstRule)
        throws JDECalendarException {

        String time = null;
        String offset = null;

        // p_string must be non-null, since trim runs before the blank check; the 45-character
        // limit and the compact-form test both apply to the trimmed text.
        p_string = p_string.trim();

        if(p_string.length() > 45) {
            throw new JDECalendarException("String length exceeded the max length of: 45");
        }

        if(Statics.isNullOrBlank(p_string)) {
            throw new JDECalendarException("String is null or blank");
        }
        //COMPACT FORM UTCyyyyMMddHHmmss
        if(p_string.startsWith("UTC") && p_string.length() == 17 ) {
            // Compact form is "UTC" plus 14 digits, 17 characters in all: year at indexes 3 to 7,
            // month 7 to 9, day 9 to 11, then hour, minute and second in two-digit slices. A
            // non-digit in any slice raises NumberFormatException, not JDECalendarException.
            int year = Integer.parseInt(p_string.substring(3,7));
            // One is subtracted because the month is handed on as a zero-based Calendar month.
            int month = Integer.parseInt(p_string.substring(7,9)) - 1;
            int day = Integer.parseInt(p_string.substring(9,11));
            int hour = Integer.parseInt(p_string.substring(11,13));
            int min = Integer.parseInt(p_string.substring(13,15));
            int seconds = Integer.parseInt(p_string.substring(15,17));
            return (new JDECalendar(year, month,day,hour,min,seconds));
        } else {
            String datePart = null;
            // Tokens are split on blanks only, so a date that uses another separator such as '/'
            // still counts as one token.
            StringTokenizer oTokenator = new StringTokenizer(p_string, " ",false);
            int tokenCount = oTokenator.countTokens();
            // A single token is the whole date: time and offset stay null, so the SqlDate overload
            // uses midnight and the default offset. When p_sep is a blank and there are three to
            // six tokens, the blank-date branch wins over the date-then-time branch. Token counts
            // matching no branch leave datePart, time and offset all null.
            if(tokenCount == 1) {
                //DATE ONLY
                datePart = p_string;
            } else if(p_sep.equals(" ") && tokenCount >= 3 && tokenCount <= 6) {
                //DATE PARTS SEPARATED BY BLANKS, OPTIONALLY FOLLOWED BY TIME AND OFFSET
                datePart = oTokenator.nextToken() +"/" + oTokenator.nextToken() + "/" + oTokenator.nextToken();
                // The three blank-separated date parts were rejoined with '/', so string2Date must
                // now split on '/' instead of the caller's blank separator.
                p_sep = "/";
                //12:00:00
                if(tokenCount > 3) {
                    // Only a fourth token is read as time, and calcTime strips an attached suffix,
                    // so "08:30:00PM" becomes "08:30:00".
                    time = calcTime(oTokenator.nextToken());
                }
                //UTC
                offset = calcOffset(p_string);
            } else if(tokenCount >= 2 && tokenCount <= 4) {
                //DATE FOLLOWED BY TIME AND OPTIONAL OFFSET
                datePart = oTokenator.nextToken();
                //12:00:00
                time = calcTime(oTokenator.nextToken());
                //UTC
                offset = calcOffset(p_string);
            }

            // The AM/PM flags scan the whole trimmed string, not just the time token, so a suffix
            // given as its own token is still seen.
            boolean pmFlag = p_string.indexOf("PM") != -1;
            boolean amFlag = p_string.indexOf("AM") != -1;

            // Delegates with the possibly rewritten separator; the output format and padding type
            // pass through unchanged to string2Date.
            return parseJDECalendar(datePart, time, offset, amFlag, pmFlag,
                                    p_sep, p_outFormat, p_paddingType, p_defaultOffset, p_dstRule);
        }
    }

    private static JDECalendar parseJDECalendar(String datestring,
                                                String time,String offset,
                                                boolean isAM,
                                                boolean isPM,
                                                String inputseparator,
                                                String outputfmt,
                                                int maxmin,String defaultoffset, DSTRule p_dstRule) throws JDECalendarException{
        // string2Date parses the date with the given separator, format and padding value; a null
        // result is rejected by the overload below.
        SqlDate oDatum = Statics.string2Date(datestring, inputseparator, outputfmt, maxmin);
        return parseJDECalendar(oDatum, time, offset, isAM, isPM, defaultoffset, p_dstRule);
    }

    private static JDECalendar parseJDECalendar(SqlDate datum,
                                                String time,
                                                String offset,
                                                boolean isAM,
                                                boolean isPM,
                                                String defaultoffset, DSTRule p_dstRule) throws JDECalendarException{
        // A null date becomes a JDECalendarException rather than a NullPointerException further
        // down.
        if(datum == null) {
            throw new JDECalendarException("date object is null");
        }
        //PREPARE DATE PART
        int year = datum.getOfYear();
        int month = datum.getOfMonth();
        int day = datum.getOfDay();

        int hour = 0;
        int min = 0;
        int sec = 0;
        // Zone string used when neither an explicit offset nor a default offset is supplied.
        String tz = "-0:00";
        // Decremented because JDECalendar takes a zero-based month, as in the compact-form branch
        // that subtracts one from the text month.
        month--;
        //PREPARE TIME PART
        if(time != null) {
            StringTokenizer oTokenator = new StringTokenizer(time, ":");
            int tokenCount = oTokenator.countTokens();
            // Exactly three colon-separated fields are required, so "12:00" is rejected; each
            // field must parse as an integer, and the values are not range-checked.
            if(tokenCount != 3) {
                throw new JDECalendarException("Time is invalid");
            }
            try {
                hour = Integer.parseInt(oTokenator.nextToken());
                min = Integer.parseInt(oTokenator.nextToken());
                sec = Integer.parseInt(oTokenator.nextToken());
            }catch (Exception oExe) {
                throw new JDECalendarException("Time is invalid");
            }
            // 12-hour conversion: "3:15:00" with PM gives hour 15, "12:10:00" with PM stays 12,
            // and "12:10:00" with AM becomes 0. If both flags are set, PM wins, since the AM test
            // is only an else.
            if(isPM && hour != 12)
            {
                hour += 12;
            } else
                if(isAM && hour == 12) {
                    hour -= 12;
                }
        }
        if(offset != null) {
            if(offset.equals("UTC")) {
                tz = "-0:00";
            }
            else {
                // StringTokenizer treats 'U', 'T' and 'C' as separate delimiter characters, so
                // "UTC+05:30" yields the token "+05:30"; text made only of those letters leaves tz
                // at -0:00.
                StringTokenizer oTokenator = new StringTokenizer(offset, "UTC");
                if(oTokenator != null && oTokenator.hasMoreTokens()) {
                    String stmp = oTokenator.nextToken();
                    if(stmp != null)
                        tz = stmp.trim();
                }
            }
        }else { // Use Default or UTC times if not specified
            if(defaultoffset != null) {
                try {
                    // Daylight saving applies only to the default offset: it is shifted by the
                    // rule's savings when this date falls in daylight time, so "UTC+01:00" becomes
                    // "UTC+02:00" with one hour of savings. An explicit offset in the text is used
                    // as written.
                    if (p_dstRule != null) {
                        defaultoffset = getDayLightSavingTimeZone(datum, defaultoffset, p_dstRule);
                    }
                }
                catch(JDECalendarException e) {
                    throw e;
                }
                // Same letter-stripping as for an explicit offset; a null default offset leaves tz
                // at -0:00.
                StringTokenizer tokenizer = new StringTokenizer(defaultoffset, "UTC");
                if(tokenizer != null && tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if(token != null)
                        tz = token.trim();
                }
            }
        }

        return new JDECalendar(year,month,day,hour,min,sec,tz);
    }

    /**
     * Requires a non-null zone string, either "UTC" or "UTC" followed by a sign, hours and
     * minutes, and a non-null rule. The fixed offset comes from the platform's GMT zone ID, and
     * the daylight schedule comes from the rule.
     */
    public static TimeZone getTimeZone(String p_zonestr, DSTRule p_dstRule)
        throws JDECalendarException {
        TimeZone timeZone ;
        p_zonestr = p_zonestr.trim();
        String gmtoffset = "";
        if(p_zonestr.equals(JDECalendarUtil.UTC_ZERO)) {
            gmtoffset = "-0:00";
        } else {
            StringTokenizer st = new StringTokenizer(p_zonestr,"UTC");
            // The first run of characters other than 'U', 'T' and 'C' is taken as the offset, so
            // "UTC-08:00" gives "-08:00".
            gmtoffset = st.nextToken().trim();
        }
        if(gmtoffset.startsWith("-") || gmtoffset.startsWith("+")) {
            try {
                StringTokenizer st = new StringTokenizer(gmtoffset, ":");
                // The sign is dropped only for range checking; gmtoffset keeps it for the zone ID
                // built below.
                String hour = st.nextToken().substring(1);
                String min = st.nextToken();
                int ihour = Integer.parseInt(hour);
                int imin = Integer.parseInt(min);
                // Accepted range is hours 0 to 13 and minutes 0 to 59 in quarter-hour steps, so
                // "+05:45" passes and "+05:20" is rejected.
                if(ihour < 0 || ihour > 13 || imin < 0 || imin > 59 ||
                   imin % 15 != 0) {
                    throw new JDECalendarException("Incorrect Offset :" +
                        "offset exceeded range");
                }
                // This zone is used only for its raw offset, which carries the sign: "-08:00"
                // gives -28,800,000 ms.
                timeZone = TimeZone.getTimeZone("GMT" + gmtoffset);

                //SETTING THE DAYLIGHT TIME AS PER THE DST RULE
                int startDay = 0;
                int endDay = 0;

                // A non-zero start date in the rule takes priority over the start day, and the end
                // value is taken from the same pair. Whichever is chosen goes into
                // SimpleTimeZone's day argument, whose meaning depends on the day-of-week argument
                // passed beside it.
                if(p_dstRule.getStartDate() != 0) {
                    startDay = p_dstRule.getStartDate();
                    endDay = p_dstRule.getEndDate();
                } else {
                    startDay = p_dstRule.getStartDay();
                    endDay = p_dstRule.getEndDay();
                }
                timeZone = new SimpleTimeZone(timeZone.getRawOffset(),
                                              "GMT" + gmtoffset, p_dstRule.getStartMonth(),
                                              startDay, p_dstRule.getStartDayOfWeek(), p_dstRule.getStartTime(),
                                              p_dstRule.getEndMonth(), endDay, p_dstRule.getEndDayOfWeek(),
                                              p_dstRule.getEndTime(), p_dstRule.getDstSavings());
                if(sE1Logger.isDebug()) {
                    StringBuffer sbLog = new StringBuffer(286);
                    sbLog.append(" Start Day : ");
                    sbLog.append(  startDay);
                    sbLog.append(  " Start Month : ");
                    // SimpleTimeZone months are zero-based, so one is added for the log text.
                    sbLog.append(  p_dstRule.getStartMonth() + 1);
                    sbLog.append(  " End Day : ");
                    sbLog.append(  endDay);
                    sbLog.append(   " End Month : ");
                    sbLog.append(  p_dstRule.getEndMonth()+1);
                    sbLog.append(  " DSTRule : ");
                    sbLog.append(  timeZone) ;
                    sE1Logger.debug(LogUtils.SYS_BASE, sbLog.toString(), null, null, null);

                }
            }catch(Exception e) {
                // Every exception in the try, including the range error above and a
                // NullPointerException from a null rule, is rethrown with the "Incorrect Offset :"
                // prefix and the original message.
                throw new JDECalendarException("Incorrect Offset :" +
                                               e.getMessage());
            }
        } else {
            // Offsets without a leading sign, such as "05:30", are rejected.
            throw new JDECalendarException("Incorrect Offset :" +
                "needs a leading +/- sign");
        }
        return timeZone;
    }

    /**
     * Modifies and returns the same date instance. The date is shifted by its DST-aware offset and
     * moved to the month's last day. It is then checked against the offset that applies on that
     * day, and a differing offset triggers the trial shift below. The offset is taken back off at
     * the end.
     */
    public static JDECalendar lastDayofMonth(JDECalendar date, String dispOffset, DSTRule p_dstRule)
        throws JDECalendarException {

        //GETTING THE ACTUAL OFFSET FOR THE date
        String tzoffset = getDayLightSavingTimeZone(date.convertToSqlDate(), dispOffset, p_dstRule);

        //CALCULATING THE ACTUAL OFFSET
        int toffset = JDECalendar.getTimeZone(tzoffset).getRawOffset();

        //CONVERTING TO GMT
        date.add(Calendar.MILLISECOND, toffset);

        //SETTING TO LAST DAY OF THE MONTH
        date.set(Calendar.DATE, date.getActualMaximum(Calendar.DATE));

        // A clone is used so the trial shift below does not move date itself.
        JDECalendar date1 = (JDECalendar) date.clone();

        //REVERCAL OF CALCULATING THE DISPLAY OFFSET FOR THE CALENDAR
        String tzoffset1 = getDayLightSavingTimeZone(date1.convertToSqlDate(), dispOffset, p_dstRule);

        //COMPARING GMT OFFSET, WITH DAYLIGHT SAVING OFFSET
        if(!tzoffset1.equals(tzoffset)) {
                int toffset1 = JDECalendar.getTimeZone(tzoffset1).getRawOffset();
                // Shifts by the offset difference, so "UTC+02:00" against "UTC+01:00" adds
                // 3,600,000 ms.
                date1.add(Calendar.MILLISECOND, toffset1 - toffset);
                // If the trial shift reaches a later year or month, date gets advanceDate(-1, 0,
                // 0); if it lands on an earlier day of the same month, date gets advanceDate(1, 0,
                // 0).
                if(date1.get(Calendar.YEAR) > date.get(Calendar.YEAR) || date1.get(Calendar.MONTH) > date.get(Calendar.MONTH)) {
                    date.advanceDate(-1, 0, 0);
                } else {
                    if(date1.get(Calendar.DATE) < date.get(Calendar.DATE)) {
                            date.advanceDate(1, 0, 0);
                    }
                }
        }
        //TAKING THE DC BACK
        date.add(Calendar.MILLISECOND, -toffset);
        // The same toffset added earlier has been removed, so only the day change and any
        // advanceDate step remain on the returned date.
        return date;
    }

    /**
     * Formats with the six-argument overload, then trims by iPaddfull. Mode 1 keeps the text
     * before the blank that precedes the first "UTC", so that "UTC" must be present. Mode 2 keeps
     * only the first blank-separated token, and any other value returns the full text.
     */
    public static String format(JDECalendar cal, int outputFormat,
                                String format, int iFormatType, int iPaddfull,String defaultZone, DSTRule p_dstRule)
        throws JDECalendarException {
        String dateText = format(cal, outputFormat, format, iFormatType,defaultZone, p_dstRule);
        switch(iPaddfull) {
            case 1: //Additional Parms date and format only
                dateText = dateText.substring(0,dateText.indexOf("UTC") - 1);
                break;
            case 2: //Additional Parms date and format UTC Time
                StringTokenizer oTokenator = new StringTokenizer(dateText, " ",false);
                dateText = oTokenator.nextToken();
                break;
        }
        return dateText;
    }

    public static String format(JDECalendar cal,
                                int iOutputFormat, String sformat,
                                int iFormatType,String defaultZone,DSTRule p_dstRule) throws JDECalendarException {

        String dateText = "";
        String sFormat = sformat;

        // 12 selects a 12-hour pattern with an AM/PM marker; any other type gives 24-hour time.
        // Both patterns end with a blank that later output relies on as the separator before an
        // appended offset.
        if (iFormatType == 12) {
            //With AM / PM reference
            sFormat = sformat + " hh:mm:ss a ";
        } else {
            //24 hour reference
            sFormat = sformat + " HH:mm:ss ";
        }
        DateFormat dateFormat = new SimpleDateFormat(sFormat);

        // iOutputFormat is an offset in minutes, with 999 treated as zero.
        if(iOutputFormat == 999) {
                iOutputFormat = 0;
        }
        // Integer division truncates toward zero: 330 gives hour 5 and minute 30, producing
        // "UTC+05:30". For -330 the hour is -5, which DecimalFormat writes as "-05", producing
        // "UTC-05:30".
        int ihour = iOutputFormat / 60;
        int imin = Math.abs(iOutputFormat % 60);
        String gmtoffset;
        DecimalFormat twoDigitsFormat = new DecimalFormat("00");

        if (ihour >= 0) {
            // Inside this branch, ihour <= 0 means exactly 0. A default zone other than "UTC" is
            // then used as-is, so 999 with "UTC-05:00" formats in UTC-05:00.
            if (ihour <= 0 && defaultZone != null &&
                !"UTC".equals(defaultZone.trim()))
                gmtoffset = defaultZone;
            else
                gmtoffset = "UTC" + "+" + twoDigitsFormat.format(ihour) + ":" +
                            twoDigitsFormat.format(imin);
        } else {
            gmtoffset = "UTC" + twoDigitsFormat.format(ihour) + ":" +
                        twoDigitsFormat.format(imin);
        }
        int year = cal.get(Calendar.YEAR);
        //SETTING THE TIME ZONE FOR CALENDAR FORMATING
        if(year < 1970) {
                dateText += cal.getFormattedTime(dateFormat, gmtoffset);
        } else {
            dateFormat.setTimeZone(getTimeZone(gmtoffset, p_dstRule));
            dateText += dateFormat.format(cal.getTime());
        }
        String fmtString = "";
        // In daylight time, the offset widened by getDisplayOffset is appended right after the
        // untrimmed text, relying on the pattern's trailing blank. It is returned without the
        // blank-format check.
        if( (year >= 1970) && (dateFormat.getTimeZone().inDaylightTime(cal.getTime()) )) {
            // append the offset adjusted for daylight saving
            fmtString = dateText + getDisplayOffset(gmtoffset, p_dstRule.getDstSavings());
            return fmtString;
        }
        // With a blank format string the offset is left off; otherwise it follows the trimmed
        // date-time after one blank.
        if (Statics.
            isNullOrBlank(sformat)) {
            fmtString = (dateText.trim() );
        } else {
            fmtString = (dateText.trim() + " " +
                         gmtoffset);
        }

        return fmtString;
    }

    /**
     * Expects "yyyyMMdd", optionally followed by a time and a "UTC" offset separated by blanks;
     * null or blank input returns null instead of throwing.
     */
    public static JDECalendar parseJDECalendarFromPO(String datestr)
        throws JDECalendarException {

        if(Statics.isNullOrBlank(datestr))
            return null;
        String timePart = null;
        String offsetPart = null;

        StringTokenizer oTokenator = new StringTokenizer(datestr, " ",
            false);
        String datePart = null;
        if(oTokenator.countTokens() == 1) {
            datePart = datestr;
        } else {
            datePart = oTokenator.nextToken();
            // Only the second token is read as time; later tokens matter only through the "UTC"
            // search below.
            timePart = oTokenator.nextToken();
            // An AM or PM suffix attached to the time is cut off here; the flags below record it
            // from the whole string.
            int i = timePart.indexOf("AM");
            if(i != -1) {
                timePart = timePart.substring(0, i);
            }
            i = timePart.indexOf("PM");
            if(i != -1) {
                timePart = timePart.substring(0, i);
            }
            i = datestr.indexOf("UTC");
            if(i != -1) {
                // The offset runs from the first "UTC" to the end of the string.
                offsetPart = datestr.substring(i, datestr.length()).trim();
            }
        }
        boolean isPM = false;
        boolean isAM = false;
        if(datestr.indexOf("PM") != -1) {
            isPM = true;
        }
        if(datestr.indexOf("AM") != -1) {
            isAM = true;
        }

        // The date part must be exactly eight characters, sliced as 4, 2 and 2 digits; a non-digit
        // raises NumberFormatException.
        if(!Statics.isNullOrBlank(datePart) && datePart.length() == 8) {
            String yyyy = datePart.substring(0, 4);
            String mm = datePart.substring(4, 6);
            String dd = datePart.substring(6, 8);

            // The offset is passed as both the explicit and the default offset, with a null rule.
            // No daylight adjustment happens, and a missing offset leaves the zone at -0:00.
            return parseJDECalendar(new SqlDate(Integer.valueOf(yyyy).intValue(),
                                                Integer.valueOf(mm).intValue(),
                                                Integer.valueOf(dd).intValue()),
                timePart, offsetPart, isAM, isPM,
                offsetPart, null);

        } else {
            throw new JDECalendarException(
                    "date string is null or blank or the right size:" +
                    datePart);
        }
    }

    //TO CALCULATE THE MINUTES IN BETWEEN
    public static double minuteBetween(long start, long end) {
        // Both times are cut to whole seconds by integer division before floor, so the result is
        // the difference in seconds divided by 60, as a fraction. A start of 150,000 ms and an end
        // of 0 give 2.5, and a later end gives a negative value.
        return (Math.floor((double) (start / 1000)) - Math.floor((double) (end / 1000))) / 60;
    }

    //TO CALCULATE THE SECONDS IN BETWEEN
    public static double secBetween(long start, long end) {
        // Seconds left over past whole minutes: 150 seconds apart gives 30. Java's remainder keeps
        // the sign, so 150 seconds the other way gives -30.
        return (Math.floor((double) (start / 1000)) - Math.floor((double) (end / 1000))) % 60;
    }

    //TO CHANGE THE DISPLAY OFFSET
    public static void changeDispTZ(JDECalendar date, String dispOffset, DSTRule p_dstRule)
        throws JDECalendarException {
        // getTimeZone runs first, so an invalid offset throws before either the zone or the
        // display offset of date is changed.
        date.setTimeZone(getTimeZone(dispOffset, p_dstRule));
        date.setDisplayOffset(dispOffset);
    }

    //TO CALCULATE THE TIME IN BETWEEN
    public static long timeBetween(JDECalendar startDate, JDECalendar endDate) {
        long endTime = endDate.getTimeMillis();
        long startTime = startDate.getTimeMillis();
        // Positive when startDate is later than endDate.
        return startTime - endTime;
    }

    //GET THE DISPLAY OFFSET
    public static String getDisplayOffset(String originalGMT, int pstOffsetChange) {
        // A missing, blank or bare "UTC" offset is treated as +00:00.
        if (null == originalGMT || originalGMT.trim().length() == 0 || "UTC".equals(originalGMT)) {
            originalGMT = "UTC+00:00";
        }
        // The sign is kept from the input, and only the magnitude changes, by sign times
        // pstOffsetChange. "UTC-08:00" with 3,600,000 ms gives 25,200,000 ms, shown as
        // "UTC-07:00".
        originalGMT = new StringTokenizer(originalGMT, "UTC").nextToken().trim();
        StringTokenizer tokens = new StringTokenizer(originalGMT, ":");
        String firstToken = tokens.nextToken();
        String plusMinus = firstToken.substring(0, 1);
        int sign = 1;

        if ("+".equals(plusMinus))
            sign = 1;
        else
            sign = -1;

        String hourString = firstToken.substring(1);
        String minString = tokens.nextToken();
        int i_hour = Integer.parseInt(hourString);
        int i_min = Integer.parseInt(minString);
        int offMillis = i_hour * 60 * 60 * 1000;
        offMillis += i_min * 60 * 1000;
        int newOffsetWithinDayMillis = offMillis + sign * pstOffsetChange;
        int hoursPart = newOffsetWithinDayMillis / 3600000;
        // Minutes are the remainder within the hour in whole minutes; leftover seconds in the
        // change are dropped.
        int minsPart = (newOffsetWithinDayMillis % 3600000) / 60000;

        String signStr = plusMinus;
        String newHour = "";

        // A one-digit hour gets a leading zero, so 7 becomes "07".
        if (hoursPart > -10 && hoursPart < 10) {
            String hourText = new Integer(hoursPart).toString();
            newHour += "0" + hourText.charAt(0);

        } else {
            newHour = new Integer(hoursPart).toString();
        }

        String newMin = "";

        if (minsPart > -10 && minsPart < 10) {
            // Minutes are written without a sign and padded to two digits.
            String minText = new Integer(Math.abs(minsPart)).toString();
            newMin += "0" + minText;

        } else {
            newMin = new Integer(Math.abs(minsPart)).toString();
        }
        return new String("UTC" + signStr + newHour + ":" + newMin);
    }

    //TO CALCULATE THE TIME.
    private static String calcTime(String stime) {
        // Removes an AM or PM suffix and everything after it, so "08:30:00PM" becomes "08:30:00";
        // text without either is returned unchanged.
        String timePart = stime;
        int i = timePart.indexOf("AM");
        if(i != -1) {
            timePart = timePart.substring(0, i);
        }
        i = timePart.indexOf("PM");
        if(i != -1) {
            timePart = timePart.substring(0, i);
        }
        return timePart;
    }

    //TO CALCULATE THE OFFSET
    private static String calcOffset(String datestr) {
        // Takes everything from the first "UTC" to the end, dropping one closing parenthesis, so
        // "(UTC+05:30)" yields "UTC+05:30"; returns null when there is no "UTC". The input is
        // expected to be trimmed already, since the end index comes from the trimmed length.
        String offsetPart = null;
        int i = datestr.indexOf("UTC");
        if(i != -1) {
            int size = datestr.trim().length();
            if(datestr.charAt(size - 1) == ')') {
                size--;
            }
            offsetPart = datestr.substring(i, size);
        }
        return offsetPart;
    }

    //TO GET OFFSET FROM TIMEZONE
    public static String getDayLightSavingTimeZone(SqlDate date, String dispOffset, DSTRule p_dstRule)
        throws JDECalendarException {
        // getTimeZone validates dispOffset first, so an invalid offset throws here.
        TimeZone tzone = getTimeZone(dispOffset, p_dstRule);
        String tzoffset = dispOffset;
        // Dates before 1970 always keep dispOffset. Later dates in daylight time get it widened by
        // the rule's savings, so "UTC+01:00" becomes "UTC+02:00" with one hour.
        if((date.getOfYear() >= 1970) && (tzone.inDaylightTime(date))) {
            // use the offset adjusted for daylight saving
            tzoffset = JDECalendarUtil.getDisplayOffset(dispOffset,
                p_dstRule.getDstSavings());
        }
        return tzoffset;
    }

    //TO SHIFT THE DATE OBJECT TO THE APPROPRIATE TIME ZONE OFFSET
    public static void shiftTimeFromTimeZone(JDECalendar date, String tzoffset,
                                             DSTRule p_dstRule) {

        // The clone is rezoned and read, so date keeps its own zone and only has its
        // year-to-second fields overwritten.
        JDECalendar tempNewDate = (JDECalendar) date.clone();
        TimeZone tzone = null;
        try {
            tzone = getTimeZone(tzoffset, p_dstRule);
        }
        catch(JDECalendarException e) {
            // An offset that getTimeZone rejects falls back to JDECalendar.getTimeZone, without
            // the daylight rule, and the error is logged instead of thrown.
            tzone = JDECalendar.getTimeZone(tzoffset);
            StringBuffer sbLog = new StringBuffer(286);
            sbLog.append( "JDECalendarUtil.shiftTimeFromTimeZone: ");
            sbLog.append( "get day light saving time zone failed, ");
            sbLog.append( "caught JDECalendarException: ");
            sE1Logger.severe(LogUtils.SYS_BASE, sbLog.toString(), null, null, e );
        }

        // Only the clone's zone changes; the fields read from it next are written into date as
        // plain values.
        tempNewDate.setTimeZone(tzone);

        //CONVERTING TO GMT
        date.set(tempNewDate.get(Calendar.YEAR),
                 tempNewDate.get(Calendar.MONTH),
                 tempNewDate.get(Calendar.DATE),
                 tempNewDate.get(Calendar.HOUR_OF_DAY),
                 tempNewDate.get(Calendar.MINUTE),
                 tempNewDate.get(Calendar.SECOND));
    }

    /** This routine adjusts the current millisecond to reflect the rawoffset
     * for the date JDECalendar passed in. It also adjust the millisecond for the
     * daylightsaving offsets for the date JDECalendar passed in.
     *
     * @param date The object that holds the millisecond and the dispOffset.
     *             The millisecond is adjusted for the offset and the
     *             dispOffset set by the user.
     * @param dispOffset The dispOffset for the date object.
     */
    public static void adjustTimeZoneOffsetForDST(JDECalendar date, String dispOffset, DSTRule p_dstRule) {

        // The clone keeps the original time for the comparison at the end, since date is reset
        // below.
        JDECalendar dispDate = (JDECalendar) date.clone();

        SqlDate tempSqlDate = date.convertToSqlDate();

        String tzoffset = null;

        //GETTING THE ACTUAL OFFSET FOR THE DATE
        try {
            tzoffset = getDayLightSavingTimeZone(tempSqlDate, dispOffset, p_dstRule);
        }
        catch(JDECalendarException e) {
            // If the rule-aware offset fails, the plain display offset is used and the error is
            // only logged.
            tzoffset = dispOffset;
            StringBuffer sbLog = new StringBuffer(286);
            sbLog.append( "JDECalendarUtil.adjustTimeZoneOffsetForDST: ");
            sbLog.append( "get day light saving time zone failed, ");
            sbLog.append( "caught JDECalendarException: ");
            sE1Logger.severe(LogUtils.SYS_BASE, sbLog.toString(), null, null, e );
        }

        // date is reset to midnight of its own day before the raw offset is subtracted.
        date.set(dispDate.get(Calendar.YEAR),
                 dispDate.get(Calendar.MONTH),
                 dispDate.get(Calendar.DATE),
                 0, 0, 0);

        //CALCULATING THE ACTUAL OFFSET
        int toffset = JDECalendar.getTimeZone(tzoffset).getRawOffset();

        //CONVERTING TO GMT
        date.add(Calendar.MILLISECOND, -toffset);

        // Only "UTC", or an offset with '+' after its first character such as "UTC+05:30", is
        // checked; a bare "+05:30" has the sign at index 0 and is skipped. With "UTC+05:30",
        // midnight minus 5.5 hours falls before the original time, so date gets advanceDate(1, 0,
        // 0).
        if((dispOffset.equals("UTC") || dispOffset.indexOf("+") > 0)) {
            if(dispDate.after(date)) {
                    date.advanceDate(1, 0, 0);
            }
        }
    }
}
