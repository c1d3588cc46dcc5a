/*
 * Builds a Date from calendar fields and prints it as MM/dd/yyyy; month is zero-based, so month 0
 * is January.
 */
package com.brivoza.system.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class JdeDate extends Date
{
	static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	public JdeDate (int year, int month, int day)
	{
		GregorianCalendar c = new GregorianCalendar(year, month, day);
		setTime(c.getTime().getTime());
	}

	@Override
    public String toString()
	{
		String rval;
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while its zone is
		// reset to the current default and used.
		synchronized(formatter)
		{
			formatter.setTimeZone(TimeZone.getDefault());
			rval = formatter.format(this);
		}
		return rval;
	}
}
