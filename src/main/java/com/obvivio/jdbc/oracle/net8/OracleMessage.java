/*
 * Holds the state shared by the call requests: option bits, call code, SQL text with its cached
 * encoding, prefetch count, last-packet flag, return values, bind columns and the large-fetch
 * switch. write, read, allocateRows, setPrefetchRows and setCursorId do nothing here, and
 * subclasses that need them override them.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.BindValuePool;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class OracleMessage extends CommandRequest
{
	private static String footprint = "$Revision: #1 $";

	protected OracleImplConnection connection;

	protected short callCode;

	/**
	 * Bit 1 tells subclasses to send the SQL text; reset restores this value.
	 */
	protected int options = 0x8021;

	protected String sql = "";

	private byte sqlBytes[];

	protected int prefetchRows = 1;

	protected boolean lastPacket;

	protected int returnValues[];

	protected BindValuePool columns = null;

	protected boolean largeFetch;

	public OracleMessage( OracleImplConnection connection )
	{
		super( );
		this.messageType = 3;
		this.connection = connection;
		prefetchRows = 1;
	}

	/**
	 * Leaves sql, columns, lastPacket and returnValues as they were; only options, the prefetch
	 * count, callCode and largeFetch are reset.
	 */
	public void reset( short callCode )
	{
		prefetchRows = 1;
		options = 0x8021;
		this.callCode = callCode;
		largeFetch = false;
	}

	public void allocateRows( int rows )
	{}

	public void setLargeFetch( boolean largeFetch )
	{
		this.largeFetch = largeFetch;
	}

	@Override
	public void write( NetDataWriter out ) throws NetException
	{}

	@Override
	public void read( PacketReader pr ) throws NetException, SQLException
	{}

	// the encoded text is cached until the text changes
	public byte[] encodeSql( NetDataWriter out ) throws NetException
	{
		if ( sqlBytes == null )
			sqlBytes = out.getCharConverter( ).encode( sql );
		return sqlBytes;
	}

	public void setText( String sql )
	{
		this.sql = sql;
		sqlBytes = null;
	}

	public int getFlags( )
	{
		return options;
	}

	public void clearFlag( int flag )
	{
		options &= ~flag;
	}

	public void setFlag( int flag )
	{
		options |= flag;
	}

	/**
	 * Replaces every bit, including the 0x8021 default.
	 */
	public void setFlags( int flags )
	{
		options = flags;
	}

	public void setPrefetchRows( int prefetchRows )
	{}

	public void setCursorId( int cursorId )
	{}

	public void setSendFlag( boolean sendFlag )
	{
		lastPacket = sendFlag;
	}

	public short getCallCode( )
	{
		return callCode;
	}

	public void setCallCode( short callCode )
	{
		this.callCode = callCode;
	}

	public void setColumns( BindValuePool columns )
	{
		this.columns = columns;
	}
}
