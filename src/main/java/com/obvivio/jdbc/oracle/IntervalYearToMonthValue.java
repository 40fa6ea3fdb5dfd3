/*
 * Holds one fetched year-to-month interval as 5 raw bytes and converts it on demand to text or to
 * a total month count as a long, int or short. Bytes arrive through readValue, readNext or
 * readFrom(NetStream), and each of these clears the conversion cache. The NetOperation from
 * setTarget runs after each wire read or skip, so setTarget must come first. decodeFields unpacks
 * years and months into fields that formatText and getLong read right after, and only getString
 * caches its result. The precision from the column descriptor sets the width of the year field,
 * travels with copies and is stored with the column metadata.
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

import java.sql.SQLException;

public class IntervalYearToMonthValue extends RawColumnData
    implements FetchTarget
{
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Allocates a buffer of the source's size but copies only its first length bytes, and a null
     * source (negative length) copies none. The cache is not carried over.
     */
    public IntervalYearToMonthValue( IntervalYearToMonthValue baseValue )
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
        precision = baseValue.precision;
    }

    public IntervalYearToMonthValue( OracleImplConnection conn,
                      ColumnDescriptor metaInfo )
    {
        // Five bytes is exactly what decodeFields reads (indexes 0 to 4).
        super( conn.connection,
               165,
               5 );
        precision = metaInfo.getPrecision();
    }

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
        // Same as readValue, so the bytes always go into the existing 5-byte buffer.
        readValue( reader );
    }
 
    public void readFrom( NetStream stream, int numBytes )
        throws NetException, 
               SQLException
    {
        stream.readBytes( data, 0, numBytes );
        // isNull follows the caller's numBytes, so only a negative count marks null.
        length = numBytes;
        isNull = length < 0;
        cached = null;
        cacheType = -1;
    }
    
    public void skipValue( BufferedPacketReader reader )
        throws NetException, 
               SQLException
    {
        // Moves past the value without touching data, length or the cache.
        reader.skipLengthBytes();
        binder.execute( reader );
    }

    public void reset()
    {
    }

    @Override
    public DataValue duplicate()
        throws SQLException
    {
        return new IntervalYearToMonthValue( this );
    }

    @Override
    public void copyFrom( DataValue source )
        throws SQLException
    {
        super.copyFrom( source );
        precision = ( ( IntervalYearToMonthValue ) source ).precision;
    }

    @Override
    public void readFrom( ColumnMeta description )
        throws SQLException
    {
        cached = null;
        cacheType = -1;
        super.readFrom( description );
        // Must be read in the order writeTo writes it.
        precision = description.readInt();
    }

    @Override
    public void writeTo( PacketWriter writer )
        throws SQLException
    {
        super.writeTo( writer );
        writer.writeInt( precision );
    }

    final void decodeFields()
    {
        // Bytes 0 to 3 are a big-endian count biased by 0x80000000; the int subtraction removes
        // the bias, so 0x80000002 gives 2 and 0x7FFFFFFF wraps to -1.
        years = ( ( data[ 0 ] & 0xFF ) << 24 )
                | ( ( data[ 1 ] & 0xFF ) << 16 )
                | ( ( data[ 2 ] & 0xFF ) << 8 )
                | ( data[ 3 ] & 0xFF );
        years -= 0x80000000;
        // A signed byte biased by 60: a stored 63 gives 3 months and a stored 54 gives -6.
        months = data[ 4 ] - 60;

    }
        
    final String formatText()
    {
        decodeFields();

        // Allocate the character buffer on first use.

        if ( charBuffer == null )
        {
            charBuffer = new char[ 30 ];
        }

        // A minus sign in front of a negative interval, else a plus sign; the fields follow
        // without their signs.

        int pos = 0;
        charBuffer[ pos++ ] = ( years < 0 || months < 0 ) ? '-' : '+';
        // The year is written with precision as its digit count; the months follow through
        // appendNumber, which takes no width.
        pos = TextUtil.appendDigits( charBuffer, pos, Math.abs( years ), precision );
        charBuffer[ pos++ ] = '-';
        pos = TextUtil.appendNumber( charBuffer, pos, Math.abs( months ) );
        
        return new String( charBuffer, 0, pos );
    }

    @Override
    public int getInt( ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
            return 0;
        // The range check is on the total month count, so 200,000,000 years (2.4 billion months)
        // fails here even though the year field itself fits in an int.
        long ret = getLong( ctx );
        if ( ret > Integer.MAX_VALUE || ret < Integer.MIN_VALUE )
            throw ctx.createException( 6104 );
        return ( int ) ret;
    }

    @Override
    public short getShort( ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
            return 0;

        long ret = getLong( ctx );
        // For example, 3,000 years is 36,000 months, above Short.MAX_VALUE of 32,767, so this
        // throws.
        if ( ret > Short.MAX_VALUE || ret < Short.MIN_VALUE )
            throw ctx.createException( 6104 );

        return ( short ) ret;
    }

    @Override
    public long getLong( ConversionContext ctx )
        throws SQLException
    {
        if ( isNull )
            return 0L;

        // Not cached: decodeFields runs on every call.
        decodeFields();
        // The long cast keeps years * 12 from overflowing int; 2 years and 3 months gives 27, and
        // -1 year with -6 months gives -18.
        return ( ( long ) years * 12 ) + months;
    }
    
    @Override
    public String getString(
              int maxLen,
              ConversionContext ctx )
       throws SQLException
    {
        if ( isNull )
            return null;
        
        // Clearing the sign bit makes -1 and Integer.MAX_VALUE both mean no limit.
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
            // A truncated request does not fill the cache, so later full-length calls still get
            // the whole text.
            textValue = formatText();
        }

        if ( realMaxLen < textValue.length() )
        {
            textValue = textValue.substring( 0, realMaxLen );
        }
        
        return textValue;
    }

    /**
     * precision comes from the column; years and months are rewritten by each decodeFields call
     * and hold meaning only after it.
     */
    int
        precision,
        years,
        months;
    char[] charBuffer;
    NetOperation binder;
}
