/*
 * Exposes a fetched BLOB or BFILE column value as bytes, a hex-style string, an input stream or a
 * JDBC Blob. Each accessor returns null for a null value and then initializes the locator.
 * getBytes and getString serve bytes carried inline in the locator when its data length is
 * positive. Otherwise they lazily open an OracleBinaryLob that is cached in stream and cleared
 * whenever readValue or readFrom loads a new value. getBlob, which getBinaryStream also uses,
 * always builds a fresh lob instead of using the cache.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.BlobStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * BLOB or BFILE column value flagged as temporary; inline bytes are served directly, and otherwise a LOB
 * stream is opened and cached.
 */
public class BlobColumnValue extends RawBytesAccessor {

    private static String footprint = "$Revision: #7 $";

    /**
     * Shared by getBytes and getString; null means no lob has been opened yet for the current
     * value.
     */
    OracleBinaryLob stream;
    
    public BlobColumnValue( BlobColumnValue copy ) {    
        // The stream field is not carried over, so the duplicate opens its own lob on demand.
        super( copy );
    }

    public BlobColumnValue(  int    typeCode, 
                                OracleImplConnection conn, 
                                ColumnDescriptor     descriptor )
    {
        super( typeCode, conn, descriptor );
    }

    @Override
    public boolean isTemporary()
    {
        // Always true, whatever the locator holds.
        return true;
    }

    //------------------------------------------------------------------
    // Partial FetchTarget interface
    //------------------------------------------------------------------

    // A new value drops the cached LOB stream; it is re-created on demand.

    @Override
    public void 
    readValue( PacketReader in ) throws NetException, SQLException
    {
        super.readValue( in );
        // Cleared after the superclass reads, so a lob built on the previous row's locator is
        // never reused.
        stream = null;
    }

    @Override
    public void
    readFrom( ColumnMeta cm ) throws SQLException
    {
        super.readFrom( cm );
        stream = null;
    }

    @Override
    public DataValue duplicate() throws SQLException
    {
        return new BlobColumnValue( this );
    }

    // Inline data is used when present; otherwise the value is read
    // through the LOB stream.

    @Override
    public byte[] getBytes( 
       final int limit, final CharacterConverter cs, ConversionContext context ) throws SQLException 
    {
        // Masking the sign bit turns a negative limit into a large cap, so -1 becomes 0x7FFFFFFF,
        // effectively no limit.
        final int datalimit = limit & 0x7FFFFFFF;

        if ( isNull )
            return null;

        initLocator();

        byte[] data;
        int len = locator.getDataLength();
        if ( len > 0 ) 
        {
            // For example, 10 inline bytes with limit 4 copy only 4 bytes.
            int copylen = len > datalimit ? datalimit : len;
            data = new byte[ copylen ];
            // The copy starts one byte past the locator offset, so the first stored byte is never
            // part of the value.
            System.arraycopy( locator.getData(), locator.getDataOffset() + 1, 
                              data, 0, data.length );
            return data;
        }

        if ( stream == null )
        {
             // The boolean flag passed to the lob is true only when typeCode is 170.
             stream = new OracleBinaryLob( this.locator, 
                                connection.implConnection,
                                this.typeCode == 170 );
        }

        // The lob length is narrowed to int; the read below starts at LOB position 1 and fills the
        // array from offset 0.
        len = (int)stream.getLength();
        if ( len>datalimit ) len = datalimit;
        data = new byte[ len ];
        // A zero-length lob skips the read and returns an empty array.
        if ( len > 0)
            stream.readRange( data, 0, 1, data.length );
        return data;
    }

    @Override
    public String getString( int limit, ConversionContext context ) throws SQLException 
    {
        if ( isNull )
            return null;
       
        initLocator();

        int len = locator.getDataLength();
        if ( len > 0 ) 
        {
            // two hex digits per byte
            int copylen = len;
            // limit - limit / 2 rounds half the limit up, so limit 5 keeps 3 bytes (6 digits),
            // trimmed to 5 characters below; a limit of -1 keeps all bytes.
            if ( limit >= 0 && copylen > limit - limit / 2 ) 
                copylen = limit - limit / 2;

            String str = CharacterConverter.bytesToString(
                locator.getData(), locator.getDataOffset() + 1, copylen );
            if ( limit != -1 && str.length() > limit) 
                str = str.substring( 0, limit );
            return str;
        }

        if ( stream == null )
        {
            stream = new OracleBinaryLob( locator, 
                               connection.implConnection,
                               this.typeCode == 170 );
        }
                
        len = (int)stream.getLength();
        // An empty lob returns the shared empty-string constant without reading.
        if (len == 0) return CharacterConverter.EMPTY_STRING;
            
        int bytecount;
        byte[] data = new byte[len];
        // readRange reports the count read, and only that many bytes are converted.
        bytecount = stream.readRange( data, 0, 1, len );
        String str = CharacterConverter.bufferToString( data, bytecount );
        if ( limit != -1 && str.length() > limit)
            str = str.substring( 0, limit );

        return str;
    }

    // The stream reads the LOB through its Blob, not the locator bytes.

    @Override
    public java.io.InputStream getBinaryStream( int limit, BaseConnection conn, ConversionContext context, boolean flag ) throws SQLException
    {
        Blob blob = getBlob( conn, context );
        return blob == null ? null : blob.getBinaryStream();
    }
   
    @Override
    public Blob getBlob( BaseConnection conn, ConversionContext context ) throws SQLException 
    {
        if ( isNull )
            return null;
        
        OracleImplConnection iconn = conn.implConnection;
        initLocator();
        // Any decoder on the locator is attached to the connection before the lob is created.
        if (null != locator.decoder) 
            iconn.attach( locator.decoder );
        // Built from locator.copy() on each call rather than from the cached stream, so getBytes
        // and getString keep their own lob.
        Blob blob = new BlobStream( 
            new OracleBinaryLob( locator.copy(),
                              iconn, this.typeCode == 170 ),conn, context );
        return blob;
    }
}
