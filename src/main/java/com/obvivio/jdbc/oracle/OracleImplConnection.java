package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.CommandRequest;
import com.obvivio.jdbc.oracle.net8.DataBlock;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.HandshakeMessage;
import com.obvivio.jdbc.oracle.net8.NetDataWriter;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.ResponseMessage;
import com.obvivio.jdbc.oracle.net8.RowMessage;
import com.obvivio.jdbc.oracle.net8.ShortCodePacket;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oraclebase.BaseColumn;
import com.obvivio.jdbc.oraclebase.BaseStatement;
import com.obvivio.jdbc.oraclebase.ColumnSpec;
import com.obvivio.jdbc.oraclebase.ConnectionProperties;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.oracleutil.CacheKey;
import com.obvivio.oracleutil.CursorBuffer;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.UtilHelper;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class OracleImplConnection extends OracleBaseConnection
{
	class DateFieldHelper
	{
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int nanos;
		int tzHour;
		int tzMinute;
	}

	private static String footprint = "$Revision: #52 $";
	public String userName;
	public String password;
	HashMap properties;
	private OracleStatement[] cursors;
	private int state = 0;  // listener count.
	public int rowCount = 0;
	HandshakeMessage packetBuffer = new HandshakeMessage();
	public boolean cacheEnabled = false;
	public byte[] buffer = new byte[0];
	public int count;
	public boolean dirty;
	public byte[] sessionKey = null;
	private StringBuilder scratchBuffer = null;
	public boolean oraclePdb = false;
	private ArrayList<String> warnings;
	private boolean loadBalancing;
	boolean reportRecycleBin = true;

	UtilHelper cacheManager;
	public String sessionTag = null;
	public long maxBufferSize = 1024 * 1024;
	private byte[] byteBuffer;
	private char[] charBuffer;

	private int authMode;
	/**
	 * Cache of server cursor ids that are waiting to be reused; a zero entry is free.
	 */
	short[] cursorIds = null;
	int cursorCacheSize = 32;
	/**
	 * Handles with an ordinal below this value no longer return their cursor to the cache.
	 */
	int cursorIndex = 0;

	int editionChangeCount = 0;

	public String schemaName = null;

	public long serverVersion = 0L;
	public boolean clientCacheEnabled = true;
	char[] charsetBuffer;
	char[] altCharsetBuffer;
	private String actionName = "";
	private String clientCharset = "";
	private String instanceName = "";
	public String defaultUser;
	public String instanceName2;
	public String dbCharset;
	public String domainName;
	private int batchSize;
	private int maxRows;
	protected int queryTimeout;
	private boolean allowMaxFloat = false;
	private int numberPrecisionScale = 0;
	private boolean closed = false;
	private boolean breakRequested = false;
	public boolean ssoEnabled;
	public byte authVersion;
	public boolean batchMode = false;
	public boolean autoFetch = true;
	public boolean readOnly;
	public boolean commitOnExit = false;
	public boolean autoClose = true;
	private short callId;
	public NetSession netSession;
	public short charsetId;
	public short checksumLevel;
	public short charsetId2 = 0;
	private String defaultEdition;
	private String authSalt;
	private String currentEdition;
	private String applicationName;
	private String clientHostName;
	private String clientUser;
	private String clientInfo;
	CursorBuffer charSet = null;
	CursorBuffer charset = null;
	public boolean nativeFlag = true;
	public ResponseMessage errorResponse;
	public RequestHandler transport;
	SQLException lastError;
	boolean connected = true;
	public boolean keepAlive = true;
	public int initialColumnBufferSize = -1;
	public int maxBytesPerRow;
	public int maxVarcharLength;
	public int maxLongSize = 4000;
	public int bindCount;
	public int bindCount2;
	public int charWidth;
	public int charWidth2;
	public int bufferCount;
	public boolean batching;
	boolean debugEnabled = false;
	String dbTimezoneOffset = null;
	String serviceAlias = null;

	int columnIndex = 0;
	int rowIndex = 0;
	int batchIndex = 0;
	int batchSize2 = 0;

	public int[] typeCodes = new int[18];

	public byte pieceBuffers[][] = new byte[18][];
	public char[] encodedPassword;

	public StringBuilder logBuffer;

	boolean inRequest;

	boolean inResponse;

	public int callSequence;

	// Key-value store for connection attributes, filled only while attributesEnabled is set.
	HashMap attributes;
	boolean attributesEnabled;
	private byte[] byteScratch;
	private char[] charScratch;
	public int arraySendSize;
	public boolean eventsEnabled;

	public CommandRequest currentStatement;

	public int floatBindType;
	HashMap typeCache;
	private DataBlock sessionHandle;
	private ResponseMessage rpcHandle;
	private RowMessage cursorState;
	private ConcurrentHashMap<CacheKey, Integer> handleCounts;

	byte cancelFlag;

	public int encryptionLevel;

	public byte[] clientData;
	public int clientDataLength;

	byte checksumAlgorithm;

	public int dataIntegrityLevel;

	public byte[] clientData2;
	public int batchCount;
	public byte[] outputBuffer;
	public int charSetSize;
	boolean loggedOff;
	private boolean disposed;
	private Socket socket;
	static int maxRetryCount = 10;
	static String ncharCharsetQuery = "SELECT TO_CHAR(NLS_CHARSET_ID('NCHAR_CS')) from dual";
	static String userQuery = "select USER from DUAL";
	static String dbTimezoneQuery = "select TZ_OFFSET(DBTIMEZONE) from dual";
	static String sessionTimezoneQuery = "select TZ_OFFSET(sessiontimezone) from dual";
	static String defaultEditionQuery = "SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME = 'DEFAULT_EDITION'";

	public com.obvivio.jdbc.oracle.TypeSpec authSession1;
	public com.obvivio.jdbc.oracle.TypeSpec authSession2;
	public com.obvivio.jdbc.oracle.TypeSpec closeStatement;
	Calendar calendar;
	/**
	 * Entry i is 10 to the power (9 - i): entry 0 is 1000000000 and entry 9 is 1.
	 */
	static int[] powersOfTen =
	{
		1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1
	};
	static final String[] encryptionAlgorithms =
	{
		"AES256", "RC4_256", "AES192", "3DES168", "AES128", "RC4_128", "3DES112", "RC4_56",
		"DES", "RC4_40"
	};
	static String[] checksumAlgorithms =
	{
		"SHA1", "MD5"
	};

	// Templates of the network option negotiation packets.
	static final byte[] anoMagic = { -34, -83, -66, -17 };
	static final byte[] anoVersion = { 10, 32, 0, 0 };
	static final byte[] supervisorServiceHeader =
	{
		0, 4, 0, 3, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 8, 0, 1, 0, 0
	};
	static final byte[] supervisorServiceData =
	{
		0, 18, 0, 1, -34, -83, -66, -17, 0, 3, 0, 0, 0, 4, 0, 4, 0, 1, 0, 2, 0, 3
	};
	static final byte[] authServiceHeader =
	{
		0, 1, 0, 3, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 2, 0, 3, -32, -31, 0, 2, 0, 6, -4,
		-1
	};
	static final byte[] kerberosAuthService =
	{
		0, 1, 0, 5, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 2, 0, 3, -32, -31, 0, 2, 0, 6, -4,
		-1, 0, 1, 0, 2, 1, 0, 9, 0, 0, 75, 69, 82, 66, 69, 82, 79, 83, 53
	};
	static final byte[] ntsAuthService =
	{
		0, 1, 0, 5, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 2, 0, 3, -32, -31, 0, 2, 0, 6, -4,
		-1, 0, 1, 0, 2, 1, 0, 3, 0, 0, 78, 84, 83
	};
	static final byte[] kerberosNegotiation =
	{
		0, 1, 0, 2, 1, 0, 9, 0, 0, 75, 69, 82, 66, 69, 82, 79, 83, 53, 0, 2, 0, 2, 0, 0, 0, 0, 0,
		4, 0, 5, 10, 32, 0, 0, 0, 12, 0, 1, 0, 17, 6, 16, 12, 15, 10, 11, 8, 2, 1, 3
	};
	static final byte[] encryptionServiceHeader =
	{
		0, 2, 0, 2, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0
	};
	static final byte[] integrityServiceHeader =
	{
		0, 3, 0, 2, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0
	};
	static final byte[] encryptionVersionPacket =
	{
		10, 32, 0, 0, 0, 1, 0, 0, 3, 0, 1, 0, 0, 0, 0
	};
	static final byte[] integrityVersionPacket =
	{
		10, 32, 0, 0, 0, 2, 0, 0, 3, 0, 1, 0, 0, 0, 0
	};
	static final byte[] anoRequestTemplate =
	{
		0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 4, 0, 5, 2, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0,
		9, 0, 4, 0, 4, 0, 0, 0, 2, 0, 20, 0, 1, 2, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
		1, 0, 0, 0, 0
	};
	static final byte[] anoRequestTemplateExtended =
	{
		0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 4, 0, 5, 2, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0,
		9, 0, 4, 0, 4, 0, 0, 0, 2, 0, 20, 0, 1, 2, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
		1, 0, 0, 0, 0, 0, 3, 0, 1, 0, 0, 0, 0
	};
	static final byte[] anoShortRequest =
	{
		0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 4, 0, 1
	};
	static final byte[] anoResponseTemplate =
	{
		0, 33, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1
	};
	static final byte[] anoFullRequest =
	{
		-34, -83, -66, -17, 0, 50, 10, 32, 0, 0, 0, 1, 0, 0, 1, 0, 4, 0, 0, 0, 0, 0, 4, 0, 5, 10,
		32, 0, 0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0, 2, 0, 1, 0, 2, 0
	};
	static final byte[] supervisorResponse =
	{
		0, 1, 0, 4, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 4, 0, 4, 0, 0, 0, 2, 0, 4, 0, 4, 0,
		0, 0, 2, 0, 1, 0, 2, 0
	};
	private Random random;
	int attemptCount;

	/**
	 * Always hands back the same builder, emptied. Text built by an earlier caller is lost on the
	 * next call, so each result must be used before this is called again.
	 */
	public StringBuilder getScratchBuilder( )
	{
		if( scratchBuffer == null )
			scratchBuffer = new StringBuilder( );
		else
			scratchBuffer.setLength( 0 );
		return scratchBuffer;
	}

	@Override
	public int getRowCount()
	{
		return rowCount;
	}

	public int getListenerCount()
	{
		return state;
	}

	/**
	 * Duplicates are detected by identity and ignored. Storage starts at 10 slots and grows by 10,
	 * so the 11th distinct statement moves the list into a 20-slot array.
	 */
	public void addListener(OracleStatement statement) {
		// Safe while cursors is still null, because state is 0 until the first statement is
		// stored.
		for(int i = 0; i < state; i++)
			if(cursors[i] == statement)
				return;

		if(cursors == null)
			cursors = new OracleStatement[10];
		else if(state == cursors.length)
		{
			int newsize = state + 10;
			OracleStatement ds[] = new OracleStatement[newsize];
			for(int i = 0; i < state; i++)
				ds[i] = cursors[i];

			cursors = ds;
		}
		cursors[state++] = statement;
	}

	/**
	 * Grows only. The returned array can be longer than defaultSize and still holds data from
	 * earlier use, and every caller shares it.
	 */
	public byte[] getByteBuffer(int defaultSize)
	{
		if ( byteScratch == null ||  defaultSize > byteScratch.length )
			byteScratch = new byte[defaultSize];
		return byteScratch;
	}

	/**
	 * Grows only, like getByteBuffer; the shared array may be longer than requested and is not
	 * cleared.
	 */
	public char[] getCharBuffer(int defaultSize)
	{
		if ( charScratch == null ||  defaultSize > charScratch.length )
			charScratch = new char[defaultSize];
		return charScratch;
	}

	public com.obvivio.jdbc.oracle.net8.DataBlock getSessionHandle( ) {
				if ( sessionHandle == null )
					sessionHandle = new com.obvivio.jdbc.oracle.net8.DataBlock( );
				return sessionHandle;
			}

	public ResponseMessage getRpcHandle()
	{
		if(rpcHandle == null)
			rpcHandle = new ResponseMessage(this);
		return rpcHandle;
	}

	/**
	 * Returns one shared RowMessage and changes its type on every call, so a holder of an earlier
	 * result sees the new type.
	 */
	public RowMessage getCursorState(int state)
	{
		if ( cursorState == null )
			cursorState = new RowMessage( this );
		cursorState.setMessageType(state);
		return cursorState;
	}

	public void logoff( ) throws SQLException {
        try
        {
            PacketReader packet = transport.reader;
            packet.resetBuffer( );
            // A buffered packet of any type other than 12 loses its two leading bytes and has its
            // response consumed for currentStatement before the logoff request is sent.
            if ( packet.getPacketType( ) != 12 )
            {
                packet.readByte( );
                packet.readByte( );
                processResponse( currentStatement );
                packet.fetchNext( );
            }
            transport.sendRequest( new NetDataWriter(
                netSession ) );
            transport.readResponseHeader( );
        }
        catch ( NetException ex )
        {
            // Network failures reach the caller only as SQLException.
            throw netSession.errors.create( ex );
        }
	}

	public OracleImplConnection() {
		// Each piece buffer is three bytes shorter than the one before it.
		for ( int j = 0; j < 18; ++j ) {
			// Sizes run from 54 bytes for pieceBuffers[0] down to 3 bytes for pieceBuffers[17].
			pieceBuffers[j] = new byte[(18 - j) * 3];
		}
		encodedPassword = new char[150];
		logBuffer = new StringBuilder(50);
		inRequest = false;
		inResponse = false;
		attributes = null;
		attributesEnabled = true;
		byteScratch = null;
		charScratch = null;
		arraySendSize = 0x1000;
		eventsEnabled = false;
		currentStatement = null;
		floatBindType = 0;
		typeCache = null;
		sessionHandle = null;
		rpcHandle = null;
		cursorState = null;
		handleCounts = null;
		clientData = new byte[11];
		clientData2 = new byte[3];
		outputBuffer = null;
		disposed = false;
		// Calendar arithmetic on this connection uses GMT, not the local zone.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		random = null;
		super.resultSetType = 2;
		super.autoCommit = true;
		super.holdable = false;
	}

	@Override
	public BaseColumn getColumnInfo(int index)
	{
		// Index 3 has no column information on this connection.
		if ( index == 3 )
			return null;
		return super.getColumnInfo(index);
	}

	/**
	 * Sized once from maxBufferSize on first use, 1048576 bytes by default; later changes to
	 * maxBufferSize do not resize it.
	 */
	final byte[] getByteWorkBuffer()
	{
		if ( byteBuffer == null )
			byteBuffer = new byte[(int) maxBufferSize];
		return byteBuffer;
	}

	/**
	 * Same rule as the byte buffer: maxBufferSize is read only at the first call.
	 */
	final char[] getCharWorkBuffer()
	{
		if ( charBuffer == null )
			charBuffer = new char[(int) maxBufferSize];
		return charBuffer;
	}

	@Override
	public boolean isSavepointSupported() {
		return false;
	}

	@Override
	public boolean isNamedParameterSupported() {
		return false;
	}

	@Override
	public Socket getSocket() {
		// Null before a network session exists.
		return netSession != null ? netSession.socket : null;
	}

	@Override
	public boolean isTransactionSupported() {
		return true;
	}

	@Override
	public boolean isAutoCloseSupported() {
		return false;
	}

	@Override
	public boolean isCachingEnabled() {
		return true;
	}

	@Override
	public BaseStatement createStatement()
	{
		return new OracleStatement(this);
	}

	/**
	 * Throws a 6001 error carrying the server message when the reply holds a non-zero error code;
	 * otherwise returns the status read into the request.
	 */
	public short readServerCode( ) throws SQLException {
		StatusMessage packet = new StatusMessage( );
		transport.sendRequest( packet );
		transport.flushIfPending( );
		transport.readResponseHeader( );
		// Cleared before the reply is processed so that a code left by an earlier call is not
		// taken as this call's error.
		errorResponse.errorCode = 0;
		processResponse( packet );
		if ( errorResponse.errorCode == 0 )
			return packet.status;

		String ae[] =
		{
			errorResponse.errorMessage
		};
		lastError = netSession.errors.create(
			6001, ae, errorResponse.getSqlState( ),
			errorResponse.errorCode );
		throw lastError;
	}

	final Object getAttribute(String key)
	{
		// Returns null both for a missing key and before any attribute has been set.
		return attributes == null ? null : attributes.get(key);
	}


	/**
	 * Values passed while attributesEnabled is false are dropped without notice; the constructor
	 * sets it to true.
	 */
	final void setAttribute(String key, Object value)
	{
		if(!attributesEnabled)
			return;
		if(attributes == null)
			attributes = new HashMap( );
		else
			if(attributes.get(key) != null)
				attributes.remove(key);
		attributes.put(key, value);
	}

	/**
	 * Takes a cached cursor id out of the cache, or returns 0 if none is cached.
	 */
	public short takeCursorId( ) throws SQLException
	{
		// Requires cursorIds to be allocated with at least cursorCacheSize entries. Slots are
		// scanned in order, so the lowest-indexed cached id is handed out first.
		for ( int i = 0 ; i < cursorCacheSize ; ++i)
			if ( cursorIds[i] != 0 )
			{
				short temp = cursorIds[i];
				cursorIds[i] = 0;
				return temp;
			}
		return 0;
	}

	/**
	 * Closes the serverside cursor.
	 * @param id The ID of the cursor to close
	 * @throws SQLException
	 */
	public void closeCursor(short id)
		throws SQLException
	{
		// Zero marks a free cache slot, so it is never a cursor to close and no request is sent.
		if ( id == 0 )
			return ;
		ShortCodePacket closeCursorMessage = new ShortCodePacket ( id );
		transport.sendRequest( closeCursorMessage );
		transport.flushIfPending( );
		transport.readResponseHeader( );
		// Cleared first so that a code left by an earlier call is not reported as a failure to
		// close this cursor.
		errorResponse.errorCode = 0;
		processResponse( closeCursorMessage );

		if ( errorResponse.errorCode != 0 )
		{
			String ae[] =
			{
				errorResponse.errorMessage
			};
			lastError = netSession.errors.create(
				6001, ae, errorResponse.getSqlState( ),
				errorResponse.errorCode );
			throw lastError;
		}
	}

	public void cacheCursor( StatementHandle handle, short cursorId )
		throws SQLException
	{
		// Handles below cursorIndex neither cache nor close the cursor; the id is simply dropped
		// here.
		if( handle.ordinal < cursorIndex )
			return;

		// Takes the first free slot. When all cursorCacheSize slots hold ids, the cursor is closed
		// on the server.
		for ( int i = 0 ; i < cursorCacheSize ; ++i)
			if ( cursorIds[i] == 0 )
			{
				cursorIds[i] = cursorId;
				return;
			}
		// The cache is full, so close this cursor.
		closeCursor( cursorId );
	}

	public String getSqlText( )
	{
		return altCharsetBuffer == null ? null : new String( altCharsetBuffer );
	}

	public boolean isInTransaction( )
	{
		return allowMaxFloat;
	}

	public int getTransactionLevel( )
	{
		return numberPrecisionScale;
	}

	public boolean isPooled( )
	{
		return closed;
	}

	@Override
	public int getHoldability( )
	{
		return 3;
	}

	@Override
	protected void resetSession() throws SQLException
	{
	}

	@Override
	protected int getDefaultIsolation() throws SQLException
	{
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public boolean isExclusiveMode( ) {
		return queryTimeout == 1;
	}

	@Override
	protected void setTransactionIsolation(int level) throws SQLException
	{
		String command = null;
		// Only serializable and read committed are accepted; any other level fails with 7009
		// before a request is sent.
		switch ( level )
		{
			case Connection.TRANSACTION_SERIALIZABLE:
				command = "alter session set isolation_level = serializable";
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				command = "alter session set isolation_level = read committed";
				break;
			default:
				throw super.errorFactory.create(
					7009, "HY024" );
		}

		ExecuteMessage executeRequest = new ExecuteMessage( this );
		// The command is sent as text through an execute request and takes effect on the server
		// session.
		executeRequest.setFlags( 0x8021 );
		executeRequest.setText( command );
		executeRequest.setCallCode( callId );
		transport.sendRequest( executeRequest );
		transport.flushIfPending( );
		transport.readResponseHeader( );
		processResponse( executeRequest );

		if ( errorResponse.errorCode != 0 )
		{
			String ae[] =
			{
				errorResponse.errorMessage
			};
			throw netSession.errors.create(
					6001, ae, errorResponse.getSqlState( ), errorResponse.errorCode);
		}
	}

	@Override
	protected String getConnectionUrl() throws SQLException
	{
		return "";
	}


	/**
	 * Checks that the given connection properties do not conflict with each other, and clears
	 * those that the chosen form of server address makes irrelevant.
	 */
	@Override
	public void validateConnectionProperties(ConnectionProperties uri, ConnectionProperties actual ) throws SQLException
	{
		String serverName = uri.getProperty( "serverName" );
		if ( serverName != null && serverName.length( ) == 0 )
			serverName = null;

		String actualServerName = actual.getProperty( "serverName" );
		if ( actualServerName != null && actualServerName.length( ) == 0 )
			actualServerName = null;

		String sid = uri.getProperty( "SID" );
		if ( sid != null && sid.length( ) == 0 )
			sid = null;

		String serviceName = uri.getProperty( "serviceName" );
		if ( serviceName != null && serviceName.length( ) == 0 )
			serviceName = null;

		String serverType = uri.getProperty( "serverType" );
		if ( serverType != null && serverType.length( ) == 0 )
			serverType = null;

		String tnsNamesFile = uri.getProperty( "TNSNamesFile" );
		if ( tnsNamesFile != null && tnsNamesFile.length( ) == 0 )
			tnsNamesFile = null;

		String actualTnsNames = actual.getProperty( "TNSNamesFile" );
		if ( actualTnsNames != null && actualTnsNames.length( ) == 0 )
			actualTnsNames = null;

		String tnsServerName = uri.getProperty( "TNSServerName" );
		if ( tnsServerName != null && tnsServerName.length( ) == 0 )
			tnsServerName = null;

		// SID excludes serviceName, TNSServerName and TNSNamesFile, and needs serverName from
		// either uri or actual.
		if ( sid != null )
		{
			if ( serviceName != null )
			{
				String as[] = { "SID", "serviceName" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "serviceName", null );
			if ( tnsServerName != null )
			{
				String as[] = { "SID", "TNSServerName" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSServerName", null );
			if ( tnsNamesFile != null )
			{
				String as[] = { "SID", "TNSNamesFile" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSNamesFile", null );
			if ( serverName == null && actualServerName == null )
			{
				String as[] = { "SID", "serverName" };
				throw super.errorFactory.create(
					7025, as, "08001" );
			}
		}

		if ( serviceName != null )
		{
			if ( tnsServerName != null )
			{
				String as[] = { "serviceName", "TNSServerName" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSServerName", null );
			if ( tnsNamesFile != null )
			{
				String as[] = { "serviceName", "TNSNamesFile" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSNamesFile", null );
			if ( serverName == null && actualServerName == null )
			{
				String as[] = { "serviceName", "serverName" };
				throw super.errorFactory.create(
					7025, as, "08001" );
			}
		}

		// TNSServerName excludes serverName and serverType, and needs TNSNamesFile from either uri
		// or actual.
		if ( tnsServerName != null )
		{
			if ( serverName != null )
			{
				String as[] = { "TNSServerName", "serverName" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "serverName", null );
			if ( serverType != null )
			{
				String as[] = { "TNSServerName", "serverType" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "serverType", null );
			if ( tnsNamesFile == null && actualTnsNames == null )
			{
				String as[] = { "TNSServerName", "TNSNamesFile" };
				throw super.errorFactory.create(
					7025, as, "08001" );
			}
		}

		if ( tnsNamesFile != null )
		{
			if ( serverName != null )
			{
				String as[] = { "TNSNamesFile", "serverName" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "serverName", null );
			if ( serverType != null )
			{
				String as[] = { "tnsNamesFile", "serverType" };
				throw super.errorFactory.create(
					7026, as, "08001" );
			}
			actual.setProperty( "serverType", null );
			if ( serverName == null && actualServerName == null )
			{
				String as[] = { "TNSNamesFile", "TNSServerName" };
				throw super.errorFactory.create(
					7025, as, "08001" );
			}
		}

		super.validateConnectionProperties(uri, actual);
	}

    /**
     * An empty array gives false. Every element must be a ColumnSpec, and a column counts when its
     * maxSize exceeds 4000.
     */
    public static boolean hasOversizedColumn(ColumnDescriptor columns[])
    {
        for(int i = 0; i < columns.length; i++)
            if(((ColumnSpec) columns[i]).maxSize > 4000)
                return true;

        return false;
    }
}
