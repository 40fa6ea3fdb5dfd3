/*
 * Builds a request made of a header, the SQL text, a fixed block of seven bind flag ints, optional
 * per-row type descriptors and optional bind column descriptors. It reads back a count-prefixed
 * list of return values. Callers size the row arrays with allocateRows, fill them one row at a
 * time with bindColumn, then call write. Option bit 0x10 decides whether those rows are sent, and
 * option bit 1 whether the SQL text is. reset restores the prefetch slot and sets the row count to
 * zero but keeps the arrays.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.BindValue;
import com.obvivio.jdbc.oracle.ColumnDescriptor;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oracle.TypeDescriptor;
import com.obvivio.jdbc.oracle.XmlClobAccessor;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ArrayBindMessage extends OracleMessage
{
	private static String footprint = "$Revision: #2 $";

	/**
	 * Seven ints written in order after the SQL text; slot 1 carries the prefetch count, and the
	 * other slots keep their constructor values.
	 */
	private int bindFlags[];

	private int dataTypes[];

	private int formats[];

	private int precisions[];

	private int lengths[];

	private int charsetIds[];

	private int formsOfUse[];

	private byte typeOids[][];

	private int rowCount;

	private static final byte[] EMPTY_BYTES = new byte[0];

	public ArrayBindMessage( OracleImplConnection connection )
	{
		super( connection );
		functionCode = 0x47;
		bindFlags = new int[7];
		bindFlags[0] = 1;
		bindFlags[1] = 1;
		bindFlags[2] = 0;
		bindFlags[3] = 0;
		bindFlags[4] = 0;
		bindFlags[5] = 0;
		bindFlags[6] = 0;
		// Starts as a two-element array, so write reports a return value count of 2 before any
		// reply has been read; read then resizes it to the count the server sent.
		returnValues = new int[2];
		rowCount = 0;
		dataTypes = null;
	}

	@Override
	public void reset( short callCode )
	{
		super.reset( callCode );
		bindFlags[1] = 1;
		rowCount = 0;
	}

	@Override
	public void setPrefetchRows( int prefetchRows )
	{
		bindFlags[1] = prefetchRows;
	}

	@Override
	public void allocateRows( int rows )
	{
		// Example: allocateRows(10) then allocateRows(4) keeps the ten-slot arrays and sets
		// rowCount to 4, so write emits four rows and ignores the six stale ones.
		rowCount = rows;
		// the row arrays are only reallocated when they are too small
		if ( dataTypes == null || rows > dataTypes.length )
		{
			dataTypes = new int[rowCount];
			formats = new int[rowCount];
			precisions = new int[rowCount];
			lengths = new int[rowCount];
			charsetIds = new int[rowCount];
			formsOfUse = new int[rowCount];
			typeOids = new byte[rowCount][];
		}
	}

	/**
	 * Fills one row from a column descriptor; row is one-based, so row 1 lands in index 0, and
	 * allocateRows must have made room first or the store throws ArrayIndexOutOfBoundsException.
	 */
	public void bindColumn( int row, ColumnDescriptor cd )
	{
		dataTypes[row - 1] = cd.typeCode;
		if ( cd.typeCode == 109 )
		{
			// For type 109 the value accessor must be an XmlClobAccessor with a type descriptor; a
			// null descriptor throws before the format, precision and length of that row are
			// filled.
			TypeDescriptor td = ( (XmlClobAccessor) cd.valueAccessor )
					.getTypeDescriptor( );
			if ( td == null )
				throw new RuntimeException( "Oops" );
			typeOids[row - 1] = td.typeOid;
		}
		formats[row - 1] = 0;
		precisions[row - 1] = cd.scale;
		lengths[row - 1] = cd.maxLength;
		// charsetIds holds the charset id and formsOfUse the form of use; write emits them as the
		// short and byte that follow the zeros.
		charsetIds[row - 1] = cd.charsetId;
		formsOfUse[row - 1] = cd.formOfUse;
	}

	@Override
	public void write( NetDataWriter out ) throws NetException
	{
		// With no bind columns, the mask 0x0000fff7 drops bit 0x8 and every bit above 0xffff; the
		// default 0x8021 passes through unchanged.
		if ( columns == null || columns.size( ) == 0 )
		{
			options &= 0x0000fff7;
		}
		// 0x100: the server commits when the call succeeds (auto-commit)
		if ( connection.autoCommit
				&& !lastPacket )
		{
			out.writeInt( options + 0x100 );
		}
		else
		{
			out.writeInt( options );
		}
		out.writeShort( callCode );
		byte encodedSqlBytes[] = EMPTY_BYTES;
		int sqlLength = 0;

		if ( ( options & 1 ) == 0 )
		{
			sqlLength = 0;
		}
		else
		{
			encodedSqlBytes = encodeSql( out );
			// The length field counts encoded bytes in native mode and characters of the text
			// otherwise.
			if ( connection.nativeFlag )
			{
				sqlLength = encodedSqlBytes.length;
			}
			else
			{
				sqlLength = sql.length( );
			}
		}

		out.writeBoolean( sqlLength > 0 );
		out.writeInt( sqlLength );
		out.writeZeros( 2 );
		out.writeBoolean( bindFlags.length > 0 );
		out.writeInt( bindFlags.length );

		if ( returnValues != null && returnValues.length > 0 )
		{
			out.writeBoolean( true );
			out.writeInt( returnValues.length );
		}
		else
		{
			out.writeZeros( 2 );
		}
		out.writeZeroByte( );
		// The row count is sent only under option bit 0x10, the same bit that gates the row loop
		// below.
		if ( ( options & 0x10 ) != 0 )
		{
			out.writeBoolean( rowCount > 0 );
			out.writeInt( rowCount );
		}
		else
		{
			out.writeZeros( 2 );
		}
		if ( columns != null && columns.size( ) > 0 )
		{
			out.writeBoolean( true );
			out.writeInt( columns.size( ) );
		}
		else
		{
			out.writeZeros( 2 );
		}

		// In native mode the encoded bytes go through writeRaw even when empty; otherwise
		// writeBytes is called only for non-empty text.
		if ( connection.nativeFlag )
		{
			out.writeRaw( encodedSqlBytes, 0, encodedSqlBytes.length );
		}
		else
		{
			if ( encodedSqlBytes.length > 0 )
			{
				out.writeBytes( encodedSqlBytes, 0, encodedSqlBytes.length );
			}
		}

		for ( int i = 0; i < bindFlags.length; i++ )
		{
			out.writeInt( bindFlags[i] );
		}

		if ( ( options & 0x10 ) != 0 )
		{
			for ( int row = 0; row < rowCount; row++ )
			{
				out.writeByte( (byte) dataTypes[row] );
				out.writeByte( (byte) 1 );

				out.writeByte( (byte) formats[row] );
				out.writeByte( (byte) precisions[row] );
				out.writeInt( lengths[row] );
				out.writeZeros( 2 );
				// Type 109 rows send the type OID with its length and a short 1 in place of the
				// two zeros, then the charset id and a zero byte instead of the form of use.
				if ( dataTypes[row] == 109 )
				{
					out.writeInt( typeOids[row].length );
					out.writeBytes( typeOids[row], 0, typeOids[row].length );
					out.writeShort( (short) 1 );
					out.writeShort( (short) charsetIds[row] );
					out.writeZeroByte( );
				}
				else
				{
					out.writeZeros( 2 );
					out.writeShort( (short) charsetIds[row] );
					out.writeByte( (byte) formsOfUse[row] );
				}
				// An extra zero byte ends each row when authVersion is 0 and serverVersion is at
				// least 900000000, or when authVersion is 1 or more.
				if ( connection.authVersion == 0 )
				{
					if ( connection.serverVersion >= 900000000L )
					{
						out.writeZeroByte( );
					}
				}
				else
				{
					if ( connection.authVersion >= 1 )
					{
						out.writeZeroByte( );
					}
				}
			}
		}

		// A type 109 bind column must hold a typeDescriptor, or the write throws.
		if ( columns != null && columns.size( ) > 0 )
		{
			for ( int i = 0; i < columns.size( ); i++ )
			{
				BindValue col = columns.values[i];
				out.writeByte( (byte) col.typeCode );
				// The second byte is 3 for type 109 columns and 1 for every other type; unlike the
				// row descriptors, the length goes out as a long here.
				out.writeByte( (byte) ( col.typeCode == 109 ? 3
						: 1 ) );
				out.writeByte( (byte) col.precision );
				out.writeShort( (short) 0 );
				out.writeLong( col.maxLength );
				out.writeZeros( 2 );
				if ( col.typeCode == 109 )
				{
					out
							.writeInt( col.typeDescriptor.typeOid.length );
					out.writeBytes( col.typeDescriptor.typeOid, 0,
							col.typeDescriptor.typeOid.length );
					out.writeShort( (short) 1 );
				}
				else
				{
					out.writeZeros( 2 );
				}
				out.writeShort( (short) col.charsetId );
				out.writeByte( (byte) col.formOfUse );
				if ( connection.authVersion == 0 )
				{
					if ( connection.serverVersion >= 900000000L )
					{
						out.writeZeroByte( );
					}
				}
				else
				{
					if ( connection.authVersion >= 1 )
					{
						out.writeZeroByte( );
					}
				}
			}
		}
	}

	@Override
	public void read( PacketReader pr ) throws NetException, SQLException
	{
		int length = pr.readB2( );
		if ( returnValues == null || length != returnValues.length )
		{
			returnValues = new int[length];
		}
		for ( int i = 0; i < length; i++ )
		{
			returnValues[i] = pr.readB4( );
		}
	}

	@Override
	public void skipResults( BufferedPacketReader in )
			throws NetException, SQLException
	{
		// Consumes the same count-prefixed list as read without storing it, which keeps the stream
		// aligned for what follows.
		int returnLen = in.readB2( );
		for ( int i = 0; i < returnLen; i++ )
		{
			in.skipB4( );
		}
	}
}
