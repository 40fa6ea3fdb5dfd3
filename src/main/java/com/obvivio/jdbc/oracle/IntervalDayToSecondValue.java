/*
 * Holds one fetched day-to-second interval as 11 raw bytes and converts it on demand to text, to a
 * double count of days or to a BigDecimal. Bytes arrive through readValue, readNext or
 * readFrom(NetStream), and each of these clears the conversion cache; the NetOperation given to
 * setTarget runs after each wire read or skip. decodeFields unpacks the buffer into the
 * days-through-nanos fields, which formatText and getDouble read right after. String and
 * BigDecimal results stay in the inherited cached/cacheType pair until the next read. The two
 * precisions come from the column descriptor, travel with copies and are written and read with the
 * column metadata.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.TextUtil;

import java.math.BigDecimal;
import java.sql.SQLException;

public class IntervalDayToSecondValue extends RawColumnData
    implements FetchTarget
{
    private static String footprint = "$Revision: #1 $";
    
    public static long NANOS_PER_SECOND = 1000000000L;
    /**
     * Computed as a long product, 86,400,000,000,000, then widened to double for the division in
     * getDouble.
     */
    public static double NANOS_PER_DAY = NANOS_PER_SECOND * 86400L;
    
    /**
     * Allocates a buffer of the source's size but copies only its first length bytes, and a null
     * source (negative length) copies none. cached and cacheType are not copied, so the copy
     * converts afresh.
     */
    public IntervalDayToSecondValue( IntervalDayToSecondValue baseValue )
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
        leadingPrecision = baseValue.leadingPrecision;
        fractionPrecision = baseValue.fractionPrecision;
    }

    public IntervalDayToSecondValue( OracleImplConnection conn,
                      ColumnDescriptor metaInfo )
    {
        // Eleven bytes is exactly what decodeFields reads (indexes 0 to 10).
        super( conn.connection,
               166,
               11 );
        // The column's precision and scale become the digit counts used for the day field and for
        // the fraction in formatText.
        leadingPrecision = metaInfo.getPrecision();
        fractionPrecision = metaInfo.getScale();
    }

    /**
     * Must be called before readValue, readNext or skipValue, each of which calls binder.execute.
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
        cached = null;
        cacheType = -1;
    }

    public void readNext( PacketReader reader )
        throws NetException, 
               SQLException
    {
        // Same as readValue, so the bytes always go into the existing fixed-size buffer.
        readValue( reader );
    }
 
    public void readFrom( NetStream stream, int numBytes )
        throws NetException, 
               SQLException
    {
        stream.readBytes( data, 0, numBytes );
        // The length comes from the caller, so isNull is set only when numBytes is negative.
        length = numBytes;
        isNull = length < 0;
        cached = null;
        cacheType = -1;
    }
    
    public void skipValue( BufferedPacketReader reader )
        throws NetException, 
               SQLException
    {
        // Moves past the value without touching data, length or the cache, so the previous value
        // stays readable.
        reader.skipLengthBytes();
        binder.execute( reader );
    }

    /**
     * Nothing to drop: this class keeps no calendar, and charBuffer is kept for reuse.
     */
    public void reset()
    {
    }

    @Override
    public DataValue duplicate()
        throws SQLException
    {
        return new IntervalDayToSecondValue( this );
    }

    @Override
    public void copyFrom( DataValue source )
        throws SQLException
    {
        super.copyFrom( source );
        leadingPrecision = ( ( IntervalDayToSecondValue ) source ).leadingPrecision;
        fractionPrecision = ( ( IntervalDayToSecondValue ) source ).fractionPrecision;
    }

    @Override
    public void readFrom( ColumnMeta description )
        throws SQLException
    {
        cached = null;
        cacheType = -1;
        super.readFrom( description );
        // Read order must match writeTo: leadingPrecision, then fractionPrecision.
        leadingPrecision = description.readInt();
        fractionPrecision = description.readInt();
    }

    @Override
    public void writeTo( PacketWriter writer )
        throws SQLException
    {
        super.writeTo( writer );
        writer.writeInt( leadingPrecision );
        writer.writeInt( fractionPrecision );
    }

    final void decodeFields()
    {
        // Bytes 0 to 3 form a big-endian count biased by 0x80000000; the int subtraction removes
        // the bias, so 0x80000003 gives 3 and 0x7FFFFFFE wraps to -2.
        days = ( ( data[ 0 ] & 0xFF ) << 24 )
             | ( ( data[ 1 ] & 0xFF ) << 16 )
             | ( ( data[ 2 ] & 0xFF ) << 8 )
             | ( data[ 3 ] & 0xFF );
        days -= 0x80000000;
                // The time fields are signed bytes biased by 60: a stored 62 gives 2 and a stored
                // 57 gives -3.
                hours = data[ 4 ] - 60;
        minutes = data[ 5 ] - 60;
        seconds = data[ 6 ] - 60;
        // Bytes 7 to 10 use the same biased big-endian layout as the day count.
        nanos = ( ( data[ 7 ] & 0xFF ) << 24 )
                | ( ( data[ 8 ] & 0xFF ) << 16 )
                | ( ( data[ 9 ] & 0xFF ) << 8 )
                | ( data[ 10 ] & 0xFF );
        nanos -= 0x80000000;
    }
    
    final String formatText()
    {
        decodeFields();

                // Allocate the character buffer on first use.

        if ( charBuffer == null )
        {
            // Allocated once and reused by every formatText call; each result is copied out into a
            // new String.
            charBuffer = new char[ 30 ];
        }

        // A minus sign in front of a negative interval, else a plus sign; the fields follow
        // without their signs.
        
                int pos = 0;
        charBuffer[ pos++ ] = ( days < 0 || hours < 0 || minutes < 0 || seconds < 0 || nanos < 0 ) ? '-' : '+';

        // Render the day count with the leading precision,
        // then the time.
        
        pos = TextUtil.appendDigits( charBuffer, pos, Math.abs( days ), leadingPrecision );
        charBuffer[ pos++ ] = ' ';
        
        pos = TextUtil.appendNumber( charBuffer, pos, Math.abs( hours ) );
        charBuffer[ pos++ ] = ':';
        pos = TextUtil.appendNumber( charBuffer, pos, Math.abs( minutes ) );
        charBuffer[ pos++ ] = ':';
        
        pos = TextUtil.appendNumber( charBuffer, pos, Math.abs( seconds ) );
        charBuffer[ pos++ ] = '.';
        
        // Write the full nine-digit nanosecond count, then
        // cut it back to the fractional precision.
               
        int end = TextUtil.appendDigits( charBuffer, pos, Math.abs( nanos ), 9 );
        // Example: with fractionPrecision 3 and nanos 123456789, nine digits are written and end
        // moves back so only "123" is kept.
        if ( ( end - pos ) > fractionPrecision )
            end = pos + fractionPrecision;
        
        return new String( charBuffer, 0, end );
    }

    @Override
    public double getDouble( ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
        {
            return 0.0;
        }
        decodeFields();
        // hours * 60 * 60 is int arithmetic, but the multiplication by the long constant makes the
        // sum long; 12 hours gives 43,200,000,000,000 ns.
        long interval =   hours * 60 * 60 * NANOS_PER_SECOND
                        + minutes * 60 * NANOS_PER_SECOND
                        + seconds * NANOS_PER_SECOND
                        + nanos;
        // The time part is added as a fraction of a day: 1 day and 12 hours gives 1 + 43.2e12 /
        // 86.4e12 = 1.5. A null value reads as 0.0.
        return ( double ) days + (  ( double ) interval / NANOS_PER_DAY );
    }
    
    @Override
    public BigDecimal getBigDecimal(
                ConversionContext conv)
        throws SQLException
    {
        if ( isNull )
            return null;
        
                // Cache type 8 marks a cached BigDecimal.
                if ( cacheType == TYPE_BIGDECIMAL )
            return ( BigDecimal ) cached;
        
        // Built from the double, so it carries that double's exact binary value; it stays cached
        // until the next read resets cacheType.
        BigDecimal decimalValue = new BigDecimal( getDouble( conv ) );
        cached = decimalValue;
        cacheType = TYPE_BIGDECIMAL;
        return decimalValue;        
    }

    @Override
    public String getString(
              int maxLen,
              ConversionContext ctx )
       throws SQLException
    {
        if ( isNull )
            return null;
        
        // Clearing the sign bit makes -1 and Integer.MAX_VALUE both mean no limit, since -1 &
        // 0x7FFFFFFF is 0x7FFFFFFF.
        int realMaxLen = maxLen & 0x7FFFFFFF;
        
        if ( realMaxLen == 0x7FFFFFFF )
        {
            // Check for cache hit (10: cached String); if so
            // just return the cached object.
    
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
            // Only the full-length path caches, so a truncated call never leaves a shortened
            // string behind for later callers.
            textValue = formatText();
        }

        if ( realMaxLen < textValue.length() )
        {
            textValue = textValue.substring( 0, realMaxLen );
        }
        
        return textValue;
    }

    /**
     * leadingPrecision and fractionPrecision come from the column; days through nanos are scratch
     * fields that each decodeFields call rewrites and that hold meaning only after it.
     */
    int
        leadingPrecision,
        fractionPrecision,
        days, 
        hours,
        minutes,
        seconds,
        nanos;
    char[] charBuffer;
    NetOperation binder;
}
