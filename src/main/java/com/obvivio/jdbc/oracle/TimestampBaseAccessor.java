/*
 * Converts a 13-byte timestamp-with-zone value into String, Date, Time and Timestamp, and carries
 * the column's fractional-second scale through serialization and copies. Each conversion first
 * calls decodeFields, which refills the inherited year..second and nanos fields and the two
 * offsets, then sets those fields in a calendar from getCalendar and adds the offsets with
 * Calendar arithmetic. Date, Time and Timestamp results made without a caller's calendar are
 * rebuilt in defaultZoneCalendar and cached in the single cached/cacheType pair, so converting to
 * another type replaces the earlier cached value. getObject picks the conversion from the column's
 * SQL type.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.oracleutil.TextUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimestampBaseAccessor extends OracleTimestamp 
{
	private static String footprint = "$Revision: #2 $";

	/**
	 * Set by decodeFields and added to the calendar in every conversion; formatText replaces a
	 * negative hour with its absolute value once it has written the sign.
	 */
	int hourOffset;
	int minuteOffset;
	/**
	 * Number of fraction digits formatText writes; set by initScale and carried by the copy
	 * constructor, writeTo/readFrom and copyFrom. It indexes powersOfTen, so it must stay within
	 * 0..9.
	 */
	int scale;
	/**
	 * Calendar in the JVM default zone, made once per accessor and reused by getDate, getTime and
	 * getTimestamp to turn shifted wall-clock fields into milliseconds.
	 */
	Calendar defaultZoneCalendar = new GregorianCalendar();
	/**
	 * Divisor for each scale: scale s keeps the first s of nine fraction digits, so scale 3
	 * divides by 1000000.
	 */
	static int[] powersOfTen = {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};

	public TimestampBaseAccessor(TimestampBaseAccessor copy)
	{

		super(copy);

		scale = copy.scale;
	}

	public TimestampBaseAccessor(OracleImplConnection conn, ColumnDescriptor cd)
	{

		// Passes 13 bytes, matching bytes 0..12 read by decodeFields.
		super(conn, 158, cd, 13);

		// sqlType is kept for getObject, which picks a conversion from it.
		sqlType = cd.getSqlType();

		initScale(cd.getSqlType(), cd.getPrecision(), cd.getScale());
	}

	public TimestampBaseAccessor(OracleImplConnection conn, int internalType,
	                             ColumnDescriptor cd, int byteCount)
	{

		super(conn, internalType, cd, byteCount);

		sqlType = cd.getSqlType();

		initScale(cd.getSqlType(), cd.getPrecision(), cd.getScale());
	}

	@Override
	final Calendar createCalendar()
	{

		// GMT has no daylight-saving changes, so setting and shifting fields in this calendar
		// never skips or repeats an hour.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	protected void initScale(int sqlType, int precision, int declaredScale)
	{

		// The widths subtracted match formatText's output: 20 characters for "yyyy-mm-dd
		// hh:mm:ss." and 7 for " +hh:mm" unless the type is TIMESTAMP. Precision 33 on a zoned
		// column gives 33 - 27 = 6; a negative result is clamped to 0.
		scale = precision - 20
		        - ((sqlType == Types.TIMESTAMP) ? 0 : 7);

		if (scale < 0)
			scale = 0;
	}

	@Override
	public void writeTo(PacketWriter pw) throws SQLException
	{

		// scale is written after the inherited fields, so readFrom must read it back last, in the
		// same order.
		super.writeTo(pw);

		pw.writeInt(scale);
	}

	@Override
	public void readFrom(ColumnMeta cm) throws SQLException
	{

		super.readFrom(cm);

		scale = cm.readInt();
	}

	@Override
	public void copyFrom(DataValue ca) throws SQLException
	{

		super.copyFrom(ca);

		// ca must be a TimestampBaseAccessor; any other DataValue raises ClassCastException after
		// super.copyFrom has already run.
		scale = ((TimestampBaseAccessor) ca).scale;
	}

	@Override
	public DataValue duplicate() throws SQLException
	{

		return new TimestampBaseAccessor(this);
	}

	@Override
	void decodeFields()
	{
		byte[] rawBuf = data; // the value bytes

		year = (100 * ((rawBuf[0] < 0 ? rawBuf[0] + 256 : rawBuf[0]) - 100))
		+ ((rawBuf[1] < 0 ? rawBuf[1] + 256 : rawBuf[1]) - 100);

		month = rawBuf[2] - 1;
		day = rawBuf[3];
		hour = rawBuf[4] - 1;
		minute = rawBuf[5] - 1;
		second = rawBuf[6] - 1;
		// Here the fraction is always present and read big-endian from bytes 7..10.
		nanos = ((rawBuf[7] >= 0 ? rawBuf[7] : 256 + rawBuf[7]) << 24)
		        + ((rawBuf[8] >= 0 ? rawBuf[8] : 256 + rawBuf[8]) << 16)
		        + ((rawBuf[9] >= 0 ? rawBuf[9] : 256 + rawBuf[9]) << 8)
		        + (rawBuf[10] >= 0 ? rawBuf[10] : 256 + rawBuf[10]);

		// adjustTimezone runs before bytes 11 and 12 are read below, so any change it makes to
		// rawBuf is what the offsets come from.
		if (((rawBuf[11]) & (byte) 0x80) != 0)
		{
			// Is there a timezone region ID specified ?
			connection.implConnection
			.adjustTimezone(rawBuf);
		}

		// Byte 11 minus 20 and byte 12 minus 60 give signed offsets: 25 and 90 give +5 hours and
		// +30 minutes, 15 and 30 give -5 and -30.
		hourOffset = rawBuf[11] - 20;

		minuteOffset = rawBuf[12] - 60;
	}

	@Override
	public String getString(int maxLength, ConversionContext cc) throws SQLException
	{

		if (isNull)
			return null;

		// The mask turns -1 into Integer.MAX_VALUE, the untruncated, cached case; other negative
		// limits become large ones that never truncate.
		maxLength = maxLength & Integer.MAX_VALUE;

		if (maxLength == Integer.MAX_VALUE)
		{
			if (cacheType == TYPE_STRING)
				return (String) cached;

			String text = formatText();

			cached = text;
			cacheType = TYPE_STRING;

			return text;
		}

		String ret;

		if (cacheType == TYPE_STRING)
			ret = (String) cached;
		else
			ret = formatText();

		if (maxLength < ret.length())
			ret = ret.substring(0, maxLength);

		return ret;
	}

	@Override
	String formatText()
	{

		// Decoding afresh each time also undoes the in-place division of nanos and the absolute
		// value of hourOffset left by an earlier call.
		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		if (year < 0)
		{
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			calendar.set(-year, month, day, hour, minute, second);
		}
		else
			calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// Scale 6 turns nanos 123456789 into 123456, written as exactly 6 digits; unlike the
		// zone-less subclass, trailing zeros stay.
		int mod = powersOfTen[scale];

		if (nanos != 0)
			nanos = nanos / mod;

		// Sized once: 28 characters for year sign, date, time, point, space, sign and hh:mm, plus
		// the fraction digits (at least one).
		if (charBuffer == null)
			charBuffer = new char[29 + scale];

		int pos = 0;
		if (year < 0)
			charBuffer[pos++] = '-';

		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.YEAR), 4);
		charBuffer[pos++] = '-';
		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.MONTH) + 1, 2);
		charBuffer[pos++] = '-';
		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.DAY_OF_MONTH), 2);
		charBuffer[pos++] = ' ';
		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.HOUR_OF_DAY), 2);
		charBuffer[pos++] = ':';
		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.MINUTE), 2);
		charBuffer[pos++] = ':';
		pos = TextUtil.appendDigits(charBuffer, pos, calendar.get(Calendar.SECOND), 2);
		charBuffer[pos++] = '.';
		pos = TextUtil.appendDigits(charBuffer, pos, nanos, scale);
		charBuffer[pos++] = ' ';

		// Every offset gets its sign, taken from the minutes when the hour is 0.
		if (hourOffset < 0 || (hourOffset == 0 && minuteOffset < 0))
		{
			charBuffer[pos++] = '-';
			hourOffset = Math.abs(hourOffset);
		}
		else
			charBuffer[pos++] = '+';

		// Offsets -5 and -30 produce "-05:30"; offsets 0 and -30 produce "-00:30".
		pos = TextUtil.appendDigits(charBuffer, pos, hourOffset, 2);
		charBuffer[pos++] = ':';
		pos = TextUtil.appendDigits(charBuffer, pos, Math.abs(minuteOffset), 2);

		return new String(charBuffer, 0, pos);
	}

	/**
	 * maxLength is not used; a cached Date is returned for any limit.
	 */
	@Override
	public Date getDate(int maxLength, ConversionContext cc) throws SQLException
	{

		if (isNull)
			return null;

		if (cacheType == TYPE_DATE)
			return (Date) cached;

		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// The shifted fields are set again in defaultZoneCalendar, so the Date is that
		// wall-clock time in the JVM zone. Clearing first drops the milliseconds and era left in it.
		defaultZoneCalendar.clear();
		defaultZoneCalendar.set(calendar.get(Calendar.YEAR),
		              calendar.get(Calendar.MONTH),
		              calendar.get(Calendar.DAY_OF_MONTH),
		              calendar.get(Calendar.HOUR_OF_DAY),
		              calendar.get(Calendar.MINUTE),
		              calendar.get(Calendar.SECOND));

		Date ret = new Date(defaultZoneCalendar.getTimeInMillis());

		cached = ret;
		cacheType = TYPE_DATE;

		return ret;
	}

	@Override
	public Date getDate(int maxLength, Calendar cal, ConversionContext cc) throws SQLException {

		if (isNull)
			return null;

		// Nothing is read from or written to the cache, so every call decodes the bytes again.
		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// Like the form without a calendar, but the fields go into the caller's calendar (cleared
		// first), which keeps them afterwards. Nothing is cached.
		cal.clear();
		cal.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));	             

		Date ret = new Date(cal.getTimeInMillis());

		return ret;  
	}
	
	@Override
	public Time getTime(int maxLength, ConversionContext cc) throws SQLException
	{

		if (isNull)
			return null;

		// A cached Time is returned for any maxLength, and only while no other type has replaced
		// it.
		if (cacheType == TYPE_TIME)
			return (Time) cached;

		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		defaultZoneCalendar.clear();
		defaultZoneCalendar.set(calendar.get(Calendar.YEAR),
		              calendar.get(Calendar.MONTH),
		              calendar.get(Calendar.DAY_OF_MONTH),
		              calendar.get(Calendar.HOUR_OF_DAY),
		              calendar.get(Calendar.MINUTE),
		              calendar.get(Calendar.SECOND));
		
		Time ret = new Time(defaultZoneCalendar.getTimeInMillis());

		cached = ret;
		cacheType = TYPE_TIME;

		return ret;
	}

	@Override
	public Time getTime(int maxLength, Calendar cal, ConversionContext cc) throws SQLException
	{

		if (isNull)
			return null;

		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// The caller's calendar, cleared first, decides the zone of the result and keeps the
		// fields. Nothing is cached.
		cal.clear();
		cal.set(calendar.get(Calendar.YEAR),
		        calendar.get(Calendar.MONTH),
		        calendar.get(Calendar.DAY_OF_MONTH),
		        calendar.get(Calendar.HOUR_OF_DAY),
		        calendar.get(Calendar.MINUTE),
		        calendar.get(Calendar.SECOND));

		Time ret = new Time(cal.getTimeInMillis());

		return ret;
	}

	@Override
	public Timestamp getTimestamp(ConversionContext cc)
	{

		if (isNull)
			return null;

		if (cacheType == TYPE_TIMESTAMP)
			return (Timestamp) cached;

		decodeFields();

		Calendar calendar = getCalendar();
		
		calendar.clear();
		
		// For BC the year field is made positive.
		int era = GregorianCalendar.AD;
		
		if (year < 0) 
		{
			year = -year;
			era = GregorianCalendar.BC;
		}

		calendar.set(year, month, day, hour, minute, second);

		// The era is set after the fields and before the offsets are added, so the additions count
		// within the right era: year -44 is set as year 44, BC.
		calendar.set(Calendar.ERA, era);
		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// defaultZoneCalendar is not cleared here; copying the era explicitly keeps a BC era from
		// an earlier value from carrying into an AD one, because set(...) leaves ERA untouched.
		defaultZoneCalendar.set(calendar.get(Calendar.YEAR),
		              calendar.get(Calendar.MONTH),
		              calendar.get(Calendar.DAY_OF_MONTH),
		              calendar.get(Calendar.HOUR_OF_DAY),
		              calendar.get(Calendar.MINUTE),
		              calendar.get(Calendar.SECOND));
		defaultZoneCalendar.set(Calendar.ERA, calendar.get(Calendar.ERA));
		
		// setNanos throws IllegalArgumentException when the four fraction bytes give a value
		// outside 0..999999999.
		Timestamp ret = new Timestamp(defaultZoneCalendar.getTimeInMillis());

		// setNanos replaces the whole fractional second, so milliseconds left in defaultZoneCalendar are
		// dropped. nanos is the full, undivided value here.
		ret.setNanos(nanos);

		cached = ret;
		cacheType = TYPE_TIMESTAMP;

		return ret;
	}

	@Override
	public Timestamp getTimestamp(Calendar cal, ConversionContext cc) throws SQLException {
		if (isNull)
			return null;

		decodeFields();
		
		Calendar calendar = getCalendar();

		calendar.clear();
		// Negative years become BC with a positive year, as in getTimestamp.
		if (year < 0)
		{
			year = -year;
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
		}
		calendar.set(year, month, day, hour, minute, second);

		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// cal is not cleared; the era is copied next, and setNanos below replaces any milliseconds
		// it held. Nothing is cached.
		cal.set(calendar.get(Calendar.YEAR),
		        calendar.get(Calendar.MONTH),
		        calendar.get(Calendar.DAY_OF_MONTH),
		        calendar.get(Calendar.HOUR_OF_DAY),
		        calendar.get(Calendar.MINUTE),
		        calendar.get(Calendar.SECOND));
		cal.set(Calendar.ERA, calendar.get(Calendar.ERA));
		
		Timestamp ret = new Timestamp(cal.getTimeInMillis());
		ret.setNanos(nanos);

		return ret;
	}
	
	/**
	 * maxLength and numericScale are only passed on to the inherited conversion.
	 */
	@Override
	public Object getObject(int maxLength, int maxCharLength, int numericScale,
	                        BaseConnection conn, ConversionContext cc)
	throws SQLException
	{

		// TIMESTAMP and VARCHAR targets are served directly
		if (sqlType == Types.TIMESTAMP)
			return getTimestamp(cc);
		// The second argument is the character limit (DataValue.getObject's maxCharLength); the
		// third is a scale, not a length.
		if (sqlType == Types.VARCHAR)
			return getString(maxCharLength, cc);
		
		// Any other type falls back to the inherited conversion.
		return super.getObject(maxLength, maxCharLength, numericScale, conn, cc);
	}
}
