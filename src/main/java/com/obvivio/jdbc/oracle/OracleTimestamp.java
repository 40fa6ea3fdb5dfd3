/*
 * Turns the raw bytes in data into year, month, day, time and nanosecond fields, and renders them
 * as text or as a java.sql.Timestamp. Each uncached conversion calls decodeFields first, so its
 * result comes from the current bytes. The full-length string and the calendar-free Timestamp
 * share the cached slot, with cacheType saying which one is held. Truncated strings and Timestamps
 * built on a caller's calendar are never stored.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.oracleutil.TextUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class OracleTimestamp extends DateValue {
    private static String footprint = "$Revision: #2 $";
    /**
     * Nanoseconds taken from the four bytes after the first seven; zero when length is seven or
     * less.
     */
    int nanos;

    public OracleTimestamp(OracleTimestamp v) {
        super(v);
    }

    public OracleTimestamp(OracleImplConnection connection, ColumnDescriptor descriptor) {
        super(connection, 157, descriptor, 11);
        sqlType = descriptor.getSqlType();
    }

    public OracleTimestamp(OracleImplConnection connection, int internalType, ColumnDescriptor descriptor, int byteCount) {
        super(connection, internalType, descriptor, byteCount);
        sqlType = descriptor.getSqlType();
    }

    @Override
    public DataValue duplicate() throws SQLException {
        return new OracleTimestamp(this);
    }

    @Override
    void decodeFields() {
        // Both bytes are read unsigned and offset by 100: bytes 110 and 103 give (110-100)*100 +
        // (103-100) = 1003. A first byte below 100 gives a negative year.
        year = ((data[0] >= 0 ? data[0] : 256 + data[0]) - 100) * 100 +
                   ((data[1] >= 0 ? data[1] : 256 + data[1]) - 100);
        // Month becomes zero-based to suit Calendar, while hour, minute and second are each stored
        // with an offset of one.
        month = data[2] - 1;
        day = data[3];
        hour = data[4] - 1;
        minute = data[5] - 1;
        second = data[6] - 1;
        if (length > 7) {
            // Bytes 7 to 10 form the fraction in big-endian order, and each byte is made unsigned
            // before it is shifted.
            nanos = ((data[7] >= 0 ? data[7] : 256 + data[7]) << 24) + ((data[8] >= 0 ? data[8] : 256 + data[8]) << 16) +
                         ((data[9] >= 0 ? data[9] : 256 + data[9]) << 8) + (data[10] >= 0 ? data[10] : 256 + data[10]);
        }
        else
            nanos = 0;
    }

    @Override
    public String getString(int max, ConversionContext cc) throws SQLException {
        if (isNull)
            return null;
        // Clearing the sign bit maps -1 to 0x7fffffff, the no-limit case. Only that path caches
        // the string.
        max &= 0x7fffffff;
        if (max == 0x7fffffff) {
            if (cacheType == TYPE_STRING)
                return (String)cached;
            String text = formatText();
            cached = text;
            cacheType = TYPE_STRING;
            return text;
        }
        else
        {
            String text;
            if (cacheType == TYPE_STRING)
                text = (String)cached;
            else
                text = formatText();
            // A limited call may reuse the cached string but never caches its own prefix.
            if (max < text.length())
                text = text.substring(0, max);
            return text;
        }
    }

    @Override
    String formatText() {
        decodeFields();
        if (charBuffer == null)
            charBuffer = new char[30];
        int numdigits = year <= 9999 ? 4 : year <= 99999 ? 5 : 6;
        int idx = TextUtil.appendDigits(charBuffer, 0, year, numdigits);
        charBuffer[idx++] = '-';
        idx = TextUtil.appendNumber(charBuffer, idx, month + 1);
        charBuffer[idx++] = '-';
        idx = TextUtil.appendNumber(charBuffer, idx, day);
        charBuffer[idx++] = ' ';
        idx = TextUtil.appendNumber(charBuffer, idx, hour);
        charBuffer[idx++] = ':';
        idx = TextUtil.appendNumber(charBuffer, idx, minute);
        charBuffer[idx++] = ':';
        idx = TextUtil.appendNumber(charBuffer, idx, second);
        charBuffer[idx++] = '.';
        // A fraction of 500000000 is written as nine digits and trimmed to 5, so the seconds read
        // like 45.5. A zero fraction prints as 0.
        if (nanos > 0) {
            idx = TextUtil.appendDigits(charBuffer, idx, nanos, 9);
            // Drop trailing zeros of the fraction.
            for (; charBuffer[idx - 1] == '0'; idx--);
        }
        else
            charBuffer[idx++] = '0';
        return new String(charBuffer, 0, idx);
    }

    @Override
    public Timestamp getTimestamp(ConversionContext cc) {
        if (isNull)
            return null;
        // Only a Timestamp cached by this method is returned; a cached string is replaced.
        if (cacheType == TYPE_TIMESTAMP)
            return (Timestamp)cached;
        decodeFields();
        Calendar cal = getCalendar();
        cal.clear();
        int era = GregorianCalendar.AD;
        // Negative years become positive with era BC.
        if (year < 0) {
            // This overwrites the decoded year, which the next decodeFields call restores from
            // data.
            year = -year;
            era = GregorianCalendar.BC;
        }
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.ERA, era);
        Timestamp sqlTs = new Timestamp(cal.getTimeInMillis());
        sqlTs.setNanos(nanos);
        cached = sqlTs;
        cacheType = TYPE_TIMESTAMP;
        return sqlTs;
    }

    @Override
    public Timestamp getTimestamp(Calendar cal, ConversionContext cc) throws SQLException {
        if (isNull)
            return null;
        decodeFields();
        // Clears the caller's calendar; the result is not cached because it depends on that
        // calendar. Negative years become BC with a positive year, as in getTimestamp.
        cal.clear();
        if (year < 0) {
            year = -year;
            cal.set(Calendar.ERA, GregorianCalendar.BC);
        }
        cal.set(year, month, day, hour, minute, second);
        Timestamp sqlTs = new Timestamp(cal.getTimeInMillis());
        sqlTs.setNanos(nanos);
        return sqlTs;
    }
}
