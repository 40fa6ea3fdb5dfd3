/*
 * Reads a timestamp value that carries no zone, of 7 or 11 bytes, and reuses the base accessor's
 * Date, Time and Timestamp conversions, which call the decodeFields defined here. decodeFields
 * unpacks the bytes into the inherited fields and takes the zone offsets from the connection.
 * formatText calls it, shifts the time by those offsets and writes "yyyy-mm-dd hh:mm:ss.f" with
 * trailing fraction zeros removed. getString caches the full text and truncates copies on request.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.oracleutil.TextUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampAccessor extends TimestampBaseAccessor
{
	private static String footprint = "$Revision: #1 $";

	public TimestampAccessor(TimestampAccessor copy)
	{

		super(copy);
	}

	public TimestampAccessor(OracleImplConnection conn, ColumnDescriptor cd)
	{

		// Passes 11 bytes, the most decodeFields reads here (bytes 0 to 10), where the base class
		// passes 13.
		super(conn, 159, cd, 11);
	}

	@Override
	protected void initScale(int sqlType, int precision, int declaredScale)
	{

		// Unlike the base class, no 7 characters are subtracted for a zone suffix, because
		// formatText here writes none; precision 26 gives scale 6.
		scale = precision - 20;

		if (scale < 0)
			scale = 0;
	}

	@Override
	public DataValue duplicate() throws SQLException
	{

		return new TimestampAccessor(this);
	}

	@Override
	final void decodeFields()
	{
		byte[] rawBuf = data; // the value bytes

		// Bytes are read as unsigned 0..255: bytes 120 and 105 give 100*20 + 5 = 2005. Month,
		// hour, minute and second subtract 1, with month landing in Calendar's 0-based numbering;
		// day is taken as is.
		year = (100 * ((rawBuf[0] < 0 ? rawBuf[0] + 256 : rawBuf[0]) - 100))
				+ ((rawBuf[1] < 0 ? rawBuf[1] + 256 : rawBuf[1]) - 100);

		month = rawBuf[2] - 1;
		day = rawBuf[3];
		hour = rawBuf[4] - 1;
		minute = rawBuf[5] - 1;
		second = rawBuf[6] - 1;

		// Only values longer than 7 bytes carry a fraction, read big-endian from bytes 7..10; a
		// 7-byte value gets 0.
		if (length > 7)
			nanos = ((rawBuf[7] >= 0 ? rawBuf[7] : 256 + rawBuf[7]) << 24)
			+ ((rawBuf[8] >= 0 ? rawBuf[8] : 256 + rawBuf[8]) << 16)
			+ ((rawBuf[9] >= 0 ? rawBuf[9] : 256 + rawBuf[9]) << 8)
			+ (rawBuf[10] >= 0 ? rawBuf[10] : 256 + rawBuf[10]);
		else
			nanos = 0;

		// no zone in the value: the offsets come from the connection
		hourOffset = connection.implConnection.getTimezoneHourDiff();

		minuteOffset = connection.implConnection.getTimezoneMinuteDiff();
	}

	@Override
	public String getString(int maxLength, ConversionContext cc) throws SQLException
	{

		if (isNull)
			return null;

		// Masking clears the sign bit, so -1 becomes Integer.MAX_VALUE and takes the caching path,
		// and other negative limits become large ones that never truncate.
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
	final String formatText()
	{

		decodeFields();

		// Clearing first removes fields left from earlier settings, such as a BC era or
		// milliseconds.
		Calendar calendar = getCalendar();
		calendar.clear();
		// A negative year is set as BC with its absolute value, and the text gets a leading '-'.
		if (year < 0)
		{
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			calendar.set(-year, month, day, hour, minute, second);
		}
		else
			calendar.set(year, month, day, hour, minute, second);

		// Adding after setting lets Calendar carry across day, month and year boundaries: hour 23
		// plus an offset of 2 becomes 01 of the next day.
		calendar.add(Calendar.HOUR, hourOffset);
		calendar.add(Calendar.MINUTE, minuteOffset);

		// nanos is divided in place so only scale digits remain: scale 6 turns 123456000 into
		// 123456. powersOfTen has ten entries, so scale must lie in 0..9; later conversions see
		// the full value again because each runs decodeFields first.
		int mod = powersOfTen[scale];

		if (nanos != 0)
			nanos = nanos / mod;

		// Sized once: 21 characters for sign, date, time and point, plus the fraction digits (at
		// least one).
		if (charBuffer == null)
			charBuffer = new char[22 + scale];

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

		if (nanos == 0)
			charBuffer[pos++] = '0';
		else
		{
			// With scale 6 and nanos 500000000 the digits "500000" are written and trimmed to "5";
			// a nonzero nanos always has a nonzero digit, so trimming stops before the point.
			pos = TextUtil.appendDigits(charBuffer, pos, nanos, scale);

			// drop trailing zeros of the fraction
			while (charBuffer[pos - 1] == '0')
				pos--;
		}

		return new String(charBuffer, 0, pos);
	}
}
