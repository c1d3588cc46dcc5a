package com.brivoza.system.lib.dataformat;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.resource.UserPreference;
import com.brivoza.system.lib.DataConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts dates between their values and the text a user reads and types, following the
 * user's date preference (order such as MDE, DME or EMD, and separator).
 */
public class OWFormatValidator
{
	/**
	 * Only static methods; no instances are made.
	 */
	private OWFormatValidator()
	{
	}

	/**
	 * Parses a date typed in the user's format; a two-digit year below the century cut-off is
	 * taken as 20yy, any other as 19yy. Text that is not a date gives null.
	 */
	public static SqlDate string2Date(String text, UserPreference pref, int centuryCutOff)
	{
		SqlDate date;
		try
		{
			date = DataConverter.toDate(text, pref.getDateSeparator(), order(pref));
		}
		catch (ParseException e)
		{
			return null;
		}
		// Only years 0 to 99 are widened: with cut-off 50, "49" gives 2049 and "50" gives 1950.
		if (date != null && date.getOfYear() < 100)
		{
			int year = date.getOfYear() + (date.getOfYear() < centuryCutOff ? 2000 : 1900);
			date = new SqlDate(year, date.getOfMonth(), date.getOfDay());
		}
		return date;
	}

	/**
	 * Formats a date in the user's format, with a four-digit year or a two-digit one.
	 */
	public static String formatDate(SqlDate date, UserPreference pref, boolean fourDigitYear)
	{
		if (date == null)
			return "";
		return new SimpleDateFormat(datePattern(pref, fourDigitYear)).format(date);
	}

	/**
	 * Formats a date and time in the user's date format followed by the 24-hour time.
	 */
	public static String formatUTime(JDECalendar time, UserPreference pref)
	{
		if (time == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat(datePattern(pref, true) + " HH:mm:ss");
		// Uses the calendar's zone, not the JVM default, so the text shows the time in that zone.
		format.setTimeZone(time.getTimeZone());
		return format.format(time.getTime());
	}

	private static String order(UserPreference pref)
	{
		String order = pref.getDateFormat();
		// A missing preference becomes "", which datePattern turns into month, day, year.
		return (order == null) ? "" : order;
	}

	private static String datePattern(UserPreference pref, boolean fourDigitYear)
	{
		String sep = pref.getDateSeparator();
		if (sep == null || sep.length() == 0)
			sep = "/";
		String year = fourDigitYear ? "yyyy" : "yy";
		String order = order(pref).toUpperCase();
		// E.g. "DME" with "." and four digits gives "dd.MM.yyyy"; "E" or "Y" first puts the year
		// first.
		if (order.startsWith("D"))
			return "dd" + sep + "MM" + sep + year;
		if (order.startsWith("E") || order.startsWith("Y"))
			return year + sep + "MM" + sep + "dd";
		return "MM" + sep + "dd" + sep + year;
	}
}
