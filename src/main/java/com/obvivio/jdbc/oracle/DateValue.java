package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.TextUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Column value for seven-byte date columns. Bytes are decoded on demand, and the last converted
 * result sits in one cache slot keyed by cacheType, so asking for another type replaces it.
 */
public class DateValue extends RawColumnData
    implements FetchTarget
{
    private static String footprint = "$Revision: #2 $";

    /**
     * Copy constructor. Only the first length bytes are copied into a buffer of the source's
     * size, and a null source (negative length) copies none. The cache is not copied; cacheType
     * stays 0, which matches no cache marker, so the copy converts afresh.
     */
    public DateValue( DateValue baseValue )
    {
        super( baseValue.connection,
               baseValue.getType(),
               baseValue.data.length );
        length = baseValue.length;
        if ( length > 0 )
        {
            System.arraycopy( baseValue.data, 0, data, 0, baseValue.length );
        }
        isNull = baseValue.isNull;
        sqlType = baseValue.sqlType;
    }

    public DateValue( OracleImplConnection conn,
                      ColumnDescriptor metaInfo )
    {
        // Seven bytes is exactly what decodeFields reads (indexes 0 to 6).
        super( conn.connection,
               156,
               7 );
        sqlType = metaInfo.getSqlType();
    }

    public DateValue( OracleImplConnection conn,
                      int internalType,
                      ColumnDescriptor metaInfo,
                      int byteCount )
    {
        // internalType goes to the superclass while sqlType still comes from metaInfo, so the two can
        // differ.
        super( conn.connection,
               internalType,
               byteCount );
        sqlType = metaInfo.getSqlType();
    }

    /**
     * Built once and reused by getTimestamp(ctx) until reset drops it.
     */
    final Calendar getCalendar()
    {
        if ( calendar == null )
        {
            calendar = createCalendar();
        }
        return calendar;
    }
        
    Calendar createCalendar()
    {
        return Calendar.getInstance();
    }
    
    @Override
    public void readFrom( ColumnMeta description )
        throws SQLException
    {
        // Clear the cache before restoring state so a conversion of the old bytes is never
        // returned.
        cached = null;
        cacheType = -1;
        super.readFrom( description );
    }

    /**
     * Must be called before readValue, readNext or skipValue, which all call binder.
     */
    public void setTarget( NetOperation operation )
    {
        binder = operation;
    }
    
    public void readValue( PacketReader reader )
        throws NetException,
               SQLException
    {
        // Read the raw bytes into the column buffer; a negative
        // length marks a null value.
        
        length = reader.readChunkedBytesAt( data, 0, data.length );
        binder.execute( reader );
        isNull = length < 0;
        // Drop the previous row's conversion; -1 matches no cache marker.
        cached = null;
        cacheType = -1;
    }

    public void readNext( PacketReader reader )
        throws NetException, 
               SQLException
    {
        // The reader may replace the buffer, so pass it
        // through a holder and take it back afterwards.
 
        rawHolder[0] =  data;
        // rawHolder is reused across calls, so no holder is allocated per row.
        length = reader.readChunkedBytes( rawHolder );
        data = rawHolder[0];

        binder.execute( reader );
        isNull = length < 0;
        cached = null;
        cacheType = -1;
    }
 
    public void readFrom( NetStream stream, int numBytes )
        throws NetException, 
               SQLException
    {
        // numBytes must fit in data; the null flag follows the count as in readValue.
        stream.readBytes( data, 0, numBytes );
        length = numBytes;
        isNull = length < 0;
        cached = null;
        cacheType = -1;
    }
    
    public void skipValue( BufferedPacketReader reader )
        throws NetException, 
               SQLException
    {
        reader.skipLengthBytes();
        binder.execute( reader );
    }

    /**
     * Makes getTimestamp(ctx) build a new calendar on its next call.
     */
    public void reset()
    {
        calendar = null;
    }

    @Override
    public void copyFrom( DataValue source )
        throws SQLException
    {
        super.copyFrom( source );
        // The cast requires source to be a DateValue.
        sqlType = ( ( DateValue ) source ).sqlType;
    }

    @Override
    public DataValue duplicate()
        throws SQLException
    {
        return new DateValue( this );
    }

    /**
     * Every getter calls this first, so the fields always match the current bytes. The year bytes
     * are read unsigned: a stored -56 counts as 200. Example: century byte 120 and year byte 124
     * give 20 * 100 + 24 = 2024; hour byte 11 gives 10.
     */
    void decodeFields()
    {
        // The year is stored as century and year-of-century,
        // each offset by 100.
        
        year = ( ( data[ 0 ] >= 0 ) ? data[ 0 ] : 256 + data[ 0 ] ) - 100;
        year *= 100;
        year += ( ( data[ 1 ] >= 0 ) ? data[ 1 ] : 256 + data[ 1 ] ) - 100;

        // The months are numbered from 0 (Jan) to 11 (Dec).
        // Day-of-month starts at 1, so leave it that way.
        
        month = data[ 2 ] - 1;
        day = data[ 3 ];
        
        // Hour, minute and second are each stored offset by one.

        hour = data[ 4 ] - 1;
        minute = data[ 5 ] - 1;
        second = data[ 6 ] - 1;
    }
    
    @Override
    public String getString(
               int maxLen,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }
        
        // Clearing the sign bit makes any negative maxLen mean no limit: -1 & 0x7FFFFFFF is
        // 0x7FFFFFFF.
        maxLen &= 0x7FFFFFFF;

        // For the usual case (not truncating), we merely
        // check the cache and update it on a miss.
        // Cache type 10 marks a cached String.
        
        if ( maxLen == 0x7FFFFFFF )
        {
            // Check for cache hit; if so just return
            // the cached object.

            if ( cacheType == TYPE_STRING )
            {
                return ( String ) cached;
            }
            
            // Put the string together, store it in the cache,
            // and return it to the client.

            String retvalString = formatText();

                cached = retvalString;
                cacheType = TYPE_STRING;
            return retvalString;

        }

        // Handle a truncation request.  See if we can use
        // a cached value or have to create one.

            String textValue;
        if ( cacheType == TYPE_STRING )
        {
            textValue = ( String ) cached;
        }

                // Otherwise create a new string; the cache is
        // not filled here.
        else
        {
            textValue = formatText();
        }
        
        // Apply the truncation constraint to the return value
        // and send it to the client.

        if ( maxLen < textValue.length() )
        {
            textValue = textValue.substring( 0, maxLen );
        }
        return textValue;
    }

    String formatText()
    {
        decodeFields();

                int intYear;
        int intDigits;

                // Allocate the character buffer on first use.

        if ( charBuffer == null )
        {
            charBuffer = new char[ 30 ];
        }

        //  Find out how many digits are needed to represent
        // the full year.

        intYear = year;
        // Example: 2024 gets 4 digits, 12345 gets 5.
        intDigits = ( intYear <= 9999 ) ? 4 : ( intYear <= 99999 ) ? 5 : 6;

                // Render the year.

        intDigits = TextUtil.appendDigits( charBuffer, 0, intYear, intDigits );
        charBuffer[ intDigits++ ] = '-';

                // Render the month, converting the zero-based
        // month into the user-visible number from one to twelve.

        intDigits = TextUtil.appendNumber( charBuffer,
                                      intDigits,
                                      month + 1 );
        charBuffer[ intDigits++ ] = '-';

                // Render the day and move to the time.

        intDigits = TextUtil.appendNumber( charBuffer, intDigits, day );
        charBuffer[ intDigits++ ] = ' ';

        // Render the time, inserting punctuation.

                intDigits = TextUtil.appendNumber( charBuffer, intDigits, hour );
        charBuffer[ intDigits++ ] = ':';
        intDigits = TextUtil.appendNumber( charBuffer, intDigits, minute );
        charBuffer[ intDigits++ ] = ':';
        intDigits = TextUtil.appendNumber( charBuffer, intDigits, second );

        // Put on a fake fraction of a second.

        charBuffer[ intDigits++ ] = '.';
        // Only seven bytes are decoded and none holds a fraction of a second, so the fraction is
        // always ".0".
        charBuffer[ intDigits++ ] = '0';

        return new String( charBuffer, 0, intDigits );
    }

    
    @Override
    public byte [] getBytes(
               int maxLen,
               CharacterConverter natNumFmt,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }
        
                try
        {
            int byteLen;

            // maxLen -1 returns the whole value; otherwise at most maxLen bytes, e.g. 4 of 7.
            if ( maxLen == -1 || length <= maxLen )
            {
                byteLen = length;
            }
            else
            {
                byteLen = maxLen;
            }

            byte [] dateBits = new byte[ byteLen ];
            System.arraycopy( data, 0, dateBits, 0, byteLen );
            return dateBits;
        }

        catch ( Exception e )
        {
            // Other failures, such as a negative array size from a maxLen below -1, become a
            // driver SQLException.
            if ( e instanceof SQLException )
            {
                throw ( SQLException ) e;
            }
            else
            {
                throw ctx.createException( 6024 );
            }
        }
    }

    @Override
    public java.sql.Date getDate(
               int maxLen,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }

                // See if a previously-converted object exists
        // (cache type 11 marks a cached Date).
        
        if ( cacheType == TYPE_DATE )
        {
            // Cache hit! the object gets returned directly.
            
            return ( java.sql.Date ) cached;
        }

        // Cache miss. Create the data object and
        // stash it in the cache.

        decodeFields();
        // The deprecated Date constructor counts years from 1900 (2024 becomes 124) and uses the
        // default time zone; the time of day is dropped.
        java.sql.Date dateValue = 
                    new java.sql.Date( year - 1900,
                        month,
                        day );
        cached = dateValue;
        cacheType = TYPE_DATE;
        return dateValue;
    }

    @Override
    public java.sql.Date getDate(
               int maxLen,
               Calendar cal,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }

        // Calendar-based results are not cached.
        
        decodeFields();
        // Clearing first zeroes fields not set below, such as milliseconds, instead of keeping the
        // caller's. The result depends on the caller's calendar, hence no caching.
        cal.clear();
        cal.set( year, month, day,
                    hour, minute, second );
        return new java.sql.Date( cal.getTimeInMillis() );
    }

    @Override
    public java.sql.Time getTime(
               int maxLen,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }

                // See if a previously-converted object exists
        // (cache type 12 marks a cached Time).
        
        if ( cacheType == TYPE_TIME )
        {
            // Cache hit! the object gets returned directly.
            
            return ( java.sql.Time ) cached;
        }

        // Cache miss. Create the data object and
        // stash it in the cache.

        decodeFields();
        // The deprecated Time constructor puts the time on 1970-01-01 in the default time zone.
        java.sql.Time timeValue = 
                    new java.sql.Time( hour, minute, second );
        cached = timeValue;
        cacheType = TYPE_TIME;
        return timeValue;
    }

    @Override
    public java.sql.Time getTime(
               int maxLen,
               Calendar cal,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }

        // Calendar-based results are not cached.
        
        decodeFields();
        cal.clear();
        // Fix the date part at 1970-01-01, as the constructor without a calendar does.
        cal.set( 1970, 0, 1, 
                    hour, minute, second );
        return new java.sql.Time( cal.getTimeInMillis() );
    }

    @Override
    public java.sql.Timestamp getTimestamp(
            ConversionContext ctx )
        {
        if ( isNull )
        {
            return null;
        }
        
        // See if a previously-converted object exists
        // (cache type 13 marks a cached Timestamp).
        
        if ( cacheType == TYPE_TIMESTAMP )
        {
            // Cache hit! the object gets returned directly.
            
            return ( java.sql.Timestamp ) cached;
        }

        // Cache miss. Create the data object and
        // stash it in the cache.

        decodeFields();
                // This object's own calendar is used, not the caller's, so the result can be
                // cached.
                Calendar cal = getCalendar();
        // Clear the calendar to avoid residual values
        // in its other fields.
        cal.clear();
        int eraIndicator;

                // GregorianCalendar takes a positive year plus an era, so year -44 becomes 44 BC.
                // Negating year is harmless because decodeFields rewrites it on the next call.
                if ( year >= 0 )
        {
            eraIndicator = GregorianCalendar.AD;
        }
        else
        {
            eraIndicator = GregorianCalendar.BC;
            year = -year;
        }

        cal.set( year,
                 month, 
                 day, 
                 hour, 
                 minute, 
                 second );
        cal.set( GregorianCalendar.ERA,
                            eraIndicator );
        
        java.sql.Timestamp tsValue = 
                    new java.sql.Timestamp( cal.getTimeInMillis() );
        cached = tsValue;
        cacheType = TYPE_TIMESTAMP;
        return tsValue;
    }

    @Override
    public java.sql.Timestamp getTimestamp(
               Calendar cal,
               ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return null;
        }

        // Calendar-based results are not cached.

        decodeFields();
        cal.clear();
        // Negative years become BC with a positive year, as in getTimestamp.
        if ( year < 0 )
        {
            year = -year;
            cal.set( GregorianCalendar.ERA, GregorianCalendar.BC );
        }
        cal.set( year, month, day, hour, minute, second );
        return new java.sql.Timestamp( cal.getTimeInMillis() );
    }

    @Override
    public int getSqlType()
    {
        return sqlType;
    }

    // Returns a Timestamp or Date for columns of those JDBC
    // types; anything else is left to the superclass.
    
    @Override
    public Object getObject(
            int maxLength,
            int maxCharLength,
            int scale,
            BaseConnection conn,
            ConversionContext ctx )
        throws SQLException
    {
        // Chosen by sqlType from the column metadata.
        if ( sqlType == Types.TIMESTAMP )
            return getTimestamp( ctx );
        
        if ( sqlType == Types.DATE )
            return getDate( scale, ctx );
        
        return super.getObject(
            maxLength,
            maxCharLength,
            scale,
            conn,
            ctx );
    }

   int 
    year,
    month,
    day,
    hour,
    minute,
    second;
    // The JDBC type of the column; DataValue.typeCode holds the internal code (see getType).
    int sqlType;
    private Calendar calendar;
    NetOperation binder;
    char[] charBuffer;
    byte[][] rawHolder = new byte[ 1 ][];
}
