/*
 * Builds the authentication request as a fixed header followed by a counted list of key/value
 * entries, and parses the key/value entries of the reply. write chooses one of three layouts: a
 * session resume carrying AUTH_SESSION_ID and AUTH_SERIAL_NUM, a password request once sessionKey
 * is set, or a request without sessionKey that carries program, terminal, machine and an optional
 * process id. read feeds that choice. A reply to a 0x76 request that carries AUTH_SESSKEY stores
 * sessionKey, switches functionCode to 0x73 and adds MODE_SESSKEY, so the next write takes the
 * password layout. setPassword must have been called before that write.
 */
package com.obvivio.jdbc.oracle.net8;

import java.net.InetAddress;
import java.sql.SQLException;

import com.obvivio.oracleutil.NetException;

public class AuthMessage extends CommandRequest
{
	private static String footprint = "$Revision: #7 $";

	private char[] username;

	private byte[] password;

	private byte[] newPassword;

	private String machine;

	private String program;

	private String host;

	private String pid;

	private String terminal = "unknown";

	private byte[] sessionKey;

	private boolean unicode;

	/**
	 * Mode bits written after the username length; the constructor always adds MODE_LOGON, and
	 * setNewPassword and read change the bits later.
	 */
	private int authMode;

	/**
	 * True only when both the internal and the external name are null; it decides whether the two
	 * internal-name entries are written and counted.
	 */
	private boolean noInternalNames;

	private String sessionId = null;

	private String serialNum = null;

	private byte[] sessionKeyPart;

	/**
	 * Set together with vfrData and vfrType when a reply to a 0x76 request carries AUTH_VFR_DATA;
	 * vfrType is that entry's flag.
	 */
	public boolean hasVfr = false;

	public byte[] vfrData;

	public int vfrType;

	private String internalName;

	private String externalName;

	public static int MODE_SESSION_RESUME = 0x400;

	public static int MODE_SYSDBA = 0x20;

	public static int MODE_SYSOPER = 0x40;

	public static int MODE_NEW_PASSWORD = 2;

	public static int MODE_LOGON = 1;

	public static int MODE_SESSKEY = 0x100;

	public AuthMessage( char[] username, boolean unicode, int authMode,
			String host, String program, String pid, String internalName,
			String externalName )
	{
		this.messageType = 3;

		// Session resume and an empty or null username both use 0x73; any other username starts
		// with 0x76, which read may later switch to 0x73.
		if ( authMode == MODE_SESSION_RESUME )
		{
			this.functionCode = 0x73;
		}
		else if ( username != null && username.length > 0 )
		{
			this.functionCode = 0x76;
		}
		else
		{
			this.functionCode = 0x73;
		}
		// Example: MODE_SYSDBA (0x20) becomes 0x21, and MODE_SESSION_RESUME (0x400) becomes 0x401,
		// which write still detects through its 0x400 bit.
		this.authMode = authMode | MODE_LOGON;
		this.internalName = internalName;
		this.externalName = externalName;
		noInternalNames = this.internalName == null
				&& this.externalName == null;
		this.username = username;
		this.host = host;

		// Machine falls back to the local host's name, then to the terminal value
		// "unknown" if the lookup throws.
		if ( this.host != null && this.host.length( ) > 0 )
			this.machine = this.host;
		else
		{
			try
			{
				this.machine = InetAddress
						.getLocalHost( ).getHostName( );
			}
			catch ( Exception e )
			{
				this.machine = this.terminal;
			}
		}

		if ( program != null && program.length( ) > 0 )
			this.program = program;
		else
			this.program = "JDBC Connect Client";

		// An empty pid makes write leave out the AUTH_PID entry and count three entries instead of
		// four.
		if ( pid != null && pid.length( ) > 0 )
			this.pid = pid;
		else
			this.pid = "";

		this.unicode = unicode;
	}

	public String getSessionId( )
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public String getSerialNum( )
	{
		return serialNum;
	}

	public void setSerialNum( String serialNum )
	{
		this.serialNum = serialNum;
	}

	public void setPassword( byte[] password )
	{
		// Null becomes an empty array, so the password entry is written with length 0.
		if ( password == null )
		{
			this.password = new byte[0];
		}
		else
		{
			this.password = password;
		}
	}

	public void setNewPassword( byte[] newPassword )
	{
		if ( newPassword != null )
		{
			this.newPassword = newPassword;
			// authMode is replaced, not combined: it becomes 0x102, so MODE_LOGON and any role
			// bits set earlier are not kept. A null argument leaves both fields unchanged.
			authMode = MODE_SESSKEY | MODE_NEW_PASSWORD;
		}
	}

	public void setSessionKeyPart( byte[] sessionKeyPart )
	{
		this.sessionKeyPart = sessionKeyPart;
	}

	public byte[] getSessionKey( )
	{
		return sessionKey;
	}

	@Override
	public void write( NetDataWriter out ) throws NetException
	{
		byte username[];
		if ( this.username == null || this.username.length == 0 )
		{
			username = new byte[0];
		}
		// names that are not quoted are sent in upper case
		else if ( this.username[0] != '"' )
		{
			char[] uname = new char[this.username.length];
			for ( int index = 0; index < this.username.length; index++ )
			{
				uname[index] = Character.toUpperCase( this.username[index] );
			}
			username = out.getCharConverter( ).encode( uname, 0, uname.length );
		}
		else
		{
			username = out.getCharConverter( ).encode( this.username, 0, this.username.length );
		}

		// Fixed header of byte 1, username byte length, authMode and byte 1; each layout then
		// writes its entry count, two bytes of 1 and the username.
		out.writeByte( (byte) 1 );
		out.writeInt( username.length ); // in bytes
		out.writeInt( authMode );
		out.writeByte( (byte) 1 );

		// Every entry below is key length, key bytes, value length, value bytes and an int flag,
		// the same shape readKeyValues reads back.
		if ( ( authMode & MODE_SESSION_RESUME ) != 0 )
		{
			// Two entries for the session id and serial number, plus two internal-name entries
			// when names were given.
			if ( noInternalNames )
				out.writeInt( 2 );
			else
				out.writeInt( 4 );

			out.writeByte( (byte) 1 );
			out.writeByte( (byte) 1 );
			if ( unicode )
			{
				out.writeRaw( username, 0, username.length );
			}
			else
			{
				out.writeBytes( username, 0, username.length );
			}
			byte[] k, v;
			k = out.getCharConverter( ).encode( "AUTH_SESSION_ID" );

			out.writeInt( k.length );
			out.writeBytes( k, 0, k.length );
			// sessionId and serialNum come from setSessionId and setSerialNum or from an earlier
			// read of a reply.
			v = out.getCharConverter( ).encode( sessionId );
			out.writeInt( v.length );
			out.writeBytes( v, 0, v.length );
			out.writeInt( 0 );
			k = out.getCharConverter( ).encode( "AUTH_SERIAL_NUM" );
			out.writeInt( k.length );
			out.writeBytes( k, 0, k.length );
			v = out.getCharConverter( ).encode( serialNum );
			out.writeInt( v.length );
			out.writeBytes( v, 0, v.length );
			out.writeInt( 0 );
			if ( !noInternalNames )
			{
				writeInternalNames( out );
			}
		}
		else
		{
			if ( sessionKey != null )
			{
				// Count example: a new password plus a session key part, without internal names,
				// gives 1 + 1 + 1 = 3 entries.
				int hdrs = 1;
				if ( !noInternalNames )
					hdrs += 2;
				if ( newPassword != null )
					hdrs += 1;
				if ( sessionKeyPart != null )
					hdrs += 1;
				out.writeInt( hdrs );

				out.writeByte( (byte) 1 );
				out.writeByte( (byte) 1 );
				if ( unicode )
					out.writeRaw( username, 0, username.length );
				else
					out.writeBytes( username, 0, username.length );
				byte[] k = out.getCharConverter( ).encode( "AUTH_PASSWORD" );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				out.writeInt( password.length );
				out.writeBytes( password, 0, password.length );
				out.writeInt( 0 );
				if ( newPassword != null )
				{
					k = out.getCharConverter( ).encode( "AUTH_NEWPASSWORD" );
					out.writeInt( k.length );
					out.writeBytes( k, 0, k.length );

					out.writeInt( newPassword.length );
					out.writeBytes( newPassword, 0, newPassword.length );
					out.writeInt( 0 );
				}
				if ( sessionKeyPart != null )
				{
					k = out.getCharConverter( ).encode( "AUTH_SESSKEY" );
					out.writeInt( k.length );
					out.writeBytes( k, 0, k.length );

					out.writeInt( sessionKeyPart.length );
					out.writeBytes( sessionKeyPart, 0, sessionKeyPart.length );
					// AUTH_SESSKEY is the only entry this method writes with flag 1; all the
					// others use 0.
					out.writeInt( 1 );
				}
				if ( !noInternalNames )
				{
					writeInternalNames( out );
				}
			}
			else
			{
				// Program, terminal and machine are always sent; the process id adds a fourth
				// entry when it is non-empty.
				int hdrs = 3;
				if ( pid != null && pid.length( ) > 0 )
					hdrs += 1;
				out.writeInt( hdrs );

				out.writeByte( (byte) 1 );
				out.writeByte( (byte) 1 );
				if ( unicode )
				{
					out.writeRaw( username, 0, username.length );
				}
				else
				{

					// Outside unicode mode an empty username writes nothing here, while its byte
					// length 0 was already written in the header.
					if ( username.length > 0 )
					{
						out.writeBytes( username, 0, username.length );
					}
				}

				byte[] k = out.getCharConverter( ).encode( "AUTH_PROGRAM_NM" );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				k = out.getCharConverter( ).encode( program );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				out.writeInt( 0 );

				k = out.getCharConverter( ).encode( "AUTH_TERMINAL" );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				k = out.getCharConverter( ).encode( terminal );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				out.writeInt( 0 );

				k = out.getCharConverter( ).encode( "AUTH_MACHINE" );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				k = out.getCharConverter( ).encode( machine );
				out.writeInt( k.length );
				out.writeBytes( k, 0, k.length );
				out.writeInt( 0 );

				if ( pid != null && pid.length( ) > 0 )
				{
					k = out.getCharConverter( ).encode( "AUTH_PID" );
					out.writeInt( k.length );
					out.writeBytes( k, 0, k.length );
					k = out.getCharConverter( ).encode( pid );
					out.writeInt( k.length );
					out.writeBytes( k, 0, k.length );
					out.writeInt( 0 );
				}
			}
		}
	}

	@Override
	public void read( PacketReader pr ) throws NetException, SQLException
	{
		// The reply is a short count followed by that many entries, and all of them are read
		// before any key is examined.
		int headers = pr.readB2( );
		byte[][] keys = new byte[headers][];
		byte[][] vals = new byte[headers][];
		int[] flags = new int[headers];
		readKeyValues( pr, keys, vals, flags, headers );

		// Only a reply to a 0x76 request is searched for the session key, and finding it flips
		// functionCode to 0x73, so later replies take the other branch.
		if ( this.functionCode == 0x76 )
		{
			for ( int index = 0; index < headers; index++ )
			{
				String k = pr.getDefaultFormat( ).decode( keys[index], 0, keys[index].length );
				if ( k.equalsIgnoreCase( "AUTH_SESSKEY" ) )
				{
					sessionKey = vals[index];
					this.functionCode = 0x73;
					authMode |= MODE_SESSKEY;
				}
				else if ( k.equalsIgnoreCase( "AUTH_VFR_DATA" ) )
				{
					hasVfr = true;
					vfrData = vals[index];
					vfrType = flags[index];
				}
			}
		}
		else
		{
			for ( int index = 0; index < keys.length; index++ )
			{
				String k = pr.getDefaultFormat( ).decode( keys[index], 0, keys[index].length );
				if ( k.equalsIgnoreCase( "AUTH_SESSION_ID" ) )
				{
					// Values become strings through the platform default charset, while keys are
					// decoded with the reader's default format.
					sessionId = new String( vals[index] );
				}
				else if ( k.equalsIgnoreCase( "AUTH_SERIAL_NUM" ) )
				{
					serialNum = new String( vals[index] );
				}
			}
		}
	}

	/**
	 * Writes the AUTH_INTERNALNAME_ and AUTH_EXTERNALNAME_ entries, each with flag 0; callers
	 * count them as two entries in their totals.
	 */
	final void writeInternalNames( NetDataWriter out ) throws NetException
	{
		// the trailing character of each key is replaced by a zero byte
		byte[] k = out.getCharConverter( ).encode( "AUTH_INTERNALNAME_" );
		k[k.length - 1] = 0;
		out.writeInt( k.length );
		out.writeBytes( k, 0, k.length );
		byte[] v = out.getCharConverter( ).encode( internalName );
		out.writeInt( v.length );
		out.writeBytes( v, 0, v.length );
		out.writeInt( 0 );
		k = out.getCharConverter( ).encode( "AUTH_EXTERNALNAME_" );
		k[k.length - 1] = 0;
		out.writeInt( k.length );
		out.writeBytes( k, 0, k.length );
		v = out.getCharConverter( ).encode( externalName );
		out.writeInt( v.length );
		out.writeBytes( v, 0, v.length );
		out.writeInt( 0 );
	}

	/**
	 * Fills the caller's arrays in order; a zero or negative length leaves that key or value slot
	 * null, while the flag is always read.
	 */
	final void readKeyValues( PacketReader pr, byte[][] keys, byte[][] vals,
			int[] flags, int headers ) throws NetException, SQLException
	{
		int len;

		for ( int i = 0; i < headers; i++ )
		{
			len = pr.readB4( );
			if ( len > 0 )
				keys[i] = pr.readFixedBytes( len );
			len = pr.readB4( );
			if ( len > 0 )
				vals[i] = pr.readFixedBytes( len );
			flags[i] = pr.readB4( );
		}
	}
}
