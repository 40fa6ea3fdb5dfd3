/*
 * Builds the execute request for a cursor. It writes a header with options, call code, SQL length,
 * cursor id and fetch limit, then a trailer that grows with the negotiated authVersion, then the
 * optional SQL bytes and the prefetch and last-packet fields, and finally one descriptor per bind
 * column. The cursor id and prefetch count are written as last set, defaulting to 0 and 1. read
 * parses the reply's return values, takes the new callCode from the third one and skips the
 * sections after it; skipResults walks the same layout without storing anything.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.BindValue;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ExecuteMessage extends OracleMessage
{
	private static String footprint = "$Revision: #2 $";

	protected int cursorId = 0;

	public ExecuteMessage( OracleImplConnection connection )
	{
		super( connection );
		this.functionCode = 0x5e;
	}

	@Override
	public void setPrefetchRows( int prefetchRows )
	{
		this.prefetchRows = prefetchRows;
	}

	@Override
	public void setCursorId( int cursorId )
	{
		this.cursorId = cursorId;
	}

	@Override
	public void write( NetDataWriter out ) throws NetException
	{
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
		// Unlike the array bind request, the call code goes out as an int here.
		out.writeInt( callCode );
		byte[] encodedSql = null;
		String sqlText;
		// Without option bit 1 no text is encoded; encodedSql stays null and 0 is written as the length
		// in both modes.
		if ( ( options & 1 ) == 0 )
		{
			sqlText = "";
		}
		else
		{
			sqlText = this.sql;
			encodedSql = encodeSql( out );
		}
		// The presence flag tests the character length, while the native-mode length field counts
		// encoded bytes.
		out.writeBoolean( sqlText.length( ) > 0 );
		if ( connection.nativeFlag )
		{
			out.writeInt( encodedSql != null ? encodedSql.length : 0 );
		}
		else
		{
			out.writeInt( sqlText.length( ) );
		}
		out.writeBoolean( true );
		out.writeInt( 0x0d );
		out.writeByte( (byte) 0 );
		out.writeByte( (byte) 0 );
		out.writeInt( cursorId );
		out.writeInt( 0 );
		// largeFetch, set through setLargeFetch, selects 0x7fc8 instead of Integer.MAX_VALUE here.
		if ( largeFetch )
			out.writeInt( 0x7fc8 );
		else
			out.writeInt( 0x7fffffff );
		if ( columns != null && columns.size( ) > 0 )
		{
			out.writeBoolean( true );
			out.writeInt( columns.size( ) );
		}
		else
		{
			out.writeZeros( 2 );
		}
		out.writeZeros( 5 );
		// Example: authVersion 4 writes a zero byte, int 0, int 0, a zero byte and a byte 1;
		// authVersion 0 with serverVersion below 900000000 writes nothing.
		byte authVersion = connection.authVersion;

		// the trailing fields depend on the negotiated version
		if ( authVersion == 0 )
		{
			if ( connection.serverVersion >= 1002000000L )
			{
				out.writeZeros( 4 );
				out.writeByte( (byte) 1 );
			}
			else if ( connection.serverVersion >= 900000000L )
			{
				out.writeZeros( 2 );
			}
		}
		else if ( authVersion == 1 )
		{
			out.writeZeros( 2 );
		}
		else if ( authVersion >= 2 )
		{
			out.writeZeroByte( );
			out.writeInt( 0 );
			if ( authVersion >= 4 )
			{
				out.writeInt( 0 );
				out.writeZeroByte( );
				out.writeByte( (byte) 1 );
				if ( authVersion >= 5 )
				{
					out.writeZeroByte( );
					out.writeInt( 0 );
					out.writeZeroByte( );
					out.writeInt( 0 );
					out.writeInt( 0 );
					if ( authVersion >= 7 )
					{
						out.writeZeroByte( );
						out.writeInt( 0 );
						out.writeZeroByte( );
					}
				}
			}
		}
		if ( connection.nativeFlag )
		{
			if ( encodedSql != null )
			{
				out.writeRaw( encodedSql, 0, encodedSql.length );
			}
		}
		else
		{
			if ( encodedSql != null && encodedSql.length > 0 )
			{
				out.writeBytes( encodedSql, 0, encodedSql.length );
			}
		}
		// This 1 or 0 mirrors option bit 1, the same bit that decided whether SQL bytes were
		// written above.
		out.writeInt( ( options & 1 ) == 0 ? 0 : 1 );
		out.writeInt( prefetchRows );
		out.writeZeros( 5 );
		out.writeInt( lastPacket ? 1 : 0 );
		out.writeZeros( 5 );

		if ( columns != null && columns.size( ) > 0 )
		{
			// Same descriptor layout as the array bind request, including the type 109 OID and the
			// version-dependent trailing zero byte.
			for ( int i = 0; i < columns.size( ); i++ )
			{
				BindValue col = columns.values[i];
				out.writeByte( (byte) col.typeCode );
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
				if ( authVersion == 0 )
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
		// returnValues must hold at least three entries, since the third becomes callCode; the
		// array is reused when the count matches.
		short returnLen = pr.readB2( );
		if ( returnValues == null || returnLen != returnValues.length )
		{
			returnValues = new int[returnLen];
		}
		for ( int i = 0; i < returnLen; i++ )
		{
			returnValues[i] = pr.readB4( );
		}
		callCode = (short) returnValues[2];

		// A short-prefixed block of bytes follows and is skipped unread.
		returnLen = pr.readB2( );
		if ( returnLen > 0 )
		{
			pr.skipBytes( returnLen );
		}

		// Then comes a counted list of entries, each made of two optional length-prefixed parts,
		// present when their short is non-zero, and a closing short.
		returnLen = pr.readB2( );
		for ( int i = 0; i < returnLen; i++ )
		{
			int length = pr.readB2( );
			if ( length != 0 )
			{
				pr.skipLengthBytes( );
			}
			length = pr.readB2( );
			if ( length != 0 )
				pr.skipLengthBytes( );
			pr.readB2( );
		}

		// A final int-prefixed block exists only for authVersion 0 with serverVersion at least
		// 1002000000, or for authVersion 4 and above.
		if ( connection.authVersion == 0 )
		{
			if ( connection.serverVersion >= 1002000000L )
			{
				int length = pr.readB4( );
				if ( length != 0 )
				{
					pr.skipBytes( length );
				}
			}
		}
		else
		{
			if ( connection.authVersion >= 4 )
			{
				int length = pr.readB4( );
				if ( length != 0 )
				{
					pr.skipBytes( length );
				}
			}
		}
	}

	/**
	 * Mirrors read step for step so the stream stays aligned, but keeps only the third return
	 * value, as callCode, and leaves returnValues untouched.
	 */
	@Override
	public void skipResults( BufferedPacketReader in )
			throws NetException, SQLException
	{
		int returnLen = in.readB2( );
		for ( int i = 0; i < returnLen; i++ )
		{
			if ( i == 2 )
				callCode = (short) in.readB4( );
			else
				in.skipB4( );
		}

		returnLen = in.readB2( );
		if ( returnLen > 0 )
		{
			in.skipBytes( returnLen );
		}

		returnLen = in.readB2( );
		for ( int i = 0; i < returnLen; i++ )
		{
			int length = in.readB2( );
			if ( length != 0 )
			{
				in.skipLengthBytes( );
			}
			length = in.readB2( );
			if ( length != 0 )
				in.skipLengthBytes( );
			in.skipB2( );
		}

		if ( connection.authVersion == 0 )
		{
			if ( connection.serverVersion >= 1002000000L )
			{
				int length = in.readB4( );
				if ( length != 0 )
				{
					in.skipBytes( length );
				}
			}
		}
		else
		{
			if ( connection.authVersion >= 4 )
			{
				int length = in.readB4( );
				if ( length != 0 )
				{
					in.skipBytes( length );
				}
			}
		}
	}

}
