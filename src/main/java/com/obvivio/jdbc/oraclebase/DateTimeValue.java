package com.obvivio.jdbc.oraclebase;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date and time split into calendar fields (month zero-based, year positive with an era as in
 * GregorianCalendar) plus nanoseconds; the form DATE and TIMESTAMP values are encoded from.
 */
public class DateTimeValue
{
	private static String footprint = "$Revision: #1 $";

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
	private final int nanos;
	private final int era;

	/**
	 * The fields of ts in calendar cal (the default time zone when cal is null); cal is cleared
	 * and set.
	 */
	public DateTimeValue(Timestamp ts, Calendar cal)
	{
		if (cal == null)
			cal = new GregorianCalendar();
		cal.clear();
		cal.setTimeInMillis(ts.getTime());
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		era = cal.get(Calendar.ERA);
		nanos = ts.getNanos();
	}

	/**
	 * From fields: month zero-based, era GregorianCalendar.AD (1) or BC (0). cal is not used for
	 * the fields; it is accepted for the callers that pass the calendar they computed them in.
	 */
	public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos,
		int era, Calendar cal)
	{
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		this.era = era;
	}

	public int getYear()
	{
		return year;
	}

	/** The year with BC years negative, as Oracle stores it (44 BC is -44). */
	public int getSignedYear()
	{
		return era == GregorianCalendar.BC ? -year : year;
	}

	/** Zero-based month (January = 0). */
	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getSecond()
	{
		return second;
	}

	/** Fraction of the second in nanoseconds. */
	public int getNanos()
	{
		return nanos;
	}

	public int getEra()
	{
		return era;
	}
}
