/*
 * Implements one client connection to an Oracle server over its native network protocol, from
 * opening the socket to running session commands. initialize reads the connection properties and
 * picks authMode, and negotiateEncryption builds the encryption and integrity offers.
 * initSession(char[]) then calls connect and connectTo for the socket and performAuthentication
 * for the network options, and sends the handshake, data type and login messages; openSession sets
 * up the character sets, time zone and edition. Every later request follows one pattern:
 * transport.sendRequest, flushIfPending, readResponseHeader and processResponse, after which the
 * shared errorResponse holds the server's error code, and a nonzero code becomes a 6001 exception.
 * The class also caches server cursor ids, user-defined type descriptors and time zone
 * transitions, converts times between client and server, and creates the value accessors for each
 * column type.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.oracle.net8.AuthMessage;
import com.obvivio.jdbc.oracle.net8.CommandRequest;
import com.obvivio.jdbc.oracle.net8.DataTypesMessage;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.ExecuteRequest;
import com.obvivio.jdbc.oracle.net8.HandshakeMessage;
import com.obvivio.jdbc.oracle.net8.LogoffMessage;
import com.obvivio.jdbc.oracle.net8.PingRequest;
import com.obvivio.jdbc.oracle.net8.NetDataWriter;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oracle.net8.LoadStateRequest;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.ResetMessage;
import com.obvivio.jdbc.oracle.net8.RowDataMessage;
import com.obvivio.jdbc.oracle.net8.RowDescriptorMessage;
import com.obvivio.jdbc.oracle.net8.ServerInfoReader;
import com.obvivio.jdbc.oracle.net8.ServerStringReader;
import com.obvivio.jdbc.oracle.net8.ServerTextRequest;
import com.obvivio.jdbc.oracle.net8.CloseCursorRequest;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oracle.net8.SessionSwitchRequest;
import com.obvivio.jdbc.oracle.sec.AESCredentialEncryptor;
import com.obvivio.jdbc.oracle.sec.PasswordEncryptor;
import com.obvivio.jdbc.oracle.sec.SessionKeyEncryptor;
import com.obvivio.jdbc.oracle.tns.ClientIdentity;
import com.obvivio.jdbc.oracle.tns.TnsDescriptor;
import com.obvivio.jdbc.oracle.tns.TransportProtocol;
import com.obvivio.jdbc.oraclebase.BaseColumn;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.BaseImplDatabaseMetaData;
import com.obvivio.jdbc.oraclebase.BaseImplStatement;
import com.obvivio.jdbc.oraclebase.BaseStatement;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnDescriptors;
import com.obvivio.jdbc.oraclebase.ColumnBase;
import com.obvivio.jdbc.oraclebase.ConnectionProperties;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DateTimeValue;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.jdbc.oraclebase.OracleBaseStatement;
import com.obvivio.jdbc.oraclebase.OracleFunctionSyntax;
import com.obvivio.jdbc.oraclebase.PropertyInfoList;
import com.obvivio.jdbc.oraclebase.SqlStatement;
import com.obvivio.jdbc.oraclebase.StructImpl;
import com.obvivio.oracleutil.CursorKey;
import com.obvivio.oracleutil.AuthenticationExchange;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.NtlmAuthenticator;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All requests share errorResponse, callId and transport, and processResponseInto clears
 * errorResponse.errorCode before reading each reply, so a reply must be read in full and its error
 * checked before the next request is sent on this connection.
 */
public class OracleImplConnection extends OracleBaseConnection
{
	/**
	 * Plain holder for the broken-out fields of a date and time value, with the zone offset held
	 * as separate hour and minute fields.
	 */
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
	/**
	 * Both names are passed to every AuthMessage; initialize sets them to fixed names, or to null
	 * when supportLinks is true.
	 */
	public String internalName;
	public String externalName;
	/**
	 * Maps a time zone region number, boxed as an Integer, to its TimezoneTransition array;
	 * created and filled by getTimezoneTransitions, and a region whose lookup failed is not
	 * stored, so it is queried again next time.
	 */
	HashMap timezoneTransitions;
	/**
	 * Cursors registered through addListener; only the first listenerCount entries are in use.
	 * closeOpenCursors and cancelOpenCursors send each one a cursor operation and then set
	 * listenerCount to 0 without clearing the array.
	 */
	private CursorFetcher[] cursors;
	private int listenerCount = 0;
	/**
	 * Parsed from bulkLoadOptions only when serverVersion is at least 1102000000; a negative value
	 * becomes 0 and an unparseable one leaves the previous value.
	 */
	public int bulkLoadOptions = 0;
	/**
	 * Replaced by a new HandshakeMessage in initSession(char[]); its capability arrays, filled
	 * from the server's reply, are read afterwards by initSession and by computeAuthResponse.
	 */
	HandshakeMessage packetBuffer = new HandshakeMessage();
	/**
	 * Set during login when authVersion is nonzero and compile capability byte 15 has its 0x01 bit
	 * set; cancelPendingRequest reads its extra status byte only while this is true.
	 */
	public boolean cacheEnabled = false;
	public byte[] buffer = new byte[0];
	/**
	 * Options word from the server's accept packet in connectTo; its 64 bit is one of the
	 * conditions for dirty.
	 */
	public int protocolOptions;
	/**
	 * True only when runtime capability byte 6 has its 0x01 bit set, protocolOptions has its 64
	 * bit set and neither a checksum nor an encryption algorithm was negotiated.
	 */
	public boolean dirty;
	public byte[] sessionKey = null;
	/**
	 * Lazily created by getScratchBuilder and emptied, not replaced, on each later call.
	 */
	private StringBuilder scratchBuffer = null;
	public boolean oraclePdb = false;
	/**
	 * IP addresses of the current host not tried yet; resolveAddresses fills it and
	 * pickRandomAddress removes one entry per call.
	 */
	private ArrayList<String> remainingAddresses;
	/**
	 * From the loadBalancing property; when true, connectTo starts with a random address of the
	 * host instead of the host name itself.
	 */
	private boolean loadBalancing;
	boolean reportRecycleBin = true;

	/**
	 * NTLM exchange object. initialize creates it for the ntlm method when a user and password are
	 * given, performAuthentication creates one if it is still null in NTLM mode, and close
	 * releases it.
	 */
	AuthenticationExchange authenticationExchange;
	/**
	 * Read in initialize and matched case-insensitively against the method names there; the match
	 * decides authMode.
	 */
	public String authenticationMethod = null;
	// maximum LOB chunk size
	public long maxBufferSize = 1024 * 1024;
	/**
	 * Allocated on first use by getByteWorkBuffer with maxBufferSize entries; a later change of
	 * maxBufferSize does not resize an array that already exists. charBuffer works the same way
	 * through getCharWorkBuffer.
	 */
	private byte[] byteBuffer;
	private char[] charBuffer;

	/**
	 * Chosen in initialize, whose comment lists the values. It decides whether
	 * performAuthentication runs, which authentication service is offered, which connect packet
	 * format is used and whether initSession sends the password response (modes 2 and 4 only).
	 */
	private int authMode;
	/**
	 * Cache of server cursor ids that are waiting to be reused; a zero entry is free.
	 */
	short[] cursorIds = null;
	/**
	 * Default 32, replaced by oracleCursorCacheSize when that parses; initialize sizes cursorIds
	 * from it, and takeCursorId, cacheCursor and releaseCursors loop up to it, so it must not
	 * change after that.
	 */
	int cursorCacheSize = 32;
	/**
	 * Handles with an ordinal below this value no longer return their cursor to the cache.
	 */
	int cursorIndex = 0;

	/**
	 * Counts the successful edition switches made by setEdition.
	 */
	int editionChangeCount = 0;

	/**
	 * The text between "Release " and the following " -" of the server's version banner, from
	 * parseReleaseVersion, or 8.0.0.0.0 when that cannot be found.
	 */
	public String releaseVersion = null;

	/**
	 * Five-part release number packed by parseVersionNumber as a*100000000 + b*1000000 + c*10000 +
	 * d*100 + e, so release 11.2.0.4.0 gives 1102000400; the feature checks in this class compare
	 * against values in this form, such as 1100000000 for release 11.
	 */
	public long serverVersion = 0L;
	/**
	 * Cleared when useDateBindingForTimestampWithZeroNanos is false; true otherwise.
	 */
	public boolean clientCacheEnabled = true;
	/**
	 * User name the server reported after the first login in openSession; setSchema and
	 * applyPendingSession switch back to it.
	 */
	char[] loginUser;
	private String actionName = "";
	private String clientId = "";
	private String moduleName = "";
	/**
	 * Session id and serial number of the login session; the current pair differs from it after
	 * setSchema resumes a session for another schema.
	 */
	public String loginSessionId;
	public String currentSessionId;
	public String loginSerialNum;
	public String currentSerialNum;
	/**
	 * Offset of the JVM default time zone at initialize time, daylight saving included; the hours
	 * carry the sign and the minutes are stored without it. An offset of -3:30 gives -12600000 ms,
	 * so clientTzHours = -3 and (-12600000 + 10800000) / 60000 = -30, stored as 30.
	 */
	private int clientTzHours;
	private int clientTzMinutes;
	/**
	 * Flags word from the accept packet; isExclusiveMode reports whether it equals 1.
	 */
	protected int protocolFlags;
	private boolean allowMaxFloat = false;
	/**
	 * Set to 1 only when the NumberPrecisionScale property parses to 1; any other value or a
	 * missing property leaves 0.
	 */
	private int numberPrecisionScale = 0;
	private boolean sendFloatParametersAsString = false;
	private boolean supportLinks = false;
	public boolean ssoEnabled;
	/**
	 * Authentication version used by computeAuthResponse and by the end-of-call handling in
	 * processResponseInto. initSession(char[]) sets 0 for wireProtocolVersion 8, a new password or
	 * a short capability array, and otherwise the lower of the server's compile capability and
	 * byte 7 of the data types message.
	 */
	public byte authVersion;
	/**
	 * Set when describeAtPrepare parses to 1.
	 */
	public boolean batchMode = false;
	/**
	 * False only when refCursorSupport is false, ignoring case.
	 */
	public boolean autoFetch = true;
	public boolean readOnly;
	public boolean fetchTswtzAsTimestamp = false;
	public boolean fetchDateAsTimestamp = true;
	/**
	 * Call code passed to each ExecuteMessage for session commands. It is 0 after login and takes
	 * the code returned by the first time zone command in initSession; setSchema and
	 * applyPendingSession close it as a cursor and reset it to 0.
	 */
	private short callId;
	public NetSession netSession;
	/** Oracle character set id of the database. */
	public short charsetId;
	/**
	 * Character set id the server reported in the handshake. charsetId starts equal to it, but a
	 * code page override or a UTF-8 fallback may change charsetId, while this keeps the server's
	 * value; nativeFlag comes from comparing the two.
	 */
	public short serverCharsetId;
	/**
	 * Id of the national character set, read by initCharset with the NLS_CHARSET_ID query; 2000
	 * makes supportsUtf16Nchar true.
	 */
	public short charsetId2 = 0;
	/**
	 * defaultEdition is the server's default edition, connectEdition the one resetState returns to
	 * and currentEdition the one the session uses now; see openSession and setEdition.
	 */
	private String defaultEdition;
	private String connectEdition;
	private String currentEdition;
	private String applicationName;
	private String clientHostName;
	private String clientUser;
	private String programId;
	/** Database character set. */
	public CharacterConverter charSet = null;
	/** National character set. */
	public CharacterConverter charset = null;
	/**
	 * True when the client character set id equals the server's; it is passed to each AuthMessage
	 * and ServerTextRequest.
	 */
	public boolean nativeFlag = true;
	/**
	 * Contains error information sent on errors.
	 */
	public StatusMessage errorResponse;
	/**
	 * Request handler over netSession, created in initSession(char[]) right after connect; it is
	 * null before that, which endSession checks.
	 */
	public RequestHandler transport;
	/**
	 * Exception most recently created by several of the failing calls in this class, kept after it
	 * is thrown.
	 */
	SQLException lastError;
	boolean identifySystemTables = true;
	public boolean stringParamsMustMatchCharColumns = true;
	/**
	 * -1 by default; initialize accepts a parsed value of -1 or more and ignores smaller ones.
	 */
	public int initialColumnBufferSize = -1;
	/**
	 * 4000 bytes, or 4000 / charWidth on servers below 902000400; with a three-byte character
	 * width that is 1333.
	 */
	public int maxBytesPerRow;
	/**
	 * Set by initCharset the same way as maxBytesPerRow, but from charWidth2, the width of the
	 * national character set.
	 */
	public int maxVarcharLength;
	public int maxLongSize = 4000;
	/**
	 * 4000 when the character sets match, 1333 for a Shift-JIS family code page override on a
	 * UTF-8 server, else 4000 / charWidth. With ids 870 and 871 (width 3) the last two agree at
	 * 1333; they differ for 872 and 873, where 4000 / 4 = 1000.
	 */
	public int bindCount;
	/**
	 * Integer.MAX_VALUE when ssoEnabled is false and the server is at least 801070000, else 4000.
	 */
	public int bindCount2;
	/**
	 * maxCharWidth of serverCharsetId; charWidth2 is the same for the national character set.
	 */
	public int charWidth;
	public int charWidth2;
	/**
	 * Equals bindCount when useLargeMaxLen is true, else 1.
	 */
	public int bufferCount;
	/**
	 * True only for server character sets 830, 832, 834 and 838 when nativeFlag is false.
	 */
	public boolean batching;
	/**
	 * Set by setTimeZone after the server accepts a new zone; the first of the four time zone
	 * getters to run then refetches the session zone, recomputes the offsets and clears it.
	 */
	boolean sessionTimezoneChanged = false;
	/**
	 * Text of TZ_OFFSET(DBTIMEZONE), such as +05:30, fetched in openSession on servers from
	 * 900000000 on.
	 */
	String dbTimezoneOffset = null;

	/**
	 * Signed session offset, both parts negative for a zone west of UTC, as set by
	 * computeTimezoneDifference; -3:30 is held as -3 and -30.
	 */
	int sessionTzHour = 0;
	int sessionTzMinute = 0;

	public int[] typeCodes = new int[18];

	/**
	 * The constructor gives entry j (18 - j) * 3 bytes, so the sizes run from 54 down to 3.
	 */
	public byte pieceBuffers[][] = new byte[18][];
	public char[] encodedPassword;

	public StringBuilder logBuffer;

	/**
	 * Set by resolveCodePage when the code page override contains NOCONVERT.
	 */
	boolean noConvert;

	boolean reconvertUcs2ClobData;

	/**
	 * 86 on servers below 1000000000, 4000 otherwise; set right after the data types exchange.
	 */
	public int callSequence;

	// Key-value store for connection attributes, filled only while attributesEnabled is set.
	HashMap attributes;
	/**
	 * Cleared when enableProcDescriptionCache is false; setAttribute then stores nothing, while
	 * getAttribute still reads whatever the map holds.
	 */
	boolean attributesEnabled;
	/**
	 * Grow-only scratch arrays handed out by getByteBuffer and getCharBuffer.
	 */
	private byte[] byteScratch;
	private char[] charScratch;
	/**
	 * Default 0x1000, that is 4096. A configured or default value above 128 is cut to 128 on
	 * servers below 902000000.
	 */
	public int arraySendSize;
	public boolean eventsEnabled;

	/**
	 * Request whose reply may still be pending; describeColumns sets it, and logoff drains its
	 * reply before logging off.
	 */
	public CommandRequest currentStatement;

	/**
	 * Set from floatParameterBindType in initialize; names other than the three listed there leave
	 * the old value.
	 */
	public int floatBindType;
	/**
	 * Type descriptors keyed by owner.name, created and filled by findType.
	 */
	HashMap typeCache;
	/**
	 * lobRequest and lobResponse are each created on first use and then reused for every LOB call.
	 */
	private ExecuteRequest lobRequest;
	private StatusMessage lobResponse;
	/**
	 * Shared by getCursorState; processResponseInto hands it to the RowDescriptorMessage only
	 * while it holds row data.
	 */
	private RowDataMessage cursorState;
	/**
	 * Reference counts of open result set cursors, created by the first setRefCount; decrementRef
	 * closes the server cursor through CursorCloser when a count reaches zero.
	 */
	private ConcurrentHashMap<CursorKey, Integer> handleCounts;

	/**
	 * Algorithm ids the server picked in performAuthentication, 0 when none; initSession(char[])
	 * copies both to netSession.
	 */
	byte encryptionAlgorithm;

	/**
	 * Level read by negotiateEncryption, whose comment lists the values; 0 also results when no
	 * encryption types are given. dataIntegrityLevel works the same way.
	 */
	public int encryptionLevel;

	/**
	 * Offer bytes sent by performAuthentication, the first encryptionOfferLength of the 11.
	 * ACCEPTED puts a 0 before the algorithm bytes, REQUESTED puts one after them and REQUIRED
	 * neither, which is how performAuthentication tells a required offer: first and last byte both
	 * nonzero.
	 */
	public byte[] encryptionOffer;
	/**
	 * 0 means the encryption service is left out of the option packet.
	 */
	public int encryptionOfferLength;

	byte checksumAlgorithm;

	public int dataIntegrityLevel;

	/**
	 * Integrity counterpart of encryptionOffer, 3 bytes: at most the two algorithms and one 0.
	 */
	public byte[] checksumOffer;
	public int checksumOfferLength;
	/**
	 * Diffie-Hellman shared secret from performAuthentication, left-padded with zeros to the
	 * server key length; encryption and checksum keys are cut from it.
	 */
	public byte[] sharedSecretBytes;
	public int sharedSecretLength;
	/**
	 * True for encryptionMethod=SSL; for TNS entries connectTo replaces it with whether the
	 * entry's protocol is SSL.
	 */
	boolean sslEnabled;
	/**
	 * From ForcePortRedirection; with SSL it makes connectTo open sockets through createSslSocket
	 * instead of wrapping a plain TCP socket.
	 */
	private boolean forcePortRedirection;
	/**
	 * Assigned only in connectTo, on a resend or redirect under SSL without port redirection,
	 * where it keeps the socket being replaced; close closes it.
	 */
	private Socket socket;
	/**
	 * Bytes per transition record in the DBMS_UTILITY.GET_TZ_TRANSITIONS result, which starts with
	 * one count byte.
	 */
	static int transitionRecordSize = 10;
	/**
	 * Single-value queries run through queryString, which returns column 1 of the last row, or
	 * null on any failure.
	 */
	static String ncharCharsetQuery = "SELECT TO_CHAR(NLS_CHARSET_ID('NCHAR_CS')) from dual";
	static String userQuery = "select USER from DUAL";
	static String dbTimezoneQuery = "select TZ_OFFSET(DBTIMEZONE) from dual";
	static String sessionTimezoneQuery = "select TZ_OFFSET(sessiontimezone) from dual";
	static String defaultEditionQuery = "SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME = 'DEFAULT_EDITION'";

	public com.obvivio.jdbc.oracle.DataTypeInfo clobTypeInfo;
	public com.obvivio.jdbc.oracle.DataTypeInfo varcharTypeInfo;
	public com.obvivio.jdbc.oracle.DataTypeInfo longTypeInfo;
	/**
	 * GMT calendar shared by convertToServerTime, convertFromServerTime and parseTimestamp; each
	 * call sets every field it reads back, so results do not depend on earlier calls, but calls
	 * must not overlap.
	 */
	Calendar calendar;
	/**
	 * Entry i is 10 to the power (9 - i): entry 0 is 1000000000 and entry 9 is 1.
	 * Fraction parsing starts at entry 1.
	 */
	static int[] powersOfTen =
	{
		1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1
	};
	/**
	 * Matched against encryptionTypes by negotiateEncryption; entry n is offered as
	 * FEATURE_BYTES[n]. A given name is compared only over its own length, so it matches the first
	 * entry it is a prefix of; AES alone matches AES256.
	 */
	static final String[] encryptionAlgorithms =
	{
		"AES256", "RC4_256", "AES192", "3DES168", "AES128", "RC4_128", "3DES112", "RC4_56",
		"DES", "RC4_40"
	};
	/**
	 * Entry n is offered as VERSION_BYTES[n]; names are matched in the same prefix manner as the
	 * encryption names.
	 */
	static String[] checksumAlgorithms =
	{
		"SHA1", "MD5"
	};

	// Templates of the network option negotiation packets.
	// Fixed wire templates; their lengths enter the packet-length sums in performAuthentication, so
	// changing one changes every length written.
	static final byte[] anoMagic = { -34, -83, -66, -17 };
	static final byte[] anoVersion = { 10, 32, 0, 0 };
	/**
	 * Like the templates around it, written byte for byte by performAuthentication; only the
	 * packet lengths, nonce, offers, keys and tokens are built at run time.
	 */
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
	/**
	 * Number source for nonces, keys and address picks: SecureRandom or Random per
	 * randomNumberGenerationOptions, or a SHA1PRNG created by getRandom on first use.
	 */
	private Random random;
	int attemptCount;
  /**
   * Session zone text: h:m after initSession, or the server's TZ_OFFSET text after a refetch;
   * parsed by computeTimezoneDifference.
   */
  String sessionTimezone = null;
  /**
   * Session offset minus database offset, in minutes.
   */
  int timezoneDifference = 0;
  LoadStateRequest loadStateRequest = new LoadStateRequest();
  public boolean defaultsEnabled = true;
  char[] currentUser;
  public String serverBanner;
  private int sessionId;
  private int sessionSerial;
  protected int protocolVersion;
  private int isolationLevel = 0;
  private boolean closing = false;
  private boolean aborted = false;
  public boolean lobPrefetch;
  public boolean fixedCharsetWidth;
  public int maxStringLength = 4000;
  public int sduSize;
  public int tduSize;
    /**
     * Content length found by the last parseLength call; callers of dataOffset and getTotalLength
     * read it right after the call.
     */
    int length;
  /** Break marker options: 0x400 sends one byte of TCP urgent data first, 0x800 sends only that. */
  public int flags;
  /** When set, the packet reader takes a second 0xFE after the first chunk of a value as a marker. */
  public boolean useChunked;
  /** Set when the server is owed a reset marker; it is sent before the next request. */
  public boolean pendingReset;
  /** The XA texts an XA start sends from protocol level 5 on; null sends none. */
  public String xaPrimaryText;
  public String xaSecondaryText;
  /** When set, LOB data for chunked locators is written as raw frames after a 0x0E message. */
  public boolean packetMode;
  /** The 72-byte frame header of packetMode writes, built by the first such write. */
  public byte[] extraPacket;
  /** Size in KB of the row buffers of a bulk load. */
  public int bufferSizeKb = 64;
  /** Set when a call ran into the network timeout; the session may no longer be in step. */
  public boolean timedOut;

  /**
   * Sends a break marker straight to the socket (not through the packet writer, which may hold a
   * request being built) and clears breakEnabled.
   */
  public void sendBreakMarker() throws NetException
  {
    // Cleared before anything is sent, so the flag is off even when sending fails.
    breakEnabled = false;
    if ((flags & 0x400) != 0)
    {
      try
      {
        // sendUrgentData sends one byte as TCP urgent data, ahead of any marker packet.
        netSession.socket.sendUrgentData(0x21);
      }
      catch (java.io.IOException e)
      {
        throw new NetException(1018, e.getMessage());
      }
      if ((flags & 0x800) != 0)
        return;
    }
    writeMarker(1);
  }

  /**
   * Sends the reset marker the server is owed (see pendingReset).
   */
  public void flushPending() throws NetException
  {
    writeMarker(2);
  }

  /**
   * Whether the national character set is AL16UTF16 (id 2000), so NCHAR data may hold UTF-16
   * surrogate pairs rather than UCS-2 only.
   */
  public boolean supportsUtf16Nchar()
  {
    return charsetId2 == 2000;
  }

  /** Writes a marker packet: 1 = break, 2 = reset. */
  private void writeMarker(int kind) throws NetException
  {
    // Only the last byte varies. The packet goes straight to the socket stream, so nothing queued
    // in the packet writer is sent with it, and an IOException becomes NetException 1018.
    byte[] marker = { 0, 11, 0, 0, 12, 0, 0, 0, 1, 0, (byte) kind };
    try
    {
      java.io.OutputStream out = netSession.socket.getOutputStream();
      out.write(marker);
      out.flush();
    }
    catch (java.io.IOException e)
    {
      throw new NetException(1018, e.getMessage());
    }
  }

	public StringBuilder getScratchBuilder( )
	{
		// The same builder comes back on every call, emptied, so a caller must finish with one
		// result before asking again.
		if( scratchBuffer == null )
			scratchBuffer = new StringBuilder( );
		else
			scratchBuffer.setLength( 0 );
		return scratchBuffer;
	}

	@Override
	public int getBulkLoadOptions()
	{
		return bulkLoadOptions;
	}

	public int getListenerCount()
	{
		return listenerCount;
	}

	/**
	 * Registers a cursor once; the same object, compared by identity, is not added twice. The
	 * array starts at 10 slots and grows by 10, so the 11th cursor copies the 10 existing ones
	 * into a 20-slot array.
	 */
	public void addListener(CursorFetcher statement) {
		// Safe while cursors is still null, because listenerCount is 0 until the first statement is
		// stored.
		for(int i = 0; i < listenerCount; i++)
			if(cursors[i] == statement)
				return;

		if(cursors == null)
			cursors = new CursorFetcher[10];
		else if(listenerCount == cursors.length)
		{
			int newsize = listenerCount + 10;
			CursorFetcher ds[] = new CursorFetcher[newsize];
			for(int i = 0; i < listenerCount; i++)
				ds[i] = cursors[i];

			cursors = ds;
		}
		cursors[listenerCount++] = statement;
	}

	/**
	 * Grow-only: an existing array at least defaultSize long is returned as it is, so it may be
	 * longer than asked and hold old data; after a call with 100 a call with 50 still returns the
	 * 100-element array. getCharBuffer works the same way.
	 */
	public byte[] getByteBuffer(int defaultSize)
	{
		if ( byteScratch == null ||  defaultSize > byteScratch.length )
			byteScratch = new byte[defaultSize];
		return byteScratch;
	}

	public char[] getCharBuffer(int defaultSize)
	{
		if ( charScratch == null ||  defaultSize > charScratch.length )
			charScratch = new char[defaultSize];
		return charScratch;
	}

	/**
	 * One ExecuteRequest, created on first use and returned to every later caller.
	 */
	public com.obvivio.jdbc.oracle.net8.ExecuteRequest getLobRequest( ) {
				if ( lobRequest == null )
					lobRequest = new com.obvivio.jdbc.oracle.net8.ExecuteRequest( );
				return lobRequest;
			}

	public StatusMessage getLobResponse()
	{
		if(lobResponse == null)
			lobResponse = new StatusMessage(this);
		return lobResponse;
	}

	/**
	 * Returns one shared RowDataMessage and changes its type on every call, so a holder of an earlier
	 * result sees the new type.
	 */
	public RowDataMessage getCursorState(int messageType)
	{
		if ( cursorState == null )
			cursorState = new RowDataMessage( this );
		cursorState.setMessageType(messageType);
		return cursorState;
	}

	/**
	 * A reply still being read, seen as a packet type other than 12, is drained first: two bytes
	 * are skipped, the rest is processed for currentStatement and the next packet fetched, before
	 * the logoff message is sent.
	 */
	public void logoff( ) throws SQLException {
        try
        {
            PacketReader packet = transport.reader;
            packet.resetBuffer( );
            if ( packet.getPacketType( ) != 12 )
            {
                packet.readByte( );
                packet.readByte( );
                processResponse( currentStatement );
                packet.fetchNext( );
            }
            transport.sendRequest( new LogoffMessage( ) );
            transport.readResponseHeader( );
        }
        catch ( NetException ex )
        {
            throw netSession.errors.createException( ex );
        }
	}

	public OracleImplConnection() {
		// Each piece buffer is three bytes shorter than the one before it.
		for ( int j = 0; j < 18; ++j ) {
			pieceBuffers[j] = new byte[(18 - j) * 3];
		}
		encodedPassword = new char[150];
		logBuffer = new StringBuilder(50);
		noConvert = false;
		reconvertUcs2ClobData = false;
		attributes = null;
		attributesEnabled = true;
		byteScratch = null;
		charScratch = null;
		arraySendSize = 0x1000;
		eventsEnabled = false;
		currentStatement = null;
		floatBindType = 0;
		typeCache = null;
		lobRequest = null;
		lobResponse = null;
		cursorState = null;
		handleCounts = null;
		// negotiateEncryption fills these by index: up to 11 encryption offer bytes and 3
		// integrity offer bytes.
		encryptionOffer = new byte[11];
		checksumOffer = new byte[3];
		sharedSecretBytes = null;
		forcePortRedirection = false;
		// GMT has no daylight saving jumps, so when the conversion methods add hours, a shift of N
		// hours always moves the clock fields by N.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		random = null;
		super.resultSetType = 2;
		super.autoCommit = true;
		super.holdable = false;
	}

	@Override
	public BaseColumn getColumnInfo(int index)
	{
		// Index 3 gives null here; other indexes come from the base class.
		if ( index == 3 )
			return null;
		return super.getColumnInfo(index);
	}

	final byte[] getByteWorkBuffer()
	{
		if ( byteBuffer == null )
			byteBuffer = new byte[(int) maxBufferSize];
		return byteBuffer;
	}

	final char[] getCharWorkBuffer()
	{
		if ( charBuffer == null )
			charBuffer = new char[(int) maxBufferSize];
		return charBuffer;
	}

	@Override
	public boolean isSavepointSupported() {
		return true;
	}

	@Override
	public boolean isNamedParameterSupported() {
		return false;
	}

	@Override
	public Socket getSocket() {
		// null before connectTo has created netSession.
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

	public short readServerCode( ) throws SQLException {
		// Sends an OpenCursorRequest and returns the status its reply stored in it; a server error
		// becomes a 6001 exception carrying the server's message, SQL state and code, also kept in
		// lastError.
		com.obvivio.jdbc.oracle.net8.OpenCursorRequest packet = new com.obvivio.jdbc.oracle.net8.OpenCursorRequest( );
		transport.sendRequest( packet );
		transport.flushIfPending( );
		transport.readResponseHeader( );
		errorResponse.errorCode = 0;
		processResponse( packet );
		if ( errorResponse.errorCode == 0 )
			return packet.status;

		String ae[] =
		{
			errorResponse.errorMessage
		};
		lastError = netSession.errors.createException(
			6001, ae, errorResponse.getSqlState( ),
			errorResponse.errorCode );
		throw lastError;
	}

	final Object getAttribute(String key)
	{
		// null both for a missing key and when no attribute was ever stored.
		return attributes == null ? null : attributes.get(key);
	}


	final void setAttribute(String key, Object value)
	{
		// While attributesEnabled is false nothing is stored and the call returns quietly.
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
		// Scans from slot 0 and takes the first cached id, clearing its slot; slots are not kept
		// in any order.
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
		// Id 0 is what takeCursorId returns for none, so nothing is sent for it.
		if ( id == 0 )
			return ;
		CloseCursorRequest closeCursorMessage = new CloseCursorRequest ( id );
		transport.sendRequest( closeCursorMessage );
		transport.flushIfPending( );
		transport.readResponseHeader( );
		errorResponse.errorCode = 0;
		// processResponse fills errorResponse; a nonzero code becomes a 6001 exception, also kept
		// in lastError.
		processResponse( closeCursorMessage );

		if ( errorResponse.errorCode != 0 )
		{
			String ae[] =
			{
				errorResponse.errorMessage
			};
			lastError = netSession.errors.createException(
				6001, ae, errorResponse.getSqlState( ),
				errorResponse.errorCode );
			throw lastError;
		}
	}

	public void cacheCursor( StatementHandle handle, short cursorId )
		throws SQLException
	{
		// Handles created before the latest session change are skipped: setSchema and
		// applyPendingSession raise cursorIndex, so their ordinal is lower, and their id is
		// neither cached nor closed here.
		if( handle.ordinal < cursorIndex )
			return;

		// The id goes into the first free (zero) slot.
		for ( int i = 0 ; i < cursorCacheSize ; ++i)
			if ( cursorIds[i] == 0 )
			{
				cursorIds[i] = cursorId;
				return;
			}
		// The cache is full, so close this cursor.
		closeCursor( cursorId );
	}

	public String getCurrentUser( )
	{
		// Returns a new String on each call, or null before a user is known.
		return currentUser == null ? null : new String( currentUser );
	}

	public boolean allowsMaxFloat( )
	{
		return allowMaxFloat;
	}

	public int getNumberPrecisionScale( )
	{
		return numberPrecisionScale;
	}

	public boolean sendsFloatParametersAsString( )
	{
		return sendFloatParametersAsString;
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
		// True only when the accept packet's flags word was exactly 1.
		return protocolFlags == 1;
	}

	@Override
	protected void setTransactionIsolation(int level) throws SQLException
	{
		String command = null;
		// Only serializable and read committed are supported; any other level fails with 7009 and
		// SQL state HY024 before anything is sent.
		switch ( level )
		{
			case Connection.TRANSACTION_SERIALIZABLE:
				command = "alter session set isolation_level = serializable";
				break;
			case Connection.TRANSACTION_READ_COMMITTED:
				command = "alter session set isolation_level = read committed";
				break;
			default:
				throw super.exceptions.createException(
					7009, "HY024" );
		}

		ExecuteMessage executeRequest = new ExecuteMessage( this );
		// 0x8021 is 32801, the same flag value the other session commands in this class use.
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
			throw netSession.errors.createException(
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
		// Empty strings count as unset for every property read here.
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

		// SID excludes serviceName, TNSServerName and TNSNamesFile given in uri; the excluded
		// values are cleared in actual, and a server name is needed in uri or actual.
		if ( sid != null )
		{
			if ( serviceName != null )
			{
				String as[] = { "SID", "serviceName" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "serviceName", null );
			if ( tnsServerName != null )
			{
				String as[] = { "SID", "TNSServerName" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSServerName", null );
			if ( tnsNamesFile != null )
			{
				String as[] = { "SID", "TNSNamesFile" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSNamesFile", null );
			if ( serverName == null && actualServerName == null )
			{
				String as[] = { "SID", "serverName" };
				throw super.exceptions.createException(
					7025, as, "08001" );
			}
		}

		// serviceName excludes the two TNS properties in the same way and also needs a server
		// name.
		if ( serviceName != null )
		{
			if ( tnsServerName != null )
			{
				String as[] = { "serviceName", "TNSServerName" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSServerName", null );
			if ( tnsNamesFile != null )
			{
				String as[] = { "serviceName", "TNSNamesFile" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "TNSNamesFile", null );
			if ( serverName == null && actualServerName == null )
			{
				String as[] = { "serviceName", "serverName" };
				throw super.exceptions.createException(
					7025, as, "08001" );
			}
		}

		// TNSServerName excludes a serverName or serverType given in uri and clears both in
		// actual; it needs a TNSNamesFile in uri or actual.
		if ( tnsServerName != null )
		{
			if ( serverName != null )
			{
				String as[] = { "TNSServerName", "serverName" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "serverName", null );
			if ( serverType != null )
			{
				String as[] = { "TNSServerName", "serverType" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "serverType", null );
			if ( tnsNamesFile == null && actualTnsNames == null )
			{
				String as[] = { "TNSServerName", "TNSNamesFile" };
				throw super.exceptions.createException(
					7025, as, "08001" );
			}
		}

		// TNSNamesFile excludes the same pair and clears them in actual; it needs a TNSServerName
		// in uri or actual.
		if ( tnsNamesFile != null )
		{
			if ( serverName != null )
			{
				String as[] = { "TNSNamesFile", "serverName" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "serverName", null );
			if ( serverType != null )
			{
				String as[] = { "TNSNamesFile", "serverType" };
				throw super.exceptions.createException(
					7026, as, "08001" );
			}
			actual.setProperty( "serverType", null );
			if ( tnsServerName == null && actual.getProperty( "TNSServerName" ) == null )
			{
				String as[] = { "TNSNamesFile", "TNSServerName" };
				throw super.exceptions.createException(
					7025, as, "08001" );
			}
		}

		// The base class checks the remaining properties once the form of server address is
		// settled.
		super.validateConnectionProperties(uri, actual);
	}

    /**
     * An empty array gives false. Every element must be a ColumnBase, and a column counts when its
     * maxLength exceeds 4000.
     */
    public static boolean hasOversizedColumn(ColumnDescriptor columns[])
    {
        for(int i = 0; i < columns.length; i++)
            if(((ColumnBase) columns[i]).maxLength > 4000)
                return true;

        return false;
    }

    /**
     * One row of a zone's transition list as getTimezoneTransitions decodes it; second is always 0
     * and dst keeps the signed byte.
     */
    class TimezoneTransition {
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        int tzHour;
        int tzMinute;
        int dst;
    }

    @Override
    public void initialize() throws SQLException {

        try {
            // randomNumberGenerationOptions 1 picks SecureRandom and 2 plain Random; other values
            // leave random null, and getRandom later creates a SHA1PRNG. Any failure here is
            // ignored.
            if (random == null) {
                String prng = connectionProperties.getProperty("randomNumberGenerationOptions");
                if (prng != null) {
                    if (prng.equals("1")) {
                        random = new SecureRandom();
                    } else if (prng.equals("2")) {
                        // use java.util.Random
                        random = new Random();
                    }
                }
            }
        } catch (Exception e) {
        }

        loadBalancing = false;
        String loadBalancingValue = connectionProperties.getProperty("loadBalancing");
        if (loadBalancingValue != null && loadBalancingValue.equalsIgnoreCase("true"))
            loadBalancing = true;

        currentUser = connectionProperties.getUser();
        char[] passwordChars = connectionProperties.getPassword();
        applicationName = connectionProperties.getProperty("applicationName");

        // Without an applicationName, the class of the bottom frame of the current thread's stack
        // is used, that is, of the call that started the thread.
        if (applicationName == null || applicationName.length() == 0) {
            StackTraceElement stack[] = (new Exception()).getStackTrace();
            applicationName = stack[stack.length - 1].getClassName();
        }

        // The name, given or derived, is cut to 64 characters.
        if (applicationName != null && applicationName.length() > 64)
            applicationName = applicationName.substring(0, 64);

        // clientID and module default to the application name; both are sent to the server at the
        // end of initialize.
        String id = connectionProperties.getProperty("clientID");
        if (id == null || id.length() == 0)
            connectionProperties.setProperty("clientID", applicationName);

        id = connectionProperties.getProperty("module");
        if (id == null || id.length() == 0)
            connectionProperties.setProperty("module", applicationName);

        clientHostName = connectionProperties.getProperty("clientHostName");
        programId = connectionProperties.getProperty("programID");

        clientUser = connectionProperties.getProperty("clientUser");
        // Cut to 30 characters; it goes into the ClientIdentity of the connect string.
        if (clientUser != null && clientUser.length() > 30)
            clientUser = clientUser.substring(0, 30);

        authenticationMethod = connectionProperties.getProperty("authenticationMethod");
        String allowMaxFX = null;
        try {
            allowMaxFX = connectionProperties.getProperty("allowMaxFloat");
        } catch (Exception e) {
        }

        String value = null;

        try {
            // Any value other than 1, a missing property or unparseable text leaves
            // numberPrecisionScale at 0.
            int numberPrecisionScale = Integer.parseInt(connectionProperties.getProperty("NumberPrecisionScale"));
            if (numberPrecisionScale == 1) {
                this.numberPrecisionScale = 1;
            }
        } catch (Exception e) {
        }

        try {
            // An unparseable or missing value keeps the default 32; cursorIds is then sized to the
            // result.
            cursorCacheSize = Integer.parseInt(connectionProperties.getProperty("oracleCursorCacheSize"));
        } catch (Exception e) {
        }

        cursorIds = new short[cursorCacheSize];

        try {
            int oneRoundTrip = Integer.parseInt(connectionProperties.getProperty("describeAtPrepare"));
            if (oneRoundTrip == 1) {
                batchMode = true;
            }
        } catch (Exception e) {
        }

        try {
            String properties = connectionProperties.getProperty("identifySystemTables");
            if (properties != null && properties.equalsIgnoreCase("false")) {
                identifySystemTables = false;
            }
        } catch (Exception e) {
        }

        try {
            String properties = connectionProperties.getProperty("stringParamsMustMatchCharColumns");
            if (properties.equalsIgnoreCase("false")) {
                stringParamsMustMatchCharColumns = false;
            }
        } catch (Exception e) {
        }

        try {
            // Values of -1 and above are taken; smaller ones and unparseable text are ignored.
            int size = Integer.parseInt(connectionProperties.getProperty("initialColumnBufferSize"));
            if (size >= -1) {
                initialColumnBufferSize = size;
            }
        } catch (Exception e) {
        }

        String sl = null;
        try {
            sl = connectionProperties.getProperty("supportLinks");
        } catch (Exception e) {
        }

        if (sl != null && sl.equalsIgnoreCase("true")) {
            supportLinks = true;
        }

        // Without link support fixed names are sent in the login messages; with it none are.
        if (supportLinks) {
            internalName = null;
            externalName = null;
        } else {
            internalName = "jdbc_ttc_impl";
            externalName = "jdbc_1";
        }

        String mode = null;
        try {
            mode = connectionProperties.getProperty("WireProtocolMode");
        } catch (Exception e) {
        }

        // 1 turns ssoEnabled on and any other number off; text that is not a number leaves it as
        // it was.
        if (mode != null) {
            try {
                int wireProtocol = Integer.parseInt(mode);
                if (wireProtocol == 1) {
                    ssoEnabled = true;
                } else {
                    ssoEnabled = false;
                }
            } catch (Exception e) {
            }
        }

        String floatParams = null;
        try {
            floatParams = connectionProperties.getProperty("sendFloatParametersAsString");
        } catch (Exception e) {
        }

        if (floatParams != null && floatParams.equalsIgnoreCase("true"))
            sendFloatParametersAsString = true;
        if (allowMaxFX != null && allowMaxFX.equalsIgnoreCase("true"))
            allowMaxFloat = true;

        if (connectionProperties.getProperty("refCursorSupport").equalsIgnoreCase("false")) {
            autoFetch = false;
        } else {
            autoFetch = true;
        }

        // True makes createTypeDescriptor map TIMESTAMP WITH TZ to Timestamp instead of a String
        // that keeps the offset.
        String fetchTswtz = connectionProperties.getProperty("FetchTSWTZasTimestamp");
        if (fetchTswtz.equalsIgnoreCase("true")) {
            fetchTswtzAsTimestamp = true;
        } else {
            fetchTswtzAsTimestamp = false;
        }

        String fetchDate = null;
        try {
            fetchDate = connectionProperties.getProperty("FetchDateAsTimestamp");
        } catch (Exception e) {
        }
        if (fetchDate != null && fetchDate.equalsIgnoreCase("false")) {
            fetchDateAsTimestamp = false;
        }

        // Whether a user and a password were given decides which authentication methods may run
        // below.
        boolean hasUser = currentUser != null && currentUser.length > 0;
        boolean hasPassword = passwordChars != null && passwordChars.length > 0;
        String forceRedirect = null;
        try {
            forceRedirect = connectionProperties.getProperty("ForcePortRedirection");
        } catch (Exception e) {
        }

        if (forceRedirect != null && forceRedirect.equalsIgnoreCase("true")) {
            forcePortRedirection = true;
        }

        String encryptionMethod = null;
        try {
            encryptionMethod = connectionProperties.getProperty("encryptionMethod");
        } catch (Exception e) {
        }

        // Only SSL changes sslEnabled; noEncryption and other values leave it as it was.
        if (encryptionMethod != null && !encryptionMethod.equalsIgnoreCase("noEncryption")) {
            if (encryptionMethod.equalsIgnoreCase("SSL")) {
                sslEnabled = true;
            }
        }

        // authentication modes: 0 = NTLM, 1 = client, 2 = user id/password, 3 = Kerberos, 4 = Kerberos with user id/password
        if (authenticationMethod.equalsIgnoreCase("ntlm")) {
            // NTLM takes its credentials from the authenticator, which is created only when a user
            // and password were given; the user name is then emptied so the login message carries
            // none.
            authMode = 0;
            try {
                if (hasUser && hasPassword) // NTLM with the connection's user and password
                    authenticationExchange = NtlmAuthenticator.create(new String(currentUser), NtlmAuthenticator.OUTBOUND,
                            connection.getAuthenticationContext());
            } catch (NetException e) {
                throw exceptions.createException(e);
            }
            currentUser = new char[0]; // Do not send user
        } else if (authenticationMethod.equalsIgnoreCase("type2")) {
            // type2 runs as user id and password when a user is given, otherwise as NTLM with no
            // user.
            if (hasUser) {
                authMode = 2;
            } else {
                authMode = 0;
                currentUser = new char[0];
            }
        } else if (authenticationMethod.equalsIgnoreCase("client")) {
            authMode = 1;
            currentUser = new char[0];
        } else if (authenticationMethod.equalsIgnoreCase("kerberos")) {
            // Kerberos needs no password here; its extra phases run in initSession(char[]).
            authMode = 3;
        } else if (authenticationMethod.equalsIgnoreCase("KerberosUIDPassword")) {
            // Both the Kerberos-with-password and the user id/password methods fail with 7035 when
            // either the user or the password is missing.
            if (!hasUser || !hasPassword) {
                String[] args = { "'" + authenticationMethod + "'" };
                throw exceptions.createException(7035, args);
            }
            authMode = 4;
        } else if (authenticationMethod.equalsIgnoreCase("UserIdPassword") || authenticationMethod.equalsIgnoreCase("none")) {
            if (!hasUser || !hasPassword) {
                String[] args = { "'" + authenticationMethod + "'" };
                throw exceptions.createException(7035, args);
            }
            authMode = 2;
        } else if (authenticationMethod.equalsIgnoreCase("auto")) {
            // auto uses the password when both are given. Otherwise, on Windows, NTLM is chosen if
            // an authenticator can be created; that object only serves as a probe and is dropped,
            // and performAuthentication creates its own. Failing that, or on any other platform,
            // Kerberos is used. A method name matching none of the branches leaves authMode
            // unchanged.
            if (hasUser && hasPassword) {
                authMode = 2;
            } else {
                String platform = System.getProperty("os.name");
                if (platform != null && platform.indexOf("Windows") != -1) {
                    try {
                        authenticationExchange = NtlmAuthenticator.create(
                                new String(currentUser),
                                NtlmAuthenticator.OUTBOUND, connection.getAuthenticationContext());
                    } catch (Exception ex) {
                    }
                    if (authenticationExchange != null) {
                        authMode = 0; // Attempt to do NTLM
                        authenticationExchange = null;
                    } else {
                        authMode = 3;
                    }

                } else {
                    authMode = 3;
                }
            }
        }

        // When the properties demand a user id and password, any other mode fails with 7053.
        if (connectionProperties.isUserIdPasswordRequired() && authMode != 2) {
            throw exceptions.createException(7053);
        }

        // The offers must exist before initSession, whose connect and performAuthentication read
        // them.
        negotiateEncryption();

        try {
            initSession(passwordChars);
        } catch (Exception e) {
            if (e instanceof SQLException) {
                SQLException sqlEx = (SQLException) e;
                // An 08006 failure leads to one more attempt with both levels set to Accepted and
                // all algorithms listed. That attempt only decides which error is reported:
                // another 08006 rethrows the first exception, and every other outcome ends in
                // 7090.
                if (sqlEx.getSQLState().equals("08006")) {
                    connectionProperties.setProperty("encryptionLevel", "Accepted");
                    connectionProperties.setProperty("encryptionTypes", "(AES128,AES192,AES256,DES,3DES112,3DES168,RC4_40,RC4_56,RC4_128,RC4_256)");
                    connectionProperties.setProperty("dataIntegrityLevel", "Accepted");
                    connectionProperties.setProperty("dataIntegrityTypes", "(MD5,SHA1)");
                    negotiateEncryption();
                    try {
                        initSession(passwordChars);
                    } catch (Exception e2) {
                        if (e2 instanceof SQLException) {
                            if (((SQLException) e2).getSQLState().equals("08006")) {
                                // Throw the original exception
                                throw sqlEx;
                            }
                        }
                    }
                    throw exceptions.createException(7090);
                } else {
                    throw sqlEx;
                }
            } else {
                throw exceptions.createException(e);
            }
        } finally {
            // The password array is cleared in place once both attempts are over, whether they
            // succeeded or failed.
            if (passwordChars != null)
                for (int i = 0; i < passwordChars.length; i++)
                    passwordChars[i] = 0;
        }

        // The version is fetched again here, and both releaseVersion and serverVersion are set
        // from it.
        String ver = fetchVersionString();
        releaseVersion = parseReleaseVersion(ver);
        parseVersionNumber(ver);

        TimeZone defaultZone = TimeZone.getDefault();
        int offsetMillis = defaultZone.getRawOffset();
        Date date = new Date();
        boolean daylight = defaultZone.inDaylightTime(date);
        // inDaylightTime is checked for the current moment, and a fixed hour is added while it is
        // in effect.
        if (daylight) {
            offsetMillis += 60 * 60 * 1000;
        }

        clientTzHours = offsetMillis / (60 * 60 * 1000);
        clientTzMinutes = (offsetMillis - (clientTzHours * 60 * 60 * 1000)) / (60 * 1000);
        if (clientTzMinutes < 0) {
            clientTzMinutes = -clientTzMinutes;
        }

        // The server result cache can only be enabled from release 11 on (1100000000).
        if (serverVersion >= 1100000000) {

            String queryCacheEnabled = null;

            try {
                queryCacheEnabled = connectionProperties.getProperty("enableServerResultCache");
            } catch (Exception e) {
            }

            if (queryCacheEnabled != null && queryCacheEnabled.equalsIgnoreCase("true")) {
                // enable query cache
                enableResultCache();
            }
        }

        String attrs = connectionProperties.getProperty("enableProcDescriptionCache");

        if (attrs != null && attrs.equalsIgnoreCase("false")) {
            attributesEnabled = false;
        }

        attrs = connectionProperties.getProperty("arraySendSize");

        if (attrs != null) {
            try {
                arraySendSize = Integer.parseInt(attrs);
            } catch (Exception e) {
            }
        }

        // Servers below 902000000 take at most 128 rows per array send.
        if (arraySendSize > 128) {
            if (serverVersion < 902000000) {
                arraySendSize = 128;
            }
        }

        value = connectionProperties.getProperty("reportRecycleBin");
        if (value != null && value.equalsIgnoreCase("false")) {
            reportRecycleBin = false;
        }

        // Bulk load options apply only from 1102000000 on.
        if (serverVersion >= 1102000000) {
            value = connectionProperties.getProperty("bulkLoadOptions");
            if (value != null) {
                try {
                    bulkLoadOptions = Integer.parseInt(value);
                    if (bulkLoadOptions < 0)
                        bulkLoadOptions = 0;
                } catch (Exception e) {
                }
            }
        }

        String maxLobChunkSize = connectionProperties.getProperty("maxLOBChunkSize");
        // A new maxLOBChunkSize affects the work buffers only if they have not been allocated yet.
        if (maxLobChunkSize != null) {
            try {
                maxBufferSize = Integer.parseInt(maxLobChunkSize);
            } catch (Exception e) {
            }
        }

        String reconvertUcs2 = connectionProperties.getProperty("reconvertUCS2ClobData");
        if (reconvertUcs2 != null && reconvertUcs2.equalsIgnoreCase("true")) {
            reconvertUcs2ClobData = true;
        }

        // float bind types: 0 = auto, 1 = number, 2 = string
        String floatParamBindType = connectionProperties.getProperty("floatParameterBindType");
        if (floatParamBindType != null) {
            if (floatParamBindType.equalsIgnoreCase("auto")) {
                floatBindType = 0;
            } else if (floatParamBindType.equalsIgnoreCase("vnu")) {
                floatBindType = 1;
            } else if (floatParamBindType.equalsIgnoreCase("string")) {
                floatBindType = 2;
            }
        }

        value = connectionProperties.getProperty("action");
        if (value != null && value.length() > 0) {
            try {
                // setAction sends moduleName with the action, and moduleName is still empty here;
                // setModule below then sends the module together with the action just stored. A
                // failure of any of the three becomes warning 7092 and the connection carries on.
                setAction(value);
            } catch (SQLException e) {
                String[] args = { "action", e.getMessage() };
                super.warnings.addWarning(7092, args);
            }
        }

        value = connectionProperties.getProperty("clientID");
        if (value != null && value.length() > 0) {
            try {
                setClientIdentifier(value);
            } catch (SQLException e) {
                String[] args = { "id", e.getMessage() };
                super.warnings.addWarning(7092, args);
            }
        }

        value = connectionProperties.getProperty("module");
        if (value != null && value.length() > 0) {
            try {
                setModule(value);
            } catch (SQLException e) {
                String[] args = { "module", e.getMessage() };
                super.warnings.addWarning(7092, args);
            }
        }

        value = connectionProperties.getProperty("useDateBindingForTimestampWithZeroNanos");

        if (value != null && value.equalsIgnoreCase("false")) {
            clientCacheEnabled = false;
        }

        value = connectionProperties.getProperty("isOraclePDB");
        if (value != null && value.equalsIgnoreCase("true")) {
            oraclePdb = true;
        }
    }

    /**
     * Runs the session setup commands on the current server session: the time zone, the timestamp
     * formats and, from 1002000000 on, the commit behavior. It runs in openSession and again after
     * setSchema resumes a session.
     */
    private final void initSession() throws SQLException {
        ExecuteMessage message = new ExecuteMessage(this);
        message.setCallCode(callId);
        message.setFlags(32801);
        // The zone is written as hours:minutes from the client offset without zero padding, such
        // as -3:30 or 5:0 for +05:00.
        message.setText("ALTER SESSION SET TIME_ZONE = '" + clientTzHours + ":" + clientTzMinutes + "'");
        message.setColumns(null);

        transport.sendRequest(message);
        transport.flushIfPending();
        transport.readResponseHeader();
        processResponse(message);

        if (errorResponse.errorCode == 0) {
            sessionTimezone = clientTzHours + ":" + clientTzMinutes;
            // The call code the server returned is kept for every later session command.
            callId = message.getCallCode();
            String query = " ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF' "
                    + " NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM' ";

            String lang = System.getProperty("user.language");
            String country = System.getProperty("user.country");

            // A Japanese JVM locale, language ja with country JP or none, also sets the Japanese
            // NLS language and territory.
            if (lang.equalsIgnoreCase("ja")) {
                if ((country == null) || country.equalsIgnoreCase("JP")) {
                    query += " NLS_LANGUAGE = 'JAPANESE' ";
                    query += " NLS_TERRITORY = 'JAPAN' ";
                }
            }

            message.setText(query);
            message.setColumns(null);

            transport.sendRequest(message);
            transport.flushIfPending();
            transport.readResponseHeader();
            processResponse(message);
        }

        // An error from either of the two commands closes the network session and fails the
        // connection.
        if (errorResponse.errorCode != 0) {
            String[] args = { errorResponse.errorMessage };
            SQLException sqlEx = netSession.errors.createException(6001, args,
                    errorResponse.getSqlState(), errorResponse.errorCode);
            netSession.close();
            throw sqlEx;
        }

        if (serverVersion >= 1002000000) {
            String property = null;

            try {
                property = connectionProperties.getProperty("commitBehavior");
            } catch (Exception e) {
            }

            if (property != null) {
                String commitPolicy = null;

                // The four names map to COMMIT_WRITE values; other names send nothing, and an
                // error here only adds a warning.
                if (property.equalsIgnoreCase("waitImmediate")) {
                    commitPolicy = "IMMEDIATE,WAIT";
                } else if (property.equalsIgnoreCase("waitBatch")) {
                    commitPolicy = "BATCH,WAIT";
                } else if (property.equalsIgnoreCase("noWaitImmediate")) {
                    commitPolicy = "IMMEDIATE,NOWAIT";
                } else if (property.equalsIgnoreCase("noWaitBatch")) {
                    commitPolicy = "BATCH,NOWAIT";
                }

                if (commitPolicy != null) {
                    message.setText("ALTER SESSION SET COMMIT_WRITE='" + commitPolicy + "'");
                    message.setColumns(null);

                    transport.sendRequest(message);
                    transport.flushIfPending();
                    transport.readResponseHeader();

                    processResponse(message);

                    if (errorResponse.errorCode != 0) {
                        String[] args = { errorResponse.errorMessage };
                        super.warnings.addWarning(6001, args, errorResponse.getSqlState(),
                                errorResponse.errorCode);
                    }
                }
            }
        }
    }

    private final void switchToSession(String sessionId, String serialNum)
            throws SQLException {

        // Sends the switch without flushing or reading a reply here; the ids are recorded at once.
        SessionSwitchRequest request = new SessionSwitchRequest(sessionId, serialNum);
        transport.sendRequest(request);
        currentSessionId = sessionId;
        currentSerialNum = serialNum;
    }

    @Override
    protected boolean supportsBatching() {
        return true;
    }

    @Override
    protected String getServiceName() throws SQLException {
        return queryServiceName();
    }

    @Override
    protected void setSchema(String value, Properties p)
            throws SQLException {
        char chars[] = value.toCharArray();

        // A quoted name keeps its case without the quotes, an unquoted one is uppercased: scott
        // becomes SCOTT and "Scott" becomes Scott.
        if (chars[0] == '\"' && chars[value.length() - 1] == '\"') {
            char unquoted[] = new char[chars.length - 2];

            for (int i = 0; i < unquoted.length; i++) {
                unquoted[i] = chars[i + 1];
            }

            chars = unquoted;
        } else {
            for (int i = 0; i < chars.length; i++) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }

        // Nothing is sent when the session already runs as that user.
        if (Arrays.equals(chars, currentUser))
            return;

        // The cursor kept in callId belongs to the session being left, so it is closed and callId
        // reset before logging off.
        closeCursor(callId);
        callId = 0;
        // When the connection is already away from the login user, cached cursors are closed
        // first; then the current session is ended and, in that case, the connection returns to
        // the login session, which is all that is needed when the target is the login user.
        boolean switched = !Arrays.equals(currentUser, loginUser);
        if (switched)
            releaseCursors();
        endSession();

        if (switched) {
            currentUser = loginUser;
            switchToSession(loginSessionId, loginSerialNum);

            if (Arrays.equals(chars, currentUser))
                return;
        }

        // The target user is resumed as a new session under the login session's id and serial
        // number.
        AuthMessage auth = new AuthMessage(chars, nativeFlag,
                AuthMessage.MODE_SESSION_RESUME, clientHostName, applicationName,
                programId, internalName, externalName);

        auth.setSessionId(loginSessionId);
        auth.setSerialNum(loginSerialNum);
        transport.sendRequest(auth);
        transport.flushIfPending();
        transport.readResponseHeader();
        errorResponse.errorCode = 0;
        processResponse(auth);

        // On failure the connection goes back to the login session before the error is thrown.
        if (errorResponse.errorCode != 0) {
            switchToSession(loginSessionId, loginSerialNum);
            String[] args = { errorResponse.errorMessage };
            lastError = netSession.errors.createException(6001, args,
                    errorResponse.getSqlState(), errorResponse.errorCode);
            throw lastError;
        }

        // Raising cursorIndex keeps cursors of the old session out of the cache; the session setup
        // then runs again for the new session and the isolation level is reapplied.
        cursorIndex++;
        currentSessionId = auth.getSessionId();
        currentSerialNum = auth.getSerialNum();
        currentUser = fetchUserName();
        initSession();
        transactionIsolation = -1; // a new server session: the level is not set on it yet
        applyTransactionIsolation(connection.getTransactionIsolation());
    }

    final void initCharset() {
        try {
            // The national character set id is asked from the server; an id without a known code
            // page adds warning 7033 and falls back to UTF8.
            charsetId2 = Short.parseShort(queryString(ncharCharsetQuery));

            String cpg = codePageNameFor(charsetId2);
            if (cpg == null) {
                String[] args = { "character set " + charsetId2 };
                super.warnings.addWarning(7033, args);
                cpg = "UTF8";
            }

            charset = CharacterConverter.forName(cpg, connection.getCharsetOptions());
            charWidth2 = maxCharWidth(charsetId2);

            netSession.nationalCharConverter = charset;
            // Below 902000400 the 4000-byte limit is divided by the national width, so width 2
            // gives 2000.
            if (serverVersion < 902000400)
                maxVarcharLength = 4000 / charWidth2;
            else
                maxVarcharLength = 4000;
        } catch (NetException e) {
            // No translation supported.
        }
    }

    @Override
    protected void applyPendingSession() throws SQLException {
        // The ids are compared with ==, so the pair counts as unchanged only while the current
        // fields hold the very String objects of the login pair, as login and this method leave
        // them.
        if (currentSessionId == loginSessionId && currentSerialNum == loginSerialNum) {
            return;
        }

        // Same order as setSchema: close the callId cursor, close cached cursors, log off the
        // current session, then switch back to the login session and raise cursorIndex.
        closeCursor(callId);
        callId = 0;

        releaseCursors();
        endSession();
        switchToSession(loginSessionId, loginSerialNum);

        if (loginUser != null) {
            currentUser = loginUser;
        } else {
            currentUser = null;
        }

        currentSessionId = loginSessionId;
        currentSerialNum = loginSerialNum;

        cursorIndex++;
    }

    private final String fetchVersionString() throws SQLException {
        // Returns the server's version banner text from the reply.
        ServerTextRequest request = new ServerTextRequest(nativeFlag);
        transport.sendRequest(request);
        transport.flushIfPending();
        transport.readResponseHeader();
        errorResponse.errorCode = 0;
        processResponse(request);
        return request.text;
    }

    private final String parseReleaseVersion(String version) {

        // Takes the text between "Release " and the next " -": "... Release 11.2.0.4.0 -
        // Production" gives 11.2.0.4.0. When no " -" follows, the fallback 8.0.0.0.0 is logged and
        // returned.
        int start = version.indexOf("Release ") + 8;
        int end = version.indexOf(" -", start);
        if (start > 0 && end > 0 && end > start)
            return version.substring(start, end);

        com.obvivio.oracleutil.DiagnosticLog.log(
                "cannot extract version number from Version Info", false);
        return "8.0.0.0.0";
    }

    private final void parseVersionNumber(String version) {

        String release = parseReleaseVersion(version);

        try {
            String[] a;
            int ptr = 0, i = 0;
            a = new String[5];

            // Splits the five dot-separated parts. For 11.2.0.4.0, a[0] is 11, each loop step
            // moves past a dot and reads up to the next one (2, 0, 4), and a[4] is what follows
            // the last dot (0), giving 1100000000 + 2000000 + 0 + 400 + 0 = 1102000400.
            ptr = release.indexOf('.');
            a[0] = release.substring(0, ptr);

            for (i = 1; i <= 3; i++) {
                ptr++;
                a[i] = release.substring(ptr, ptr = release.indexOf('.', ptr + 1));
            }

            a[4] = release.substring(ptr + 1, release.length());
            serverVersion = Integer.parseInt(a[0]) * 100000000L + Integer.parseInt(a[1])
                    * 1000000 + Integer.parseInt(a[2]) * 10000
                    + Integer.parseInt(a[3]) * 100 + Integer.parseInt(a[4]);

        } catch (Exception ex) {
            com.obvivio.oracleutil.DiagnosticLog.log(
                    "expecting 5 parts in version number string", false);

            // Fewer than five parts, or a part that is not a number, leaves 800000000.
            serverVersion = 800000000;
        }
    }

  /**
   * Opens the network connection and logs in; on success netSession, transport, the character sets
   * and the session ids are set. A reply of the wrong type closes netSession and throws 7002 with
   * SQL state 08001.
   */
  private final void initSession(char[] secret) throws com.obvivio.oracleutil.NetException, SQLException {
    // Each attempt starts with a fresh error holder and call code 0, so a retry from initialize
    // does not see the first attempt's state.
    this.errorResponse = new com.obvivio.jdbc.oracle.net8.StatusMessage(this);
    this.callId = 0;
    this.connect();
    this.transport = new com.obvivio.jdbc.oracle.net8.RequestHandler(this.netSession);
    // The network option exchange is needed for Kerberos and NTLM and whenever an encryption or
    // integrity offer exists.
    if (this.authMode == 3 || this.authMode == 4 || this.authMode == 0 || this.encryptionOfferLength > 0 || this.checksumOfferLength > 0) {
      this.performAuthentication(this.transport);
    }

    com.obvivio.jdbc.oracle.net8.KerberosMessage packet = new com.obvivio.jdbc.oracle.net8.KerberosMessage(super.exceptions);
    // Kerberos runs three more phases; each reply must begin with -34, the signed form of the byte
    // 222 tested below.
    if (this.authMode == 3 || this.authMode == 4) {
      packet.reset();
      packet.phase = 2;
      this.transport.readResponseHeader();
      if (this.transport.readByte() != -34) {
        this.netSession.close();
        throw super.exceptions.createException(7002, "08001");
      }

      this.transport.processResponse(packet);
      packet.phase = 3;
      this.transport.sendRequest(packet);
      this.transport.flushIfPending();
      this.transport.readResponseHeader();
      if (this.transport.readByte() != -34) {
        this.netSession.close();
        throw super.exceptions.createException(7002, "08001");
      }

      this.transport.processResponse(packet);
      packet.phase = 4;
      this.transport.sendRequest(packet);
      this.transport.flushAndReset();
    }

    // The negotiated algorithms are handed to netSession before the writer's reserveCryptoOverhead
    // call and before the handshake is sent.
    this.netSession.checksumAlgorithm = this.checksumAlgorithm;
    this.netSession.encryptionAlgorithm = this.encryptionAlgorithm;
    this.transport.writer.reserveCryptoOverhead();
    this.packetBuffer = new com.obvivio.jdbc.oracle.net8.HandshakeMessage();
    this.transport.sendRequest(this.packetBuffer);
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    int responseType = this.transport.readByte();
    // A reply starting with 222 is first handled by the Kerberos message, and the next byte is
    // then read as the reply type.
    if ((responseType & 255) == 222) {
      this.transport.processResponse(packet);
      responseType = this.transport.readByte();
    }

    // The handshake reply must have type 1.
    if (responseType != 1) {
      this.netSession.close();
      throw super.exceptions.createException(7002, "08001");
    }

    this.transport.processResponse(this.packetBuffer);
    if (this.packetBuffer.runtimeCapabilities != null && this.packetBuffer.runtimeCapabilities.length > 6 && (this.packetBuffer.runtimeCapabilities[6] & 1) != 0 && (this.protocolOptions & 64) != 0 && this.netSession.checksumAlgorithm == 0 && this.netSession.encryptionAlgorithm == 0) {
      this.dirty = true;
    } else {
      this.dirty = false;
    }

    // Bit 32 of compile capability byte 37 marks the session as encrypted and lets the writer use
    // unlimited chunks.
    if (this.packetBuffer.compileCapabilities.length > 37 && (this.packetBuffer.compileCapabilities[37] & 32) == 32) {
      this.netSession.encrypted = true;
      this.transport.writer.useUnlimitedChunk();
    }

    this.charsetId = (short)this.packetBuffer.serverFlags;
    this.serverCharsetId = this.charsetId;
    char[] selectedOverride = null;
    // A new password is only used for the two password modes. One equal to the current password,
    // compared character by character, is logged as 7054 but still used.
    if (this.authMode == 2 || this.authMode == 4) {
      char[] override = super.connectionProperties.getNewPassword();
      if (override != null && override.length > 0) {
        if (override.length == secret.length) {
          boolean same = true;
          int index = 0;

          do {
            if (override[index] != secret[index]) {
              same = false;
            }

            ++index;
          } while(same && index < override.length);

          if (same) {
            super.messages.log(7054);
          }
        }

        selectedOverride = override;
      }
    }

    // An override is resolved by resolveCodePage: -1 means no known id, and the name is then used
    // as a table file; otherwise the normalized name is used and charsetId becomes the resolved
    // id. Without an override the name comes from the server's id, with UTF8 for unknown ids.
    String codePage = super.connectionProperties.getProperty("codePageOverride");
    short codePageId = 0;
    String encoding;
    if (codePage != null && !codePage.equals("")) {
      codePageId = this.resolveCodePage(codePage);
      if (codePageId == -1) {
        encoding = codePage;
      } else {
        encoding = this.normalizeCodePageName(codePage);
        this.charsetId = codePageId;
      }
    } else {
      encoding = this.codePageNameFor(this.charsetId);
      if (encoding == null) {
        encoding = "UTF8";
      }
    }

    // UTF8 becomes the client set; unless the server set is already a UTF-8 id or NOCONVERT was
    // asked for, the id sent becomes 871.
    if (encoding.equalsIgnoreCase("UTF8")) {
      int noConvertIndex = codePage == null ? -1 : codePage.toUpperCase().indexOf("NOCONVERT");
      if (!this.isUtf8CodePage(this.serverCharsetId) && noConvertIndex == -1) {
        this.charsetId = 871;
      }

      this.charSet = new com.obvivio.oracleutil.Utf8Converter();
    } else if (codePageId == -1) {
      try {
        // A table converter is loaded from the name plus ".t"; failing that, 7032 names the
        // override.
        String tableName = encoding + ".t";
        this.charSet = new com.obvivio.oracleutil.CharsetTableConverter(tableName);
      } catch (Exception e) {
        String[] args = new String[]{codePage};
        throw super.exceptions.createException(7032, args);
      }
    } else {
      try {
        this.charSet = com.obvivio.oracleutil.CharacterConverter.forCharset(encoding, super.connection.getCharsetOptions());
      } catch (com.obvivio.oracleutil.NetException e) {
        String[] args = new String[]{encoding};
        // A converter that cannot be created is logged as 7033 and 6001, and UTF8 with id 871 is
        // used instead.
        super.messages.log(7033, args);
        String[] messageArgs = new String[]{e.getMessage()};
        super.messages.log(6001, messageArgs);
        this.charsetId = 871;
        this.charSet = new com.obvivio.oracleutil.Utf8Converter();
      }
    }

    // ssoEnabled is turned off, with message 7041, when the client set is UTF-8.
    if (this.isUtf8CodePage(this.charsetId) && this.ssoEnabled) {
      super.messages.log(7041);
      this.ssoEnabled = false;
    }

    // nativeFlag is true only when the id sent matches the server's; otherwise
    // packetBuffer.charset, later sent as the form of use, becomes 2.
    if (this.charsetId == this.serverCharsetId) {
      this.nativeFlag = true;
    } else {
      this.packetBuffer.charset = 2;
      this.nativeFlag = false;
    }

    if ((this.serverCharsetId == 830 || this.serverCharsetId == 832 || this.serverCharsetId == 834 || this.serverCharsetId == 838) && !this.nativeFlag) {
      this.batching = true;
    } else {
      this.batching = false;
    }

    this.netSession.charConverter = this.charSet;
    // The data types message carries the client id as both the character set and the national
    // character set.
    com.obvivio.jdbc.oracle.net8.DataTypesMessage connectPacket = new com.obvivio.jdbc.oracle.net8.DataTypesMessage();
    connectPacket.charset = this.charsetId;
    connectPacket.nationalCharset = this.charsetId;
    connectPacket.formOfUse = (byte)this.packetBuffer.charset;
    String versionProperty = super.connectionProperties.getProperty("wireProtocolVersion");
    int protocolVersion = -1;
    if (versionProperty != null) {
      try {
        protocolVersion = Integer.parseInt(versionProperty);
      } catch (Exception e) {
      }
    }

    // authVersion 0 selects the oldest password scheme; it is forced when version 8 is asked for,
    // a new password is being set, or the capabilities are too short. Otherwise the server's
    // version is capped by byte 7 of the data types message.
    if (protocolVersion == 8 || selectedOverride != null || this.packetBuffer.compileCapabilities.length < 8) {
      this.authVersion = 0;
    } else {
      connectPacket.copyFrom(this.packetBuffer);
      this.authVersion = this.packetBuffer.compileCapabilities[DataTypesMessage.CAP_TTC_VERSION];
      if (connectPacket.bytes[7] < this.authVersion) {
        this.authVersion = connectPacket.bytes[7];
      }
    }

    String binXmlProperty = super.connectionProperties.getProperty("supportBinXML");
    boolean binXml = false;
    if (binXmlProperty != null) {
      try {
        binXml = Boolean.parseBoolean(binXmlProperty);
      } catch (Exception e) {
      }
    }

    // supportBinXML=true sets byte 36 of the data types message to 2.
    if (binXml) {
      connectPacket.bytes[36] = 2;
    }

    this.transport.sendRequest(connectPacket);
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    // The data types reply must start with 2.
    if (this.transport.readByte() != 2) {
      this.netSession.close();
      throw super.exceptions.createException(7002, "08001");
    } else {
      this.transport.processResponse(connectPacket);
      // The version is needed now because the limits below depend on it.
      this.parseVersionNumber(this.fetchVersionString());
      if (this.serverVersion < 1000000000L) {
        this.callSequence = 86;
      } else {
        this.callSequence = 4000;
      }

      this.charWidth = this.maxCharWidth(this.serverCharsetId);
      if (!this.ssoEnabled && this.serverVersion >= 801070000L) {
        this.bindCount2 = Integer.MAX_VALUE;
      } else {
        this.bindCount2 = 4000;
      }

      if (this.serverVersion < 902000400) {
        this.maxBytesPerRow = 4000 / this.charWidth;
      } else {
        this.maxBytesPerRow = 4000;
      }

      // The long condition selects 4000 / charWidth unless a Shift-JIS family override is used on
      // a UTF-8 server.
      if (this.nativeFlag) {
        this.bindCount = 4000;
      } else if (codePage == null || !codePage.equalsIgnoreCase("SJIS") && !codePage.equalsIgnoreCase("MS932") && !codePage.equalsIgnoreCase("ENHANCED_SJIS") && !codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE") && !codePage.equalsIgnoreCase("euc_jp_solaris") || !this.isUtf8CodePage(this.serverCharsetId)) {
        this.bindCount = 4000 / this.charWidth;
      } else {
        this.bindCount = 1333;
      }

      String largeMaxLen = super.connectionProperties.getProperty("useLargeMaxLen");
      if (largeMaxLen != null && largeMaxLen.equalsIgnoreCase("true")) {
        this.bufferCount = this.bindCount;
      } else {
        this.bufferCount = 1;
      }

      int loginMode = 0;
      String loginRole = null;

      try {
        loginRole = super.connectionProperties.getProperty("sysLoginRole");
      } catch (Exception e) {
      }

      // sysLoginRole SYSDBA or SYSOPER picks the login mode; other values log in normally.
      if (loginRole != null) {
        if (loginRole.equalsIgnoreCase("SYSDBA")) {
          loginMode = com.obvivio.jdbc.oracle.net8.AuthMessage.MODE_SYSDBA;
        } else if (loginRole.equalsIgnoreCase("SYSOPER")) {
          loginMode = com.obvivio.jdbc.oracle.net8.AuthMessage.MODE_SYSOPER;
        }
      }

      if (this.authVersion != 0 && this.packetBuffer.compileCapabilities != null && this.packetBuffer.compileCapabilities.length > 15 && (this.packetBuffer.compileCapabilities[15] & 1) != 0) {
        this.cacheEnabled = true;
      }

      // The first login message carries the user; for modes other than 2 and 4 its reply already
      // completes the login.
      com.obvivio.jdbc.oracle.net8.AuthMessage auth = new com.obvivio.jdbc.oracle.net8.AuthMessage(this.currentUser, this.nativeFlag, loginMode, this.clientHostName, this.applicationName, this.programId, this.internalName, this.externalName);
      this.transport.sendRequest(auth);
      this.transport.flushIfPending();
      this.transport.readResponseHeader();
      this.errorResponse.errorCode = 0;
      this.processResponse(auth);
      if (this.errorResponse.errorCode != 0) {
        String[] errorArgs = new String[]{this.errorResponse.errorMessage};
        this.lastError = this.netSession.errors.createException(6001, errorArgs, this.errorResponse.getSqlState(), this.errorResponse.errorCode);
        this.netSession.close();
        throw this.lastError;
      } else {
        if (this.authMode != 2 && this.authMode != 4) {
          this.loginSessionId = this.currentSessionId = auth.getSessionId();
          this.loginSerialNum = this.currentSerialNum = auth.getSerialNum();
        } else {
          // Password modes answer the server's challenge: computeAuthResponse fills the session
          // key part, the password and the new password, and the same message is sent again.
          byte[][] responses = new byte[3][];
          this.computeAuthResponse(auth, this.currentUser, secret, selectedOverride, responses);
          auth.setSessionKeyPart(responses[0]);
          auth.setPassword(responses[1]);
          auth.setNewPassword(responses[2]);
          this.transport.sendRequest(auth);
          this.transport.flushIfPending();
          this.transport.readResponseHeader();
          this.errorResponse.errorCode = 0;
          this.processResponse(auth);
          if (this.errorResponse.errorCode != 0) {
            String[] errorArgs = new String[]{this.errorResponse.errorMessage};
            this.lastError = this.netSession.errors.createException(6001, errorArgs, this.errorResponse.getSqlState(), this.errorResponse.errorCode);
            this.netSession.close();
            throw this.lastError;
          }

          // The login session ids are kept as the current ones too.
          this.loginSessionId = this.currentSessionId = auth.getSessionId();
          this.loginSerialNum = this.currentSerialNum = auth.getSerialNum();
        }

      }
    }
  }

  private final String queryString(String sql) {
    String result = null;
    Statement statement = null;
    ResultSet resultSet = null;

    try {
      // Runs through the JDBC connection object, so the result set is read like any user query;
      // the last row wins and any failure gives null.
      statement = (OracleBaseStatement)super.connection.createStatement();
      resultSet = statement.executeQuery(sql);

      while(resultSet.next()) {
        result = resultSet.getString(1);
      }
    } catch (Exception e) {
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
        }

        if (statement != null) {
          statement.close();
        }
      } catch (SQLException e) {
      }

    }

    return result;
  }

  public OracleImplConnection.TimezoneTransition[] getTimezoneTransitions(int region) {
    // A cached array is returned as it is; a miss runs DBMS_UTILITY.GET_TZ_TRANSITIONS for the
    // region.
    if (this.timezoneTransitions == null) {
      this.timezoneTransitions = new HashMap();
    } else {
      Object cached = this.timezoneTransitions.get(new Integer(region));
      if (cached != null) {
        return (OracleImplConnection.TimezoneTransition[])cached;
      }
    }

    CallableStatement statement = null;

    try {
      statement = super.connection.prepareCall("BEGIN DBMS_UTILITY.GET_TZ_TRANSITIONS(?,?); END;");
      statement.setInt(1, region);
      statement.registerOutParameter(2, Types.BINARY);
      statement.execute();
      byte[] bytes = statement.getBytes(2);
      statement.close();
      com.obvivio.oracleutil.DiagnosticLog.check("Invalid timezoneRegion", region <= 32767);
      // Byte 0 is the count of transitions; record i starts at 1 + i * 10.
      int transitionCount = bytes[0] & 255;
      int[] fields = new int[10];
      OracleImplConnection.TimezoneTransition[] transitions = new OracleImplConnection.TimezoneTransition[transitionCount];

      for(int index = 0; index < transitionCount; ++index) {
        int start = index * transitionRecordSize + 1;

        for(int fieldIndex = 0; fieldIndex < transitionRecordSize; ++fieldIndex) {
          fields[fieldIndex] = bytes[start + fieldIndex];
        }

        OracleImplConnection.TimezoneTransition transition = new OracleImplConnection.TimezoneTransition();
        // Year is (b0 - 100) * 100 + (b1 - 100): bytes 120 and 124 give 20 * 100 + 24 = 2024. Hour
        // and minute are stored one higher, byte 6 is skipped, and bytes 7 and 8 are the zone hour
        // and minute.
        com.obvivio.oracleutil.DiagnosticLog.check("Invalid year", ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100) <= 32767 && ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100) >= 0);
        transition.year = ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100);
        transition.month = fields[2] & 255;
        transition.day = fields[3] & 255;
        transition.hour = (fields[4] & 255) - 1;
        transition.minute = (fields[5] & 255) - 1;
        transition.second = 0;
        transition.tzHour = fields[7] & 255;
        transition.tzMinute = fields[8] & 255;
        com.obvivio.oracleutil.DiagnosticLog.check("Invalid Dst", (fields[9] & 255) >= 0 && (fields[9] & 255) <= 127);
        transition.dst = fields[9];
        transitions[index] = transition;
      }

      this.timezoneTransitions.put(new Integer(region), transitions);
      return transitions;
    } catch (Exception e) {
      // Any failure returns null, which adjustTimezone treats as no change.
      return null;
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
        }
      }

    }
  }

  public void adjustTimezone(byte[] timestamp) {
    // The region number is the low 7 bits of byte 11 followed by the top 6 bits of byte 12: bytes
    // 129 and 44 give (1 << 6) + (44 >> 2) = 64 + 11 = 75.
    OracleImplConnection.TimezoneTransition[] transitions = this.getTimezoneTransitions(((timestamp[11] & 127) << 6) + ((timestamp[12] & 255) >> 2));
    if (transitions == null || transitions.length == 0) {
      return;
    } else {
      // Year is b0 * 100 + b1 - 10100, so 120 and 124 give 12000 + 124 - 10100 = 2024; hour and
      // minute are stored plus one.
      int year = (timestamp[0] & 255) * 100 + (timestamp[1] & 255) - 10100;
      int month = timestamp[2] & 255;
      int day = timestamp[3] & 255;
      int hour = (timestamp[4] & 255) - 1;
      int minute = (timestamp[5] & 255) - 1;
      OracleImplConnection.TimezoneTransition transition = null;

      int index;
      // Stops at the first transition later than the value.
      for(index = 0; index < transitions.length; ++index) {
        transition = transitions[index];
        if (year < transition.year || year == transition.year && month < transition.month || year == transition.year && month == transition.month && day < transition.day || year == transition.year && month == transition.month && day == transition.day && hour < transition.hour || year == transition.year && month == transition.month && day == transition.day && hour == transition.hour && minute < transition.minute) {
          break;
        }
      }

      // The transition before it applies. If even the first one is later, the first is used; if
      // none is later, the loop ends past the last, which is used.
      if (index > 0) {
        transition = transitions[index - 1];
      }

      // Bytes 11 and 12 now hold the zone hour and minute in place of the region number.
      timestamp[11] = (byte)transition.tzHour;
      timestamp[12] = (byte)transition.tzMinute;
    }
  }

  public com.obvivio.jdbc.oracle.ColumnDescriptor[] describeColumns(String table, String columns) throws SQLException {
    // where 0=1 returns no rows, so only the column descriptions come back; table and columns are
    // pasted into the text as given.
    String sql = "select " + columns + " from " + table + " where 0=1";
    com.obvivio.jdbc.oracle.net8.ColumnsRequest request = new com.obvivio.jdbc.oracle.net8.ColumnsRequest(sql, this);
    this.transport.sendRequest(request);
    this.currentStatement = request;
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    this.errorResponse.errorCode = 0;
    this.processResponse(request);
    if (this.errorResponse.errorCode != 0) {
      String[] errorArgs = new String[]{this.errorResponse.errorMessage};
      throw this.netSession.errors.createException(6001, errorArgs, this.errorResponse.getSqlState(), this.errorResponse.errorCode);
    }
    return request.getColumns();
  }

  private final char[] fetchUserName() {
    String user = this.queryString(userQuery);
    return user.toCharArray();
  }

  private final String fetchDbTimezone() {
    return this.queryString(dbTimezoneQuery);
  }

  private final void fetchSessionTimezone() {
    this.sessionTimezone = this.queryString(sessionTimezoneQuery);
  }

  private final void computeTimezoneDifference() {
    try {
      // Parses [+|-]H:M texts such as +05:30 or the 5:30 stored by initSession; a trailing
      // non-digit after the minutes is dropped. Database +00:00 and session -03:30 give 0 and -210
      // minutes, sessionTzHour -3, sessionTzMinute -30 and timezoneDifference -210.
      int colon = this.dbTimezoneOffset.indexOf(':');
      String part = this.dbTimezoneOffset.substring(0, colon);
      boolean dbNegative = false;
      if (part.charAt(0) == '-') {
        dbNegative = true;
        part = part.substring(1);
      } else if (part.charAt(0) == '+') {
        part = part.substring(1);
      }

      int dbHours = Integer.parseInt(part);
      part = this.dbTimezoneOffset.substring(colon + 1);
      char dbLast = part.charAt(part.length() - 1);
      if (dbLast < '0' || dbLast > '9') {
        part = part.substring(0, part.length() - 1);
      }

      int dbMinutes = Integer.parseInt(part);
      colon = this.sessionTimezone.indexOf(':');
      part = this.sessionTimezone.substring(0, colon);
      boolean sessionNegative = false;
      if (part.charAt(0) == '-') {
        sessionNegative = true;
        part = part.substring(1);
      } else if (part.charAt(0) == '+') {
        part = part.substring(1);
      }

      this.sessionTzHour = Integer.parseInt(part);
      part = this.sessionTimezone.substring(colon + 1);
      char sessionLast = part.charAt(part.length() - 1);
      if (sessionLast < '0' || sessionLast > '9') {
        part = part.substring(0, part.length() - 1);
      }

      this.sessionTzMinute = Integer.parseInt(part);
      int dbOffset;
      if (dbNegative) {
        dbOffset = -dbHours * 60 - dbMinutes;
      } else {
        dbOffset = dbHours * 60 + dbMinutes;
      }

      int sessionOffset;
      if (sessionNegative) {
        sessionOffset = -this.sessionTzHour * 60 - this.sessionTzMinute;
        // getSessionTzHour and getSessionTzMinute report the offset with its sign.
        this.sessionTzHour = -this.sessionTzHour;
        this.sessionTzMinute = -this.sessionTzMinute;
      } else {
        sessionOffset = this.sessionTzHour * 60 + this.sessionTzMinute;
      }

      this.timezoneDifference = sessionOffset - dbOffset;
    } catch (Exception e) {
      // A text that cannot be parsed logs 7043 and leaves timezoneDifference as it was.
      super.messages.log(7043);
    }

  }

  public int getTimezoneHourDiff() {
    // After setTimeZone the session offset is fetched once and recomputed; the next getter finds
    // the flag cleared.
    if (this.sessionTimezoneChanged) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.sessionTimezoneChanged = false;
    }

    // Java division truncates toward zero, so -210 minutes gives -3 here and -30 from
    // getTimezoneMinuteDiff, both parts with the sign.
    return this.timezoneDifference / 60;
  }

  public int getTimezoneMinuteDiff() {
    if (this.sessionTimezoneChanged) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.sessionTimezoneChanged = false;
    }

    return this.timezoneDifference % 60;
  }

  public int getSessionTzHour() {
    if (this.sessionTimezoneChanged) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.sessionTimezoneChanged = false;
    }

    return this.sessionTzHour;
  }

  public int getSessionTzMinute() {
    if (this.sessionTimezoneChanged) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.sessionTimezoneChanged = false;
    }

    return this.sessionTzMinute;
  }

  private final short resolveCodePage(String codePage) throws SQLException {
    // NOCONVERT keeps the current id, which at this point is still the server's. The Shift-JIS
    // family keeps 834 or 838 when the server uses one and otherwise takes 832; UTF8 keeps a UTF-8
    // server id or takes 871; euc_jp_solaris takes 830; anything else returns -1, for a table
    // converter.
    if (codePage.toUpperCase().indexOf("NOCONVERT") >= 0) {
      this.noConvert = true;
      return this.charsetId;
    } else if (!codePage.equalsIgnoreCase("SJIS") && !codePage.equalsIgnoreCase("MS932") && !codePage.equalsIgnoreCase("ENHANCED_SJIS") && !codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE")) {
      if (codePage.equalsIgnoreCase("UTF8")) {
        return this.isUtf8CodePage(this.serverCharsetId) ? this.serverCharsetId : 871;
      } else {
        return (short)(codePage.equalsIgnoreCase("euc_jp_solaris") ? 830 : -1);
      }
    } else {
      switch(this.charsetId) {
      case 834:
        return 834;
      case 838:
        return 838;
      default:
        return 832;
      }
    }
  }

  private final String normalizeCodePageName(String codePage) throws SQLException {
    // The NOCONVERT part and anything after it are cut off and the rest trimmed, so "UTF8
    // NOCONVERT" becomes UTF8; the Shift-JIS names map to converter names and all others pass
    // through.
    int noConvertIndex = codePage.toUpperCase().indexOf("NOCONVERT");
    if (noConvertIndex >= 0) {
      codePage = codePage.substring(0, noConvertIndex).trim();
    }

    if (codePage.equalsIgnoreCase("SJIS")) {
      return "ORACLE_SJIS";
    } else if (codePage.equalsIgnoreCase("ENHANCED_SJIS")) {
      return "CUSTOM_ICU_SJIS";
    } else if (codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE")) {
      return "CUSTOM_ICU_SJIS_MS932_BIAS";
    } else if (codePage.equalsIgnoreCase("MS932")) {
      return codePage;
    } else if (codePage.equalsIgnoreCase("UTF8")) {
      return codePage;
    } else if (codePage.equalsIgnoreCase("euc_jp_solaris")) {
      return codePage;
    } else if (noConvertIndex >= 0) {
      return codePage;
    } else {
      return codePage;
    }
  }

  /**
   * Converter names for server character set ids; ids not listed give null, and the callers fall
   * back to UTF8.
   */
  private final String codePageNameFor(short id) {
    String name = null;
    switch(id) {
    case 1:
    case 31:
      name = "ISO8859-1";
      break;
    case 2:
      name = "ORACLE_ICU_WE8DEC";
      break;
    case 5:
      name = "37";
      break;
    case 6:
      name = "500";
      break;
    case 8:
      name = "285";
      break;
    case 10:
      name = "850";
      break;
    case 32:
      name = "ISO8859-2";
      break;
    case 33:
      name = "ISO8859-3";
      break;
    case 34:
      name = "ISO8859-4";
      break;
    case 35:
      name = "ISO8859-5";
      break;
    case 36:
      name = "ISO8859-6";
      break;
    case 37:
      name = "ISO8859-7";
      break;
    case 38:
      name = "ISO8859-8";
      break;
    case 39:
      name = "ISO8859-9";
      break;
    case 46:
      name = "ISO8859-15";
      break;
    case 167:
      name = "ORA167";
      break;
    case 174:
      name = "1253";
      break;
    case 178:
      name = "1252";
      break;
    case 179:
      name = "1257";
      break;
    case 180:
      name = "273";
      break;
    case 181:
      name = "280";
      break;
    case 183:
      name = "278";
      break;
    case 186:
      name = "297";
      break;
    case 261:
    case 351:
    case 352:
      name = "ROMAN8";
      break;
    case 830:
      name = "EUCJP";
      break;
    case 832:
      name = "CUSTOM_ICU_SJIS_MS932_BIAS";
      break;
    case 834:
      name = "CUSTOM_ICU_SJISYEN_MS932_BIAS";
      break;
    case 838:
      name = "CUSTOM_ICU_SJISTILDE_MS932_BIAS";
      break;
    case 840:
      name = "EUC_KR";
      break;
    case 846:
      name = "MS949";
      break;
    case 852:
      name = "GBK";
      break;
    case 865:
      name = "BIG5";
      break;
    case 870:
    case 871:
    case 872:
    case 873:
      name = "UTF8";
      break;
    case 2000:
      name = "AL16UTF16";
    }

    return name;
  }

  /**
   * The ids 870 to 873 are the UTF-8 sets here; maxCharWidth gives them width 3 or 4.
   */
  final boolean isUtf8CodePage(int id) {
    switch(id) {
    case 870:
    case 871:
    case 872:
    case 873:
      return true;
    default:
      return false;
    }
  }

  /**
   * Opens the network connection, either through the configured TNS entries
   * or through the server name, port and SID or service name.
   */
  protected void connect() throws SQLException
  {
    // An empty TNSServerName counts as unset.
    String tnsName = connectionProperties.getProperty("TNSServerName");
    if (tnsName != null && tnsName.length() == 0)
    {
      tnsName = null;
    }

    TnsDescriptor descr = null;

    if (tnsName != null)
    {
      ArrayList descriptors = connectionContext.getTnsEntries();
      // A nonzero selection mode connects to the one entry at the 1-based selectedIndex. Mode 0
      // tries the entries in order until one works; each failure is chained with setNextException,
      // and the first is thrown when none connects. The local lastError is the tail of that chain,
      // not the field.
      if (connectionContext.getSelectionMode() != 0)
      {
        descr = (TnsDescriptor)descriptors.get(connectionContext.getSelectedIndex() - 1);
        setConnectionPhase(2);
        connectTo(descr, true);
      }
      else
      {
        boolean connected  = false;
        SQLException error = null, lastError = null;
        for (int i = 0; !connected && i < descriptors.size(); ++i)
        {
          descr = (TnsDescriptor)descriptors.get(i);
          try
          {
            setConnectionPhase(2);
            this.connectTo(descr, true);
            connected = true;
          }
          catch (SQLException ex)
          {
            if (error == null)
            {
              error = lastError = ex;
            }
            else
            {
              lastError.setNextException(ex);
              lastError = ex;
            }
          }
        }

        if (!connected)
        {
          throw error;
        }
      }
    }
    else
    {
      String serverName  = connectionProperties.getProperty("serverName");
      String portNumber  = connectionProperties.getProperty("portNumber");
      String sid         = connectionProperties.getProperty("SID");
      String serviceName = connectionProperties.getProperty("serviceName");
      String serverType  = connectionProperties.getProperty("serverType");
      String urValue     = connectionProperties.getProperty("UR");      
      // Without SID or serviceName, databaseName serves as the SID.
      if ((sid == null || sid.length() == 0)
          && (serviceName == null || serviceName.length() == 0))
      {
         String dbName = connectionProperties.getProperty("databaseName");
         if (dbName != null && dbName.length() > 0)
            sid = dbName;
      }
      if (serverName == null) throw exceptions.createException(7012, "08001");

      // SDUSize outside 512 to 32767, missing or unparseable falls back to 8192.
      int sdu = 8192;
      try
      {
        sdu = Integer.parseInt(connectionProperties.getProperty("SDUSize"));
        if (sdu < 512 || sdu > 32767)
          sdu = 8192;
      }
      catch (Exception ex) {}
      descr = new TnsDescriptor(serverName, portNumber, serviceName, sid,
        serverType, urValue, sdu, sslEnabled, exceptions);
      connectTo(descr, false);
    }
  }
  
  final void connectTo(TnsDescriptor descr, boolean allowFailover) throws SQLException
  {
    // Opens a socket, retrying other addresses of the host on failure, then sends connect packets
    // until the server accepts, following redirects and resend requests, and finally applies the
    // network timeout.
    boolean loopAround = false;
    ClientIdentity clientIdentity = new ClientIdentity(clientUser);
    String connectString = descr.buildConnectString(clientIdentity);
    String host = descr.getAddress().getHost();
    int port = descr.getAddress().getPort();
    boolean tryIP = true;
    // With load balancing every address is resolved first and a random one is tried first.
    if (loadBalancing)
    {
      tryIP = false;
      resolveAddresses(host);
      host = pickRandomAddress();
    }
    // For TNS entries the offers are rebuilt, because the integrity offer depends on sslEnabled.
    if (allowFailover)
    {
      // For TNS entries, SSL use follows the entry's protocol. Otherwise sslEnabled keeps its
      // earlier value, which was also passed to the descriptor.
      sslEnabled = descr.getAddress().getProtocol() == TransportProtocol.SSL;
      negotiateEncryption();
    }
    Socket socket    = null;
    Socket tcpSocket = null;
    Properties props = connectionProperties.getProperties();
    Properties plist = props;
    boolean connecting = true;
    while (connecting)
    {
      try
      {
        if (sslEnabled)
        {
          String s = props.getProperty("HOSTNAMEINCERTIFICATE");
          // #SERVERNAME# in HOSTNAMEINCERTIFICATE is replaced by the host being tried, in a
          // Properties copy that falls back to the original.
          if (s != null && s.equalsIgnoreCase("#SERVERNAME#"))
          {
            plist = new Properties(props);
            plist.put("HOSTNAMEINCERTIFICATE", host);
          }
          if (!forcePortRedirection)
          {
            tcpSocket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
            socket = com.obvivio.oracleutil.SslUtil.wrapSocket(host, port, tcpSocket, false, null, plist);
          }
          else
          {
            socket = com.obvivio.oracleutil.SocketUtil.createSslSocket(host, port, plist);
          }
        }
        else
        {
          socket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
        }
        com.obvivio.oracleutil.SocketUtil.configureSocket(socket, props, 0x10000, 0);
        connecting = false;
      }
      catch (com.obvivio.oracleutil.NetException ex)
      {
        // On the first failure every other address of the host is resolved; each later failure
        // takes another random address, and when none are left the last error is thrown with
        // 08001.
        if (tryIP)
        {
          tryIP = false;
          resolveAddresses(host);
        }
        host = pickRandomAddress();
        if (host == null)
        {
          throw exceptions.createException(ex, "08001");
        }
      }
    }
    int sessionSduSize = descr.getSduSize();
    // netSession is created once the socket is ready; the loop below may replace it.
    netSession = new com.obvivio.jdbc.oracle.net8.NetSession(socket, this, sessionSduSize, exceptions, connectionContext);
    boolean dataTransferred = false;
    while (!loopAround)
    {
      com.obvivio.jdbc.oracle.net8.ConnectPacket cp =
        new com.obvivio.jdbc.oracle.net8.ConnectPacket(netSession, encryptionOfferLength, checksumOfferLength, connectString.toString());
      // Kerberos modes use the alternate connect format and NTLM sets protocol version 1.
      if (authMode == 3 || authMode == 4)
        cp.alternateFormat = true;
      if (authMode == 0)
      {
        cp.setProtocolVersion(1);
      }
      if (sslEnabled)
      {
        cp.secondary = sslEnabled;
        cp.secureMode = forcePortRedirection;
      }

      cp.sendConnect();
      int packetType = cp.getPacketType();
      switch (packetType)
      {
        case 5 :  // (byte) 0x05
        case 11 : // (byte) 0x0b
          if (packetType == 11)
          {
            // A resend with bit 0x08 of byte 5 set is answered once with a new socket to the same
            // address. A later resend, or one without that bit, loops back and sends the connect
            // packet again on the current session.
            if (dataTransferred ||
                (cp.byteAt(5) & 0x08) != 0x08)
              continue;
            dataTransferred = true;
          }
          else
          {
            // A redirect carries a new address text; the descriptor, connect string, host and port
            // are rebuilt from it and the old session closed.
            ServerStringReader redirectPacket = new ServerStringReader(netSession);
            redirectPacket.readText();
            descr = new TnsDescriptor(descr, redirectPacket.text);
            connectString = descr.buildConnectString(clientIdentity);
            host = descr.getAddress().getHost();
            port = descr.getAddress().getPort();
            netSession.close();
          }

          // A new socket is opened for the new or the same address, and a new netSession is built
          // on it, before the loop sends the next connect packet.
          try
          {
            // When forcePortRedirection is false, a new TCP connection to host/port is wrapped in SSL.
            if (sslEnabled)
            {
              if (forcePortRedirection)
              {
                netSession.close();
                socket = com.obvivio.oracleutil.SocketUtil.createSslSocket(host, port, plist);
              }
              else
              {
                this.socket = socket;
                tcpSocket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
                socket = com.obvivio.oracleutil.SslUtil.wrapSocket(host, port, tcpSocket, false, null, plist);
              }
            }
            else
              socket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
          }
          catch (Exception ex)
          {
            // Failing to open the socket gives 7040 naming host and port, with the cause chained.
            String place[] = new String[2];
            place[0] = host;
            place[1] = String.valueOf(port);
            SQLException ioe = exceptions.createException(7040, place, "08001");
            ioe.setNextException(exceptions.createException(ex));
            throw ioe;
          }
          com.obvivio.oracleutil.SocketUtil.configureSocket(socket, props, 0x10000, 0);
          netSession = new com.obvivio.jdbc.oracle.net8.NetSession(socket, this, sessionSduSize, exceptions, connectionContext);
          break;

        case 4 : // (byte) 0x04
          com.obvivio.jdbc.oracle.net8.RefusePacket refusePacket = new com.obvivio.jdbc.oracle.net8.RefusePacket(netSession);
          refusePacket.read();
          int result = refusePacket.errorCode;
          // indexOf returns -1 when ERR= is missing, making pos1 equal 3, so pos1 > 3 means the
          // text was found.
          int pos1 = refusePacket.message.indexOf("ERR=") + 4;
          int pos2 = refusePacket.message.indexOf(')', pos1);
          netSession.close();
          // The error code in the message text overrides the packet's code.
          if (pos1 > 3 && pos2 > pos1)
          {
            result
              = Integer.parseInt(refusePacket.message.substring(pos1, pos2));
          }
          String[] args = new String[1];
          // Some refusal codes get their own messages carrying the SID, service name or code; the
          // rest use 7027 with the refusal text.
          if (result == 12505)
          {
            args[0] = descr.getConnectData().getSid();
            throw netSession.errors.createException(7028, args, "08001", result);
          }
          if (result == 12514)
          {
            args[0] = descr.getConnectData().getServiceName();
            throw netSession.errors.createException(7034, args, "08001", result);
          }
          if (result == 12519 || result == 12515)
          {
            args[0] = String.valueOf(result);
            throw netSession.errors.createException(7029, args, "08001", result);
          }
          if (result == 12526)
          {
            args[0] = refusePacket.message;
            throw netSession.errors.createException(7055, args, "08001", result);
          }
          args[0] = refusePacket.message;
          throw netSession.errors.createException(7027, args, "08001", result);

        case 2 : // (byte) 0x02
          ServerInfoReader acceptPacket = new ServerInfoReader(netSession);
          acceptPacket.readHeader();
          // The accept packet gives the flags, the options and the SDU size the session will use.
          protocolFlags = acceptPacket.protocolFlags;
          protocolOptions      = acceptPacket.options;
          netSession.setSdu(acceptPacket.sdu);
          loopAround = true;
          break;

        // Type 3 also ends the loop, without reading anything.
        case 3 : // (byte) 0x03
          loopAround = true;
          break;

        // Any other packet type fails with 7002.
        default :
          throw exceptions.createException(7002, "08001");
      }
    }
    // networkTimeout is in seconds; the socket timeout becomes 1000 * seconds + 5 ms, so 30 gives
    // 30005, and it is also stored in connectionContext. Values of 0 or less, or text that is not
    // a number, set nothing.
    String nwTimeout = connectionProperties.getProperty("networkTimeout");
    if (nwTimeout != null)
    {
      int nwval = 0;
      try { nwval = Integer.parseInt(nwTimeout); } catch (Exception ex) {}
      if (nwval > 0)
      {
        try
        {
          nwval = 1000 * nwval + 5;
          socket.setSoTimeout(nwval);
          connectionContext.socketTimeout = nwval;
        }
        catch (Exception ex) {}
      }
    }
  }

  @Override
  public BaseImplDatabaseMetaData createImplDatabaseMetaData() throws SQLException
  {
    return new OracleImplDatabaseMetaData(this);
  }

  @Override
  protected BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return new OracleImplStatement(netSession, this);
  }
  
  @Override
  public OracleFunctionSyntax createFunctionSyntax() throws SQLException
  {
    return new OracleSqlSyntax(this);
  }

  protected byte[] encryptCredentials(char[] username, char[] password,
    byte[] sessionKey) throws SQLException
  {
    // Quotes around the user name are dropped, so the user must have at least one character; the
    // password is unquoted only when longer than two characters.
    if (username[0] == '"' &&
        username[username.length - 1] == '"')
    {
      char[] temp = new char[username.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = username[z + 1];
      username = temp;
    }

    if (password != null && password.length > 2 &&
        password[0] == '"' &&
        password[password.length - 1] == '"')
    {
      char[] temp = new char[password.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = password[z + 1];
      password = temp;
    }

    PasswordEncryptor desUtil = new PasswordEncryptor();
    // combineCredentials is told whether the server character width exceeds one byte.
    return desUtil.deriveSessionKey(desUtil.combineCredentials(username, password, charWidth > 1), sessionKey);
  }

  protected byte[] encryptHexPadded(char[] password, byte[] sessionKey) throws SQLException
  {
    if (password != null && password.length > 2 &&
        password[0] == '"' &&
        password[password.length - 1] == '"')
    {
      char[] temp = new char[password.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = password[z + 1];
      password = temp;
    }

    PasswordEncryptor desUtil = new PasswordEncryptor();
    byte[] passwordBytes = null;

    try
    {
      passwordBytes = netSession.charConverter.encode(password, 0, password.length);
    }
    catch (com.obvivio.oracleutil.NetException netError)
    {
      throw exceptions.createException(7003, "08001");
    }

    // The encoded password is zero-padded to a multiple of 8: 5 bytes get 3 pad bytes.
    int padLen = 0, len = passwordBytes.length;
    if (len % 8 > 0)
    {
      padLen = 8 - (len % 8);
    }
    byte[] newPasswordBytes = new byte[len + padLen];
    System.arraycopy(passwordBytes, 0, newPasswordBytes, 0, len);

    byte[] encrypted = desUtil.encrypt(sessionKey, newPasswordBytes);
    // Each encrypted byte becomes two hex digits, and one more digit at the end gives the pad
    // length; the 8-byte example gives 17 bytes ending in '3'.
    byte[] temp = new byte[newPasswordBytes.length * 2 + 1];

    // The encrypted output must fit in twice the padded length.
    if (temp.length < encrypted.length * 2)
    {
      throw exceptions.createException(7003, "08001");
    }

    for (int i = 0; i < encrypted.length; ++i)
    {
      temp[(i << 1)]    = toHexDigit((byte)((encrypted[i] & 0xf0) >> 4));
      temp[(i << 1) + 1] = toHexDigit((byte)((encrypted[i] & 0x0f)));
    }

    temp[temp.length - 1] = this.toHexDigit((byte)padLen);
    return temp;
  }

  final byte[] encryptCredentialsDes(char[] username, char[] password,
    byte[] sessionKey)
  {
    // Unlike encryptCredentials, no quotes are removed here; computeAuthResponse passes the
    // already unquoted name.
    SessionKeyEncryptor desUtil = new SessionKeyEncryptor(charWidth > 1);
    return desUtil.deriveSessionKey(username, password, sessionKey);
  }

  final byte[] encryptHexDes(char[] password, byte[] sessionKey) throws SQLException
  {
    SessionKeyEncryptor desUtil = new SessionKeyEncryptor(charWidth > 1);
    byte[] passwordBytes = null;

    try
    {
      passwordBytes = netSession.charConverter.encode(password, 0, password.length);
    }
    catch (com.obvivio.oracleutil.NetException netError)
    {
      throw exceptions.createException(7003, "08001");
    }

    // Same padding and layout as encryptHexPadded, with the hex digits written by
    // StringUtil.toHexBytes.
    byte padLen = 0;
    if (passwordBytes.length % 8 > 0)
    {
      padLen = (byte)(8 - (passwordBytes.length % 8));
    }
    byte[] newPasswordBytes = new byte[passwordBytes.length + padLen];
    System.arraycopy(passwordBytes, 0, newPasswordBytes, 0, passwordBytes.length);

    byte[] encrypted = desUtil.encrypt(sessionKey, newPasswordBytes);
    byte[] temp = new byte[newPasswordBytes.length * 2 + 1];

    if (temp.length < encrypted.length * 2)
    {
      throw new SQLException();
    }

    com.obvivio.oracleutil.StringUtil.toHexBytes(encrypted, temp);
    temp[temp.length - 1] = toHexDigit(padLen);
    return temp;
  }

  final byte[] encodeChars(char[] plainText) throws SQLException
  {
    try
    {
      return netSession.charConverter.encode(plainText, 0, plainText.length);
    }
    catch (com.obvivio.oracleutil.NetException ex)
    {
      throw exceptions.createException(7003, "08001");
    }
  }

  /**
   * Fills the response with the values sent to the server for the
   * negotiated authentication version.
   */
  final void computeAuthResponse(AuthMessage am, char[] username,
    char[] password, char[] newPassword, byte[][] response) throws SQLException
  {
    // Version 0 derives a key from user and password and encrypts the password with it; versions 1
    // and 2 use the DES derivation; 3 to 7 use AESCredentialEncryptor and fill the session key
    // part too. Other versions leave all three entries null as the caller allocated them.
    switch (authVersion)
    {
      case 0:
      {
        response[0] = null;
        byte[] userPass = encryptCredentials(username, password, am.getSessionKey());
        response[1] = encryptHexPadded(password, userPass);
        if (newPassword != null)
          response[2] = encryptHexPadded(newPassword, userPass);

        break;
      }

      case 1:
      case 2:
      {
        response[0] = null;
        // The DES versions derive the key from the name in currentUser, unquoted or
        // uppercased, rather than from username.
        byte[] userPass =
          encryptCredentialsDes(toUpperUserName(),
            password, am.getSessionKey());
        response[1] = encryptHexDes(password, userPass);
        if (newPassword != null)
          response[2] = encryptHexDes(newPassword, userPass);
        break;
      }
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      {
        byte sessionKey2[] = new byte[96];
        char usernameUpper[] = toUpperUserName();
        byte passwordBytes[] = encodeChars(password);
        AESCredentialEncryptor enc = new AESCredentialEncryptor();
        byte[] salt = am.getSessionKey();
        byte sessionKey1[] = new byte[salt.length];
        try
        {
          // The verifier type and data come from the server's reply to the first login message;
          // compile capability byte 4 is passed along.
          enc.generateResponse(am.vfrType, am.vfrData, usernameUpper, password,
            passwordBytes, salt, sessionKey1, sessionKey2,
            getRandom(), packetBuffer.compileCapabilities[4]);
        }
        catch (Exception e) { }
        response[0] = sessionKey1;
        response[1] = sessionKey2;
        break;
      }
      default :
        break;
    }
  }

  /**
   * Returns the characters of currentUser without the surrounding
   * quotes if they are quoted, else converted to uppercase.
   * @see #currentUser
   */
  private final char[] toUpperUserName()
  {
    // currentUser must hold at least one character. Unquoted names are uppercased, so abc
    // becomes ABC.
    if (currentUser[0] == '"'
      && currentUser[currentUser.length - 1] == '"')
    {
      // Quoted names keep their case.
      char[] temp = new char[currentUser.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = currentUser[z + 1];
      return temp;
    }
    else
    {
      char[] temp = new char[currentUser.length];
      for (int z = 0; z < currentUser.length; ++z)
        temp[z] = Character.toUpperCase(currentUser[z]);
      return temp;
    }
  }

  private final byte toHexDigit(byte value)
  {
    // Only the low four bits count: 3 gives '3' (48 + 3) and 11 gives 'B' (11 + 55 = 66).
    value &= 0x0f;
    if (value >= 10)
    {
      value += 65 - 10;
    }
    else
    {
      value += 48;
    }
    return value;
  }
  /**
   * Removes and returns an IP address picked at random from the list of
   * resolved IP addresses. Returns null if there are none.
   */
  private final String pickRandomAddress()
  {
    if (remainingAddresses == null)
    {
      return null;
    }
    else
    {
      // The pick is |nextInt()| mod size; if getRandom fails the first entry is taken. The chosen
      // address is removed, so each address is tried at most once.
      int choice = 0, size = remainingAddresses.size();
      if (size == 0)
      {
        return null;
      }
      else
      {
        try
        {
          choice = Math.abs(getRandom().nextInt()) % size;
        }
        catch (Exception e) {}
        return remainingAddresses.remove(choice);
      }
    }
  }
  /**
   * Resolves all IP addresses a host can be reached at.
   */
  private final void resolveAddresses(String host) throws SQLException
  {
    try
    {
      // The address getByName returns is added first only under load balancing; without it the
      // list holds just the other addresses, since the host name itself was tried before.
      String primary = InetAddress.getByName(host).getHostAddress();
      InetAddress[] all = InetAddress.getAllByName(host);
      if (remainingAddresses == null)
        remainingAddresses = new ArrayList<>();
      else
        remainingAddresses.clear();
      if (loadBalancing)
        remainingAddresses.add(primary);
      for (int i = 0; i < all.length; ++i)
      {
        String ia = all[i].getHostAddress();
        if (!ia.equals(primary))
          remainingAddresses.add(ia);
      }
    }
    catch (UnknownHostException e)
    {
      throw exceptions.createException(e, "08001");
    }
  }

  @Override
  protected void describeProperties(PropertyInfoList info)
  {
           // Registers each supported property with description and default; decision offers true
           // and false as choices.
           String[] decision = {"true", "false"};
    info.addProperty("user", "Oracle user", "", null, false);
    info.addProperty("password", "Oracle Password", "", null, false);
    info.addProperty("serverName", "Database Server Host Name", "", null, false);
    info.addProperty("portNumber", "Database Server Port Number", "1521", null, false);
    info.addProperty("SID", "Oracle SID", "", null, false);
    info.addProperty("refCursorSupport", "REFCURSOR variables returned as multiple result sets", "true", null, false);
    info.addProperty("FetchTSWTZasTimestamp", "turn on to fetch TIMESTAMP WITH TIMEZONES values as timestamps", "false", null, false);
    info.addProperty("serviceName", "Oracle service name", "", null, false);
    info.addProperty("TNSNamesFile", "Fully qualified path of the file containing TNS name information. Typically, this file is named TNSNAMES.ORA", "", null, false);
    info.addProperty("TNSServerName", "The name of the entry within the TNSNamesFile to be used for connection information", "", null, false);
    info.addProperty("codePageOverride", "Code page override", "", null, false);
    info.addProperty("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
    info.addProperty("enableServerResultCache", "Determines whether the driver will alter the session at connect time so that the ResultCache operator is added to the root of all SELECT statements.", "false", decision, false);
    info.addProperty("sendFloatParametersAsString", "Indicates whether float/real/double parameters are to be sent to the server in string format", "false", null, false);
    info.addProperty("supportLinks", "Indicates whether the application intends to use Oracle database links", "false", null, false);
    info.addProperty("wireProtocolMode", "Indicates whether the driver should optimize for repeating result set data (2) or non-repeating result set data (1)", "2", new String[] {"1", "2"}, false);
    info.addProperty("serverType", "Determines whether a connection is established to a dedicated or shared server process", "", new String[] {"", "dedicated", "shared"}, false);
    info.addProperty("authenticationMethod", "Authentication method used to connect", "auto", new String[] {
      "auto", 
      "kerberos", 
      "kerberosUIDPassword", "type2", "ntlm", "client", "UserIdPassword", "none"}, false);
    
    info.addProperty("sysLoginRole", "System login role for specified user", "", new String[] {"", "SYSDBA", "SYSOPER"}, false);
    info.addProperty("commitBehavior", "Controls the way redo information is written to the redo logs during the commit operation.", "serverDefault", new String[] {"serverDefault", "waitImmediate", "waitBatch", "noWaitImmediate", "noWaitBatch"}, false);
    
    info.addProperty("encryptionMethod", "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.", "NoEncryption", new String[] {"NoEncryption", "SSL"}, false);
    
    info.addProperty("keyStore", "The location of the key store used for SSL client authentication", "", null, false);
    info.addProperty("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);
    info.addProperty("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null, false);
    
    info.addProperty("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);
    
    info.addProperty("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);
    info.addProperty("validateServerCertificate", "Specifies whether the driver will validate the server certificate returned by the database server.", "true", null, false);
    
    info.addProperty("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);

    info.addProperty("initialColumnBufferSize", "Specifies the initial size, in bytes, of the buffer into which each column value is placed.", "-1", null, false);
    info.addProperty("stringParamsMustMatchCharColumns", "Indicates to the driver that it should bind string params in such a way that matching against CHAR columns works properly.", "true", decision, false);
    info.addProperty("SDUSize", "The desired Session Data Unit size, in bytes, with which to interact with the Oracle server. Default is 8192", "", null, false);
    info.addProperty("newPassword", "The value to which the password should be changed on a successful connect attempt.", "", null, false);

   
    info.addProperty("editionName", "For Oracle 11gR2 and later servers, indicates the name of the Oracle edition to be used.", "", null, false);
                     
      
     info.addProperty("bulkLoadOptions", "Bitmask which controls the bulk load process.", "0", null, false);
     info.addProperty("reportRecycleBin", "Indicates whether DatabaseMetaData result sets should include 'BIN$' tables.", "true", decision, false);

     info.addProperty("action", "Client action.", "", null, false);
      info.addProperty("clientID", "Client identifier.", "", null, false);
       info.addProperty("module", "Client module.", "", null, false);
     String[] req = { "Rejected", "Requested", "Required", "Accepted" };    
     info.addProperty("encryptionLevel", "The level of encryption to be used for data exchanged between the driver and the database server", "Rejected", req, false);
     info.addProperty("encryptionTypes", "Parenthesized, comma-separated list of data encryption types the driver is willing to support for data exchanged between the driver and the database server.", "(AES128,AES192,AES256,DES,3DES112,3DES168,RC4_40,RC4_56,RC4_128,RC4_256)", new String[] { "AES256", "AES192", "AES128", "RC4_256", "RC4_128", "3DES168", "3DES112", "DES", "RC4_56", "RC4_40" }, false);

 info.addProperty("dataIntegrityLevel", "The level of data integrity to be used for data exchanged between the driver and the database server", "Rejected", req, false);

 info.addProperty("dataIntegrityTypes", "Parenthesized, comma-separated list of data integrity types the driver is willing to support for data exchanged between the driver and the database server.", "(MD5,SHA1)", new String[] { "SHA1", "MD5" }, false);
 }
  
  
  
  @Override
  protected void setSavepoint(String name) throws SQLException
  {
    ExecuteMessage cmd = new ExecuteMessage(this);
    
    cmd.setFlags(32801);
    
    // The name goes through toIdentifier, so a name that is not a plain identifier is quoted.
    cmd.setText("SAVEPOINT " + toIdentifier(name));
    
    cmd.setCallCode(callId);
    
    transport.sendRequest(cmd);
    
    transport.flushIfPending();
    
    transport.readResponseHeader();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      throw netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
    }
  }
  
  /**
   * Releasing a savepoint sends nothing to the server.
   */
  @Override
  protected void releaseSavepoint(String name) throws SQLException {}

  /** Commits the transaction (function 14, CommitRequest). */
  public void commit() throws SQLException
  {
    endTransaction(new com.obvivio.jdbc.oracle.net8.CommitRequest());
  }

  /** Rolls the transaction back (function 15, RollbackRequest). */
  public void rollback() throws SQLException
  {
    endTransaction(new com.obvivio.jdbc.oracle.net8.RollbackRequest());
  }

  /**
   * Shared by commit and rollback: send, read the reply and turn a server error into a 6001
   * exception.
   */
  private void endTransaction(CommandRequest cmd) throws SQLException
  {
    transport.sendRequest(cmd);
    transport.flushIfPending();
    transport.readResponseHeader();
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      throw netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
    }
  }

  @Override
  protected void rollbackToSavepoint(String name) throws SQLException
  {
    ExecuteMessage cmd = new ExecuteMessage(this);
    
    cmd.setFlags(32801);
    
    cmd.setText("ROLLBACK TO SAVEPOINT " + toIdentifier(name));
    
    cmd.setCallCode(callId);
    
    transport.sendRequest(cmd);
    
    transport.flushIfPending();
    
    transport.readResponseHeader();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      throw netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
    }
  }
  
  
  
  @Override
  protected void closeOpenCursors()
    throws SQLException
  {
    // listenerCount counts the entries of cursors in use. While it is nonzero, each cursor gets op 2 and
    // the reset message is never sent. A failure on one cursor is ignored so the rest are still
    // closed.
    if (listenerCount != 0)
    {
      for (int cnt = 0; cnt < listenerCount; cnt++)
      {
        try
        {
          cursors[cnt].sendCursorOp((byte)2);
          
          cursors[cnt].cursorOpen = false;
        }
        catch (SQLException e) {}
      }
      
      listenerCount = 0;
      
      return;
    }
    
    // Without registered cursors, one ResetMessage is sent and its error checked.
    ResetMessage cmd = new ResetMessage();
    
    transport.sendRequest(cmd);
    
    transport.flushIfPending();
    
    transport.readResponseHeader();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  @Override
  protected void cancelOpenCursors()
    throws SQLException
  {
    // Same as closeOpenCursors with cursor operation 1, and a CancelMessage when none are
    // registered.
    if (listenerCount != 0)
    {
      for (int cnt = 0; cnt < listenerCount; cnt++)
      {
        try
        {
          cursors[cnt].sendCursorOp((byte)1);
          
          cursors[cnt].cursorOpen = false;
        }
        catch (SQLException e) {}
      }
      
      listenerCount = 0;
      
      return;
    }
    
    com.obvivio.jdbc.oracle.net8.CancelMessage cmd = new com.obvivio.jdbc.oracle.net8.CancelMessage();
    
    transport.sendRequest(cmd);
    
    transport.flushIfPending();
    
    transport.readResponseHeader();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  @Override
  protected boolean pingServer(int timeout) 
  {
      // Servers below 1001000400 use the base class ping.
      if (serverVersion < 1001000400L) return super.pingServer(timeout);
      
    boolean status = true;
    int oldTimeout = -1;
    
    try
    {
      // A timeout of 0 leaves the socket timeout alone; otherwise the timeout, in seconds, applies
      // to this ping and the old value is put back afterwards.
      if (timeout != 0) {
        try
        {
          oldTimeout = netSession.socket.getSoTimeout();
        } catch (Exception exc) {}
        
        netSession.socket.setSoTimeout(timeout * 1000);
      }
      
        PingRequest cmd = new PingRequest();
      transport.sendRequest(cmd);
      
      transport.flushIfPending();
      
      transport.readResponseHeader();
      
      processResponse(cmd);
    } catch (Exception exc) {
      status = false;
    }
    
    // oldTimeout stays -1 when no timeout was given or the old one could not be read, and then
    // nothing is restored. A failure to restore also reports false.
    if (oldTimeout != -1)
    {
      try
      {
        netSession.socket.setSoTimeout(oldTimeout); } catch (Exception exc) {
        status = false;
      }
    }
    return status;
  }
  
  
  @Override
  public boolean supportsSavepoints()
  {
    return true;
  }
  
  @Override
  public boolean supportsNamedParameters()
  {
    
    return false;
  }
  
  
  private final void releaseCursors()
    throws SQLException
  {
    if (cursorIds == null) {
      return;
    }
    
    // Closes every cached id on the server and frees its slot; an error closing one stops the
    // loop.
    for (int cnt = 0; cnt < cursorCacheSize; cnt++)
    {
      if (cursorIds[cnt] != 0)
      {
        closeCursor(cursorIds[cnt]);
        
        cursorIds[cnt] = 0;
      }
    }
  }
  
  private final void endSession()
    throws SQLException
  {
    // Without a transport there is no session to log off.
    if (transport == null) {
      return;
    }
    LogoffMessage cmd = new LogoffMessage();
    
    transport.sendRequest(cmd);
    
    transport.flushIfPending();
    
    transport.readResponseHeader();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.errors.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  
  
  @Override
  public void close()
    throws SQLException
  {
    try
    {
      // Cursors are closed before logoff, because closing them needs the live session. Any
      // exception stops the remaining steps and is swallowed, so close never throws; the network
      // session and socket are closed in any case.
      try {
        releaseCursors();

        endSession();
        if (authenticationExchange != null) {
          try {
            authenticationExchange.close();
          }
          catch (com.obvivio.oracleutil.NetException e) {
            throw super.exceptions.createException(e);
          }
        }
      } finally {
        if (netSession != null) {
          netSession.close();
        }
        if (socket != null)
          socket.close();
      }
    }
    catch (Exception e) {}
  }
  
  @Override
  public void resetState()
    throws SQLException
  {
    // Restores the edition only when it differs from connectEdition, ignoring case.
    charSet.reset();
  
    if (  null != currentEdition && 
          ! currentEdition.equalsIgnoreCase( connectEdition ) )
        { setEdition( connectEdition ); }
    
  }
  
  @Override
  protected void rollbackAll()
    throws SQLException
  {
    // rollbackAll does no more than closeOpenCursors here.
    closeOpenCursors();
  }
  
  public int processResponse(CommandRequest cmd)
    throws SQLException {
    return processResponseInto(cmd, errorResponse);
  }
  
  public void cancelPendingRequest() throws SQLException {
    try {
      // With cacheEnabled false the condition stops before readByte, so no byte is consumed;
      // otherwise one byte is read and its 0x8 bit decides whether pending data is discarded.
      if ((cacheEnabled) && ((transport.reader.readByte() & 0x8) != 0))
      {
        transport.reader.discardPending();
      }
    }
    catch (com.obvivio.oracleutil.NetException e) {
      throw super.exceptions.createException(7002, "08001");
    }
  }
  
  /**
   * Reads server messages until the call completes; some message types are
   * returned to the caller for further handling.
   */
  public int processResponseInto(CommandRequest cmd, com.obvivio.jdbc.oracle.net8.StatusMessage message)
    throws SQLException
  {
    // Message ids 14, 16, 21, 6 and 7 end the loop and are returned so the caller reads the rest;
    // 0 is returned when the call completed here. errorCode is cleared first, so after return it
    // holds only this reply's error.
    boolean responseReceived = false;
    
    message.errorCode = 0;
    
    while (!responseReceived) {
      int messageId = transport.readByte();
      switch (messageId)
      {
      // 8 lets the request read its own result data, and the loop goes on.
      case 8: 
        transport.processResponse(cmd);
        
        break;
      case 14: 
      case 16: 
      case 21: 
      case 6: 
      case 7: 
        return messageId;
      case 11: 
        // the directions of the binds of the statement's bind row (getCursorState), when it has one
        RowDescriptorMessage desc = new RowDescriptorMessage(cursorState != null && cursorState.getRowData() != null ? cursorState : null);
        
        transport.processResponse(desc);
        
        break;
      // A -1 ends the call with no status read.
      case -1: 
        responseReceived = true;
        
        break;
      // 4 is read into message, which then holds the server's error code and text.
      case 4: 
        cancelPendingRequest();
        
        transport.processResponse(message);
        
        responseReceived = true;
        
        break;
      
      // 9 ends the call; for authVersion 0 on servers from 1000000000 on, and for authVersion 3
      // and up, one more byte follows and is skipped.
      case 9: 
        cancelPendingRequest();
        if (((authVersion == 0) && (serverVersion >= 1000000000L)) || (authVersion >= 3))
        {
          try {
            transport.reader.readByte();
          }
          catch (com.obvivio.oracleutil.NetException e) {
            throw super.exceptions.createException(7002, "08001");
          }
        }
        responseReceived = true;
        
        break;
      // 15 is a server warning: code, message length and one more short, then the message, decoded
      // with the session converter and added as warning 6001 with SQL state 01000.
      case 15: 
        try
        {
          short errorCode = transport.reader.readB2();
          
          short messageLength = transport.reader.readB2();
          
          transport.reader.readB2();
          
          int lenMsgBuf = messageLength;
          if (lenMsgBuf > 0)
          {
            byte[] msgBuf = new byte[lenMsgBuf];
            
            transport.reader.readBytes(msgBuf, 0, lenMsgBuf);
            
            String msg = netSession.charConverter.decode(msgBuf, 0, lenMsgBuf);
            
            String[] arg = { msg };
            
            super.warnings.addWarning(6001, arg, "01000", errorCode);
          }
        }
        catch (Exception e) {
          throw super.exceptions.createException(e, "08001");
        }
        
        break;
      // 23 is read into a scratch status message that is then dropped.
      case 23: 
        com.obvivio.jdbc.oracle.net8.StatusMessage msg = new com.obvivio.jdbc.oracle.net8.StatusMessage(this);
        
        transport.processResponse(msg);
        
        break;
      // Any unknown id fails with 7002.
      default: 
        throw super.exceptions.createException(7002, "08001");
      }
    }
    
    return 0;
  }
  
  @Override
  protected boolean supportsBatchUpdates()
  {
    return true;
  }
  
  @Override
  public boolean supportsCallableStatements()
  {
    

    return true;
  }
  
  @Override
  public boolean supportsGeneratedKeys()
  {
    

    return true;
  }
  
  @Override
  protected String[] getAggregateFunctionNames() {
    String[] functionNames = { "AVG", "COUNT", "FIRST", "LAST", "MAX", "MIN", "SUM" };
    

    return functionNames;
  }
  
  public int maxCharWidth(int charsetId) {
    // Ids below 800 are single-byte. 871 gives 3, 873 gives 4, and unlisted multibyte ids such as
    // 2000 give 2.
    if (charsetId < 800) {
      return 1;
    }
    switch (charsetId) {
    case 854: 
    case 860: 
    case 861: 
    case 863: 
    case 872: 
    case 873: 
    case 1863: 
      return 4;
    case 830: 
    case 835: 
    case 837: 
    case 842: 
    case 853: 
    case 864: 
    case 870: 
    case 871: 
    case 996: 
    case 998: 
    case 9996: 
    case 9997: 
    case 9998: 
    case 9999: 
      return 3;

    }
    
    return 2;
  }
  
  

  @Override
  public String getProperty(String name) throws SQLException
  {
      
        // Names other than the four listed give null.
        if (name.equalsIgnoreCase("editionName"))
        {
            return currentEdition;
        }
        
    else if (name.equalsIgnoreCase("action"))
    {
      return actionName;
    }
    else if (name.equalsIgnoreCase("clientID"))
    {
      return clientId;
    }
    else if (name.equalsIgnoreCase("module"))
    {
      return moduleName;
    }
    return null;
  }
  

  @Override
  public void setProperty(String name, Object value)
    throws SQLException
  {
    // Unknown names are ignored.
    if (name.equalsIgnoreCase("editionName"))
    {
      setEdition( (String ) value);
    }
    else if (name.equalsIgnoreCase("action"))
    {
      setAction( (String) value); 
    }
    else if (name.equalsIgnoreCase("clientID"))
    {
      setClientIdentifier((String)value);
    }
    else if (name.equalsIgnoreCase("module"))
    
    {
      setModule( (String) value);
    }
    
  }
  
  @Override
  public void exportProperties(Properties props) throws SQLException
  {
    
    
    props.put("Action", actionName);
    
    
    props.put("ClientID", clientId);
    
    props.put("Module", moduleName);
  }
  
  /**
   * Does nothing on servers older than 900000000, and clientId then keeps its old value.
   */
  protected void setClientIdentifier(String clientIdentifier) throws SQLException
  {
    if (serverVersion >= 900000000L)
    {
      // Cut to 64 characters and quotes doubled, so O'Brien is sent as O''Brien inside the
      // literal.
      if (clientIdentifier.length() > 64)
        clientIdentifier = clientIdentifier.substring(0, 64);
      String sqlString = 
      "BEGIN DBMS_SESSION.SET_IDENTIFIER ('" + clientIdentifier.replace("'", "''") + "'); END;";
    
      OracleImplStatement cursor = (OracleImplStatement)newCursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      SqlStatement statement = new SqlStatement(sqlString, 0, super.functionSyntax, null, super.exceptions);
    
      cursor.init(this, super.warnings);
     
      cursor.setStatement(statement);
    
    
      cursor.execute();
      cursor.close(); 
    
    
    
    
      // clientId changes only after the statement ran without throwing.
      clientId = clientIdentifier;
    }
    
  }
  
  @Override
  protected String setClientInfo(String clientInfo)
    throws SQLException
  {
    // Cut to 64 characters with quotes doubled; the value actually sent is returned.
    if (clientInfo.length() > 64)
      clientInfo = clientInfo.substring(0, 64);
    String sqlString = 
    "begin dbms_application_info.set_client_info('" + clientInfo.replace("'", "''") + "'); end;";
    



    OracleImplStatement cursor = (OracleImplStatement)newCursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    SqlStatement statement = new SqlStatement(sqlString, 0, super.functionSyntax, null, super.exceptions);
    
    cursor.init(this, super.warnings);
     
    cursor.setStatement(statement);
    
    cursor.execute();
    cursor.close(); 
    
    
    return clientInfo;
  }
  
  protected void setAction(String action) throws SQLException
  {
    
    // Cut to 32 characters; the current module, held in moduleName, is sent with it.
    if (action.length() > 32) {
      action = action.substring(0, 32);
    }
    setModuleAndAction(moduleName, action);
  }
  
 protected void setModule(String module) throws SQLException {
    // Cut to 48 characters; the current action, held in actionName, is sent with it.
    if (module.length() > 48) {
      module = module.substring(0, 48);
    }
    setModuleAndAction(module, actionName);
  }
  
  @Override
  protected void openSession() throws SQLException  {
    // initCharset runs a query, so it needs the logged-in session; the three type infos then use
    // the database converter chosen at login.
    initCharset();
    

    
    clobTypeInfo = new DataTypeInfo();
    clobTypeInfo.characterSet = charSet;
    clobTypeInfo.oracleTypeCode = 112;
    varcharTypeInfo = new DataTypeInfo();
    varcharTypeInfo.characterSet = charSet;
    varcharTypeInfo.oracleTypeCode = 1;
    longTypeInfo = new DataTypeInfo();
    longTypeInfo.characterSet = charSet;
    longTypeInfo.oracleTypeCode = 8;
    // Session setup runs here, then the user name is fetched and kept as the login user; time zone
    // offsets need a server from 900000000 on.
    initSession();
    loginUser = (currentUser = fetchUserName());
    if (serverVersion >= 900000000L)
    {
      dbTimezoneOffset = fetchDbTimezone();
    
     
      computeTimezoneDifference();
    }

   
    defaultEdition = getDefaultEdition();
    
    // connectEdition holds the edition that resetState returns to. It starts as the default and moves to
    // editionName only if switching to it succeeds.
    connectEdition = defaultEdition;
    currentEdition = defaultEdition;
    
    String editionName = super.connectionProperties.getProperty("editionName");
    // A failed switch to editionName leaves the default and adds warning 7057 with both names.
    if ( (null != editionName) && (editionName.length() > 0))
    {
      
      try 
      {
        setEdition( editionName );
        connectEdition = currentEdition;
      }
      catch( SQLException soEx)
      {
        String [] soArgs = new String[2];
        soArgs[0] = editionName;
        soArgs[1] = defaultEdition;
        super.warnings.addWarning(7057, soArgs, "01S02" );
      }
    }
    
    }
  
  private final void setModuleAndAction(String module, String action) throws SQLException
  {
    // Cut again because setAction passes moduleName through unchecked.
    if (module.length() > 48) {
      module = module.substring(0, 48);
    }
    
    // Both values have their quotes doubled before going into the PL/SQL literal.
    String sqlString = "BEGIN DBMS_APPLICATION_INFO.SET_MODULE ('" + module.replace("'", "''") + "', '" + action.replace("'", "''") + "'); END;";
    

    OracleImplStatement cursor = (OracleImplStatement)newCursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    SqlStatement statement = new SqlStatement(sqlString, 0, super.functionSyntax, null, super.exceptions);
    

    cursor.init(this, super.warnings);
     
    cursor.setStatement(statement);
    
    cursor.execute();
    cursor.close(); 
    


    // The fields change only after the call succeeded.
    actionName = action;
    moduleName = module;
  }
  
  final String getDefaultEdition()
  {
    String edition = null;
    // Editions exist from 1101000000 on; older servers give null.
    if (  serverVersion >= 1101000000L )
            {
                edition = queryString( defaultEditionQuery );
            }
        
        return( edition );
  }
  
 private final void enableResultCache() throws SQLException
    {
        String sqlString = "ALTER SESSION SET RESULT_CACHE_MODE = FORCE";


        OracleImplStatement cursor = (OracleImplStatement) newCursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        SqlStatement statement = new SqlStatement(sqlString, 0, super.functionSyntax, null, super.exceptions);

        cursor.init(this, super.warnings);
     
        cursor.setStatement(statement);
    
    
        cursor.execute();
        cursor.close(); 
    
        
    
    }

    private final void setEdition( String newEdition ) throws SQLException
    {
        // No name means the default edition.
        if ( (null == newEdition) || (0 == newEdition.length()) )
        {
            
            newEdition = defaultEdition;
        }

        if ( serverVersion >= 1101000000L )
        {
            // No statement is sent when the session already uses that edition.
            if ( 0 == newEdition.compareTo(currentEdition) )
            {
                
                
                return;
            }

            
            
            
            

            String sqlString = "ALTER SESSION SET EDITION=" + toIdentifier(newEdition);

            OracleImplStatement cursor = (OracleImplStatement) newCursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            SqlStatement statement = new SqlStatement( sqlString, 0, super.functionSyntax, null, super.exceptions);

            cursor.init(this, super.warnings);
     
            cursor.setStatement(statement);
    
    
            // The cursor is closed even when the switch fails, and currentEdition then keeps its
            // old value.
            try {
                cursor.execute();
            } finally {
                cursor.close();
            }
        
        currentEdition = newEdition;
        ++editionChangeCount;
        }
        else
        {
            // Below 1101000000 only warning 7058 is added.
            super.warnings.addWarning(7058, "HY092");
        }
    }

    private static String toIdentifier(String name)
    {
        // Plain identifiers and names already in double quotes pass unchanged; anything else is
        // quoted with inner quotes doubled, so my point becomes "my point" and a"b becomes "a""b".
        if (name == null
            || name.matches("[A-Za-z][A-Za-z0-9_$#]*")
            || name.matches("\"[^\"]+\""))
        {
            return name;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

  /********************* Connection Management *******************/

  /**
   * Validates the combination of connection properties and, when a TNS
   * server name is given, resolves it into the list of addresses of the
   * connection, together with its failover settings.
   * @param info the connection properties object.
   * @param jdbcConnection the JDBC connection object.
   * @param conversionContext object that provides error message conversion service
   * @exception SQLException if the properties conflict or a required one is missing
   */
  @Override
  public void prepareConnection(ConnectionProperties info,
    BaseConnection jdbcConnection, ConversionContext conversionContext)
    throws SQLException
  {
    String serverName = info.getProperty("serverName");
    String portNumber = info.getProperty("portNumber");
    String sid = info.getProperty("SID");
    String serviceName = info.getProperty("serviceName");
    String databaseName = info.getProperty("databaseName");
    String serverType = info.getProperty("serverType");
    String tnsNamesFile = info.getProperty("TNSNamesFile");
    String tnsServerName = info.getProperty("TNSServerName");
    String alternateServers = info.getProperty("alternateServers");
    String sduSize = info.getProperty("SDUSize");
    String ur = info.getProperty("UR");

    // Empty values count as unset for every property read here.
    if ((serverName != null) && (serverName.length() == 0))
    {
      serverName = null;
    }

    if ((portNumber != null) && (portNumber.length() == 0))
    {
      portNumber = null;
    }

    if ((sid != null) && (sid.length() == 0))
    {
      sid = null;
    }

    if ((serviceName != null) && (serviceName.length() == 0))
    {
      serviceName = null;
    }

    if ((databaseName != null) && (databaseName.length() == 0))
    {
      databaseName = null;
    }

    if ((serverType != null) && (serverType.length() == 0))
    {
      serverType = null;
    }

    if ((tnsNamesFile != null) && (tnsNamesFile.length() == 0))
    {
      tnsNamesFile = null;
    }

    if ((tnsServerName != null) && (tnsServerName.length() == 0))
    {
      tnsServerName = null;
    }

    if ((alternateServers != null) && (alternateServers.length() == 0))
    {
      alternateServers = null;
    }

    if ((sduSize != null) && (sduSize.length() == 0))
    {
      sduSize = null;
    }

    if ((ur != null) && (ur.length() == 0))
    {
      ur = null;
    }

    // SID excludes the other ways of naming the database and needs a server name.
    if (sid != null)
    {
      // These rules are stricter than validateConnectionProperties: databaseName also conflicts
      // with SID and serviceName, and the TNS properties also exclude SDUSize and UR.
      if (serviceName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "serviceName"}, "08001");
      }
      else if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "databaseName"}, "08001");
      }
      else if (tnsServerName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "TNSServerName"}, "08001");
      }
      else if (tnsNamesFile != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "TNSNamesFile"}, "08001");
      }
      else if (serverName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"SID", "serverName"}, "08001");
      }
    }

    if (serviceName != null)
    {
      if (tnsServerName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "TNSServerName"}, "08001");
      }
      else if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "databaseName"}, "08001");
      }
      else if (tnsNamesFile != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "TNSNamesFile"}, "08001");
      }
      else if (serverName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"serviceName", "serverName"}, "08001");
      }
    }

    if (tnsServerName != null)
    {
      if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "databaseName"}, "08001");
      }
      else if (serverName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "serverName"}, "08001");
      }
      else if (serverType != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "serverType"}, "08001");
      }
      else if (sduSize != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "SDUSize"}, "08001");
      }
      else if (ur != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "UR"}, "08001");
      }
      else if (tnsNamesFile == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"TNSServerName",
            "TNSNamesFile"}, "08001");
      }
    }

    if (tnsNamesFile != null)
    {
      if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "databaseName"}, "08001");
      }
      else if (serverName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "serverName"}, "08001");
      }
      else if (serverType != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "serverType"}, "08001");
      }
      else if (sduSize != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "SDUSize"}, "08001");
      }
      else if (alternateServers != null)
      {
        // alternateServers conflicts only with TNSNamesFile.
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "alternateServers"}, "08001");
      }
      else if (ur != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "UR"}, "08001");
      }
      else if (tnsServerName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"TNSNamesFile",
            "TNSServerName"}, "08001");
      }
    }

    if (tnsServerName != null)
    {
      // resolve the TNS name into its addresses
      com.obvivio.jdbc.oracle.tns.TnsEntry tnsd = com.obvivio.jdbc.oracle.tns.TnsNamesResolver.resolve(
        tnsServerName, tnsNamesFile, conversionContext);

      ArrayList daList = new ArrayList();

      // collectAddresses receives a random number from 0 to 99; the first address it returns is
      // the primary one whose failover settings are read.
      tnsd.collectAddresses((int)(Math.random() * 100.0), daList, tnsServerName, conversionContext);

      jdbcConnection.setAddresses(daList);

      com.obvivio.jdbc.oracle.tns.TnsAddress primaryDa =
        (com.obvivio.jdbc.oracle.tns.TnsAddress)daList.get(0);

      com.obvivio.jdbc.oracle.tns.FailoverSettings failover =
        primaryDa.getConnectData().getFailover();

      if (failover != null)
      {
        // Load FailoverMode from TNSAddress
        int mode = failover.getFailoverType();
        String failoverModeValue = "connect";

        // The TNS failover type becomes connect, extended or select.
        if (mode == com.obvivio.jdbc.oracle.tns.FailoverSettings.EXTENDED)
        {
          failoverModeValue = "extended";
        }
        else if (mode == com.obvivio.jdbc.oracle.tns.FailoverSettings.SELECT)
        {
          failoverModeValue = "select";
        }

        String failoverMode = info.getProperty("failoverMode");

        // cannot be overridden by client-side value
        if ((failoverMode != null) &&
            !failoverMode.equalsIgnoreCase("connect") &&
            !failoverMode.equalsIgnoreCase(failoverModeValue))
        {
          // A client failoverMode may only be connect or the TNS value; the TNS value then
          // replaces it.
          throw conversionContext.createException(7026,
            new String[] {"FailoverMode", "FAILOVER_MODE"},
            "08001");
        }

        info.setProperty("failoverMode",
          failoverModeValue);

        // Load FailoverPreconnect from TNSAddress
        int preconnectFlag = failover.getPreconnect();
        String preconnect = "false";

        // Preconnect is true only when the flag is 1.
        if (preconnectFlag == 1)
        {
          preconnect = "true";
        }

        info.setProperty("failoverPreconnect",
          preconnect);

        // Load the addresses of the backup entry from TNSAddress
        String alternateName = failover.getBackup();
        // Addresses of the backup entry are appended to the list already handed to setAddresses;
        // any failure resolving them is ignored.
        if ((alternateName != null) && (alternateName.length() > 0))
        {
          try
          {
            com.obvivio.jdbc.oracle.tns.TnsEntry altTNSD = com.obvivio.jdbc.oracle.tns.TnsNamesResolver.
              resolve(alternateName, tnsNamesFile, conversionContext);

            ArrayList altDaList = new ArrayList();

            altTNSD.collectAddresses((int)(Math.random() * 100.0), altDaList, alternateName, conversionContext);

            for (int i = 0; i < altDaList.size(); i++)
            {
              daList.add(altDaList.get(i));
            }
          }
          catch (Exception e)
          {

          }
        }
      }
    }
  }

  /********************* Character Set, Database Name and Timeout **************/

  /**
   * Returns the database name or SID related to this connection.
   * @return the database name or SID related to this connection.
   */
  @Override
  public String getDatabaseName()
  {
    // Empty strings are not skipped; only null moves on to the next property.
    String name = super.connectionProperties.getProperty("SID");
    if (name == null)
    {
      name = super.connectionProperties.getProperty("serviceName");
    }
    if (name == null)
    {
      name = super.connectionProperties.getProperty("databaseName");
    }

    return name;
  }

  /**
   * Converts the Oracle charset id of this connection to a Java encoding.
   * @return the charset name, UTF-8 for unknown ids.
   */
  @Override
  public String getJavaEncoding()
  {
    String encoding = null;

    // Ids not listed, including the UTF-8 ids 870 to 873, give UTF-8.
    switch (charsetId)
    {
      case 1:
        encoding = "us-ascii";
        break;
      case 2:
      case 31:
        encoding = "iso-8859-1";
        break;
      case 4:
        encoding = "IBM437";
        break;
      case 5:
        encoding = "IBM037";
        break;
      case 6:
        encoding = "IBM500";
        break;
      case 7:
        encoding = "IBM01140";
        break;
      case 8:
        encoding = "IBM285";
        break;
      case 9:
        encoding = "IBM01146";
        break;
      case 10:
        encoding = "IBM850";
        break;
      case 27:
        encoding = "IBM01148";
        break;
      case 32:
        encoding = "iso-8859-2";
        break;
      case 33:
        encoding = "iso-8859-3";
        break;
      case 34:
        encoding = "iso-8859-4";
        break;
      case 35:
        encoding = "iso-8859-5";
        break;
      case 37:
        encoding = "iso-8859-7";
        break;
      case 38:
        encoding = "iso-8859-8";
        break;
      case 39:
        encoding = "iso-8859-9";
        break;
      case 45:
        encoding = "windows-1258";
        break;
      case 46:
        encoding = "iso-8859-15";
        break;
      case 47:
        encoding = "iso-8859-13";
        break;
      case 70:
        encoding = "IBM420";
        break;
      case 90:
        encoding = "IBM037";
        break;
      case 91:
        encoding = "IBM500";
        break;
      case 92:
        encoding = "IBM424";
        break;
      case 93:
        encoding = "IBM1026";
        break;
      case 94:
        encoding = "IBM871";
        break;
      case 95:
        encoding = "IBM284";
        break;
      case 97:
        encoding = "IBM01140";
        break;
      case 98:
        encoding = "IBM01145";
        break;
      case 99:
        encoding = "IBM01148";
        break;
      case 150:
        encoding = "IBM852";
        break;
      case 152:
        encoding = "IBM866";
        break;
      case 154:
        encoding = "IBM862";
        break;
      case 155:
        encoding = "IBM855";
        break;
      case 156:
        encoding = "IBM857";
        break;
      case 160:
        encoding = "IBM860";
        break;
      case 161:
        encoding = "IBM861";
        break;
      case 170:
        encoding = "windows-1250";
        break;
      case 171:
        encoding = "windows-1251";
        break;
      case 174:
        encoding = "windows-1253";
        break;
      case 175:
        encoding = "windows-1255";
        break;
      case 177:
        encoding = "windows-1254";
        break;
      case 178:
        encoding = "windows-1252";
        break;
      case 179:
        encoding = "windows-1257";
        break;
      case 180:
        encoding = "IBM273";
        break;
      case 181:
        encoding = "IBM280";
        break;
      case 182:
        encoding = "IBM277";
        break;
      case 183:
        encoding = "IBM278";
        break;
      case 184:
        encoding = "IBM870";
        break;
      case 186:
        encoding = "IBM297";
        break;
      case 189:
        encoding = "IBM01141";
        break;
      case 190:
        encoding = "IBM865";
        break;
      case 197:
        encoding = "IBM775";
        break;
      case 198:
        encoding = "IBM01142";
        break;
      case 199:
        encoding = "IBM01143";
        break;
      case 200:
        encoding = "IBM01144";
        break;
      case 208:
        encoding = "IBM01147";
        break;
      case 301:
        encoding = "IBM870";
        break;
      case 312:
        encoding = "IBM1026";
        break;
      case 315:
        encoding = "IBM424";
        break;
      case 316:
        encoding = "IBM870";
        break;
      case 320:
        encoding = "IBM420";
        break;
      case 351:
      case 352:
        encoding = "MACINTOSH";
        break;
      case 385:
        encoding = "IBM869";
        break;
      case 390:
        encoding = "IBM863";
        break;
      case 560:
        encoding = "windows-1256";
        break;
      case 829:
      case 830:
      case 831:
      case 837:
        encoding = "euc-jp";
        break;
      case 832:
      case 834:
      case 838:
        encoding = "ibm-943_P14A-2000";
        break;
      case 840:
        encoding = "euc-kr";
        break;
      case 850:
      case 852:
        encoding = "GBK";
        break;
      case 865:
        encoding = "Big5";
        break;
      case 9996:
        encoding = "hz-gb-2312";
        break;
      case 9997:
        encoding = "iso-2022-kr";
        break;
      case 9999:
        encoding = "iso-2022-jp";
        break;
    }

    if (encoding == null)
    {
      encoding = "UTF-8";
    }
    return encoding;
  }

  /********************* Type Descriptors **************/

  /**
   * Creates a type descriptor object based on base type information and
   * character set form.
   */
  public ColumnSpec createTypeDescriptor(String baseName,
    short length, short precision, short scale, String formString)
    throws SQLException
  {
    // Maps a server type name to its Oracle type code, JDBC type and Java class; unknown names
    // fail with 7062. For character types maxByteLength is length times the set's maximum bytes
    // per character, so 10 characters at 3 bytes give 30.
    ColumnSpec td = new ColumnSpec();

    int oracleType = 0;
    int type = 0;
    String className = null;

    if (baseName.equals("NUMBER"))
    {
      // NUMBER type
      td.precision = precision;
      td.scale = scale;
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = Types.DECIMAL;
    }
    else if (baseName.equals("CHAR"))
    {
      // CHAR type
      td.isNational = formString.equals("NCHAR_CS");
      oracleType = 96;
      className = "java.lang.String";
      // A CHAR in the national set (form NCHAR_CS) reports NCHAR unless useJdbc3Types is on, and
      // uses the national converter.
      type = td.isNational ? (super.connection.useJdbc3Types() ? Types.CHAR : Types.NCHAR) : Types.CHAR;
      td.characterSet = td.isNational ? charset : charSet;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
    }
    else if (baseName.equals("NCHAR"))
    {
      // NCHAR type
      td.isNational = true;
      td.characterSet = charset;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
      oracleType = 96;
      className = "java.lang.String";
      type = super.connection.useJdbc3Types() ? Types.CHAR : Types.NCHAR;
    }
    else if (baseName.equals("DATE"))
    {
      // DATE type
      if (fetchDateAsTimestamp)
      {
        // Using Timestamp to represent DATE
        className = "java.sql.Timestamp";
        // With fetchDateAsTimestamp, true by default, DATE maps to Timestamp with precision 19. Otherwise it
        // maps to java.sql.Date with precision 10 for "yyyy-mm-dd".
        oracleType = 180;
        type = Types.TIMESTAMP;
        td.precision = 19;
      }
      else
      {
        // Using java.sql.Date to represent DATE
        className = "java.sql.Date";
        oracleType = 12;
        type = Types.DATE;
        td.precision = 10;
      }
    }
    else if (baseName.equals("VARCHAR2"))
    {
      // VARCHAR2 type
      td.isNational = formString.equals("NCHAR_CS");
      oracleType = 1;
      className = "java.lang.String";
      type = td.isNational ? (super.connection.useJdbc3Types() ? Types.VARCHAR : Types.NVARCHAR) : Types.VARCHAR;
      td.characterSet = td.isNational ? charset : charSet;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
    }
    else if (baseName.equals("NVARCHAR2"))
    {
      // NVARCHAR2 type
      td.isNational = true;
      td.characterSet = charset;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
      oracleType = 1;
      className = "java.lang.String";
      type = super.connection.useJdbc3Types() ? Types.VARCHAR : Types.NVARCHAR;
    }
    else if (baseName.equals("TIMESTAMP"))
    {
      // TIMESTAMP type
      td.scale = scale;
      className = "java.sql.Timestamp";
      oracleType = 180;
      type = Types.TIMESTAMP;
      // Precision counts yyyy-mm-dd hh:mm:ss (19) plus a dot and the fraction digits: scale 6
      // gives 26 and scale 0 gives 19.
      td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
    }
    else if (baseName.equals("TIMESTAMP WITH TZ"))
    {
      // TIMESTAMP WITH TZ type
      td.scale  = scale;

      // fetchTswtzAsTimestamp alone picks the mapping. When set, the value becomes a Timestamp, with no
      // offset counted in precision. When unset, it becomes a String that keeps the offset.
      boolean usingTimestamp = fetchTswtzAsTimestamp? true : false;

      if (usingTimestamp)
      {
        className = "java.sql.Timestamp";
        type = Types.TIMESTAMP;
        td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
      }
      else
      {
        // for those with zone offset, using string.
        className = "java.lang.String";
        type = Types.VARCHAR;
        // As a String with its offset, scale 6 gives 19 + 1 + 6 + 7 = 33.
        td.precision = (short)(19 + (scale > 0? 1 : 0) + scale + 7);
        // 19 + decimal scale + " -00:00"
      }
      oracleType = 181;
    }
    else if (baseName.equals("CLOB"))
    {
      // CLOB type
      td.length = -1;
      td.isNational = formString.equals("NCHAR_CS");
      td.characterSet = td.isNational ? charset : charSet;
      className = "java.sql.Clob";
      oracleType = 112;
      type = Types.CLOB;
    }
    else if (baseName.equals("NCLOB"))
    {
      // NCLOB type
      td.length = -1;
      // NCLOB leaves characterSet unset, unlike CLOB.
      className = "java.sql.Clob";
      oracleType = 112;
      type = super.connection.useJdbc3Types() ? Types.CLOB : Types.NCLOB;
    }
    else if (baseName.equals("BLOB"))
    {
      // BLOB type
      td.length = -1;
      className = "java.sql.Blob";
      oracleType = 113;
      type = Types.BLOB;
    }
    else if (baseName.equals("TIMESTAMP WITH LOCAL TZ"))
    {
      // TIMESTAMP WITH LOCAL TZ type
      td.scale = scale;
      className = "java.sql.Timestamp";
      type = Types.TIMESTAMP;
      oracleType = 231;
      td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
    }
    else if (baseName.equals("BINARY_FLOAT"))
    {
      // BINARY FLOAT type
      className = "java.math.BigDecimal";
      oracleType = 100;
      type = Types.REAL;
    }
    else if (baseName.equals("BINARY_DOUBLE"))
    {
      // BINARY DOUBLE type
      className = "java.math.BigDecimal";
      oracleType = 101;
      type = Types.DOUBLE;
    }
    else if (baseName.equals("INTEGER"))
    {
      // INTEGER type
      td.precision = precision;
      td.scale = scale;
      className = "java.lang.Integer";
      oracleType = 6;
      type = Types.DECIMAL;
    }
    else if (baseName.equals("FLOAT"))
    {
      // FLOAT type
      if (allowMaxFloat)
      {
        // With allowMaxFloat, FLOAT maps to DECIMAL with scale; otherwise to Double with precision
        // only.
        td.precision = precision;
        td.scale = scale;
        oracleType = 6;
        className = "java.math.BigDecimal";
        type = Types.DECIMAL;
      }
      else
      {
        td.precision = precision;
        oracleType = 6;
        className = "java.lang.Double";
        type = Types.DOUBLE;
      }
    }
    else if (baseName.equals("REAL"))
    {
      // REAL type
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = Types.REAL;
    }
    else if (baseName.equals("DOUBLE PRECISION"))
    {
      // DOUBLE PRECISION type
        oracleType = 6;
        className = "java.lang.Double";
        type = Types.DOUBLE;
    }
    else if (baseName.equals("DECIMAL"))
    {
      // DECIMAL type
      td.precision = precision;
      td.scale = scale;
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = Types.DECIMAL;
    }
    else if (baseName.equals("SMALLINT"))
    {
      // SMALLINT type
      td.precision = precision;
      td.scale = scale;
      className = "java.lang.Short";
      oracleType = 6;
      type = Types.SMALLINT;
    }
    else if (baseName.equals("RAW"))
    {
      // RAW type
      td.length = length;
      td.maxByteLength = length;
      td.precision = precision;
      td.scale = scale;
      className = "byte[]";
      oracleType = 23;
      type = Types.VARBINARY;
    }
    else
    {
      String[] args = new String[] {baseName};
      throw super.exceptions.createException(7062, args);
    }

    td.className = className;
    td.oracleTypeCode = oracleType;
    td.sqlType = type;
    td.baseTypeName = baseName;

    return td;
  }

  /**
   * Looks up an object or collection type by its schema and type name.
   */
  public TypeDescriptor lookupType(String schemaName, String typeName) throws SQLException
  {
    Statement stmt = null;
    ResultSet rset = null;

    try
    {
      stmt = (BaseStatement)super.connection.createStatement();

      // XMLTYPE is looked up under the SYS schema
      if (typeName.equals("XMLTYPE"))
      {
        schemaName = "SYS";
      }

      // Owner and type name have quotes doubled; TYPECODE COLLECTION gives an ArrayType and any
      // other value a StructType, and a missing row or any failure ends in 7063.
      rset = stmt.executeQuery("SELECT TYPECODE, " +
        "TYPE_OID FROM SYS.ALL_TYPES" +
        " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") +
        "' AND TYPE_NAME = '" +
        String.valueOf(typeName).replace("'", "''") + "'");
      if (rset.next())
      {
        TypeDescriptor td;
        if (rset.getString(1).equals("COLLECTION"))
        {
          td = new ArrayType();
        }
        else
        {
          td = new StructType();
        }
        td.schemaName = schemaName;
        td.typeName = typeName;
        td.typeOid = rset.getBytes(2);
        return td;
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (rset != null)
        {
          rset.close();
        }
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException sqle)
      { }
    }

    String[] args = new String[] {schemaName + "." + typeName};
    throw super.exceptions.createException(7063, args);
  }

  /**
   * Loads the attributes of an object type, or the element type of a
   * collection type, into the given descriptor. Attributes that are
   * user-defined types themselves are then resolved by a further lookup.
   * An error met while loading (7064-7067, a failed query) is thrown.
   * @param schemaName the schema name on the server.
   * @param typeName the type name on server.
   * @param td the descriptor to fill.
   */
  public void loadTypeAttributes(String schemaName,
    String typeName, TypeDescriptor td) throws SQLException
  {
    Statement stmt = null;
    ResultSet rset = null;

    try
    {
      String sql = null;
      boolean foundRef = false;

      if (td.isCollection)
      {
        // For a collection the first column is NULL, so elements have no attribute name, and only
        // one row may come back.
        sql = "SELECT NULL, ELEM_TYPE_OWNER, " +
          "ELEM_TYPE_NAME, LENGTH, PRECISION, SCALE, " +
          "CHARACTER_SET_NAME FROM SYS.ALL_COLL_TYPES" +
          " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") + "' " +
          "AND TYPE_NAME = '" + String.valueOf(typeName).replace("'", "''") + "'";
      }
      else
      {
        sql = "SELECT ATTR_NAME, ATTR_TYPE_OWNER, ATTR_TYPE_NAME, " +
          "LENGTH, PRECISION, SCALE, " +
          "CHARACTER_SET_NAME " +
          "FROM SYS.ALL_TYPE_ATTRS" +
          " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") + "' " +
          "AND TYPE_NAME = '" + String.valueOf(typeName).replace("'", "''") + "'" +
          " ORDER BY ATTR_NO ASC";
      }

      stmt = (BaseStatement)super.connection.createStatement();
      rset = stmt.executeQuery(sql);

      while (rset.next())
      {
        String attrName = td.isCollection ? null : rset.getString(1);
        String attrSchemaName = rset.getString(2);
        String attrTypeName = rset.getString(3);
        short attrLength = rset.getShort(4);
        short attrPrecision = rset.getShort(5);
        short attrScale = rset.getShort(6);
        String attrForm = rset.getString(7);

        // check whether it is a collection type
        if (td.isCollection)
        {
          // A second element row fails with 7064.
          if (((ArrayType)td).elementType != null)
          {
            String[] args = new String[] {schemaName + "." + typeName};
            throw super.exceptions.createException(7064, args);
          }

          TypeDescriptor attrTD = null;
          // An element or attribute with an owner is a user-defined type: a partial descriptor
          // holding only schema and name is stored now and replaced through findType after the
          // loop.
          if (attrSchemaName != null)
          {
            // we create partial type here.
            attrTD = new ArrayType();
            attrTD.schemaName = attrSchemaName;
            attrTD.typeName = attrTypeName;
            foundRef = true;
          }
          else
          {
            attrTD = createTypeDescriptor(attrTypeName,
              attrLength, attrPrecision, attrScale, attrForm);
          }
          ((ArrayType)td).elementType = attrTD;
        }
        else
        {
          TypeDescriptor attrTD = null;
          if (attrSchemaName != null)
          {
            attrTD = new StructType();
            attrTD.schemaName =
              attrSchemaName;
            attrTD.typeName = attrTypeName;
            foundRef = true;
          }
          else
          {
            attrTD = createTypeDescriptor(attrTypeName,
              attrLength, attrPrecision, attrScale, attrForm);
          }
          attrTD.attributeName = attrName;
          ((StructType)td).attributes.
            add(attrTD);
        }
      } // while rset.next

      // check whether it is a collection type
      if (td.isCollection)
      {
        if (((ArrayType)td).elementType == null)
        {
          String[] args = new String[] {schemaName + "." + typeName};
          throw super.exceptions.createException(7065,
            args);
        }
      }
      else
      {
        // XMLTYPE must have no attributes (7066), any other object type needs at least one (7067),
        // and a collection needs its element (7065).
        if (typeName.equals("XMLTYPE"))
        {
          if (((StructType)td).attributes.size() > 0)
          {
            String[] args = new String[] {schemaName + "." +
              typeName};
            throw super.exceptions.createException(7066, args);
          }
        }
        else
        {
          if (((StructType)td).attributes.size() <= 0)
          {
            String[] args = new String[] {schemaName + "." +
              typeName};
            throw super.exceptions.createException(7067,
              args);
          }
        }
      }

      // if a partial type exists, we need to do another round of lookup.
      if (foundRef)
      {
        if (td.isCollection)
        {
          ArrayType tds = (ArrayType)td;
          tds.elementType = findType(tds.elementType.schemaName, tds.elementType.typeName);
        }
        else
        {
          StructType tds = (StructType)td;
          for (int i = 0; i < tds.attributes.size(); i++)
          {
            TypeDescriptor subTD = ((TypeDescriptor)tds.attributes.get(i));
            if (subTD.schemaName != null)
            {
              tds.attributes.set(i, findType(subTD.schemaName,
                subTD.typeName));
            }
          }
        }
      }
    }
    finally
    {
      try
      {
        if (rset != null)
        {
          rset.close();
        }

        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException sqle)
      { }
    }
  } // loadTypeAttributes

    public TypeDescriptor findType(String owner, String name) throws SQLException {
        TypeDescriptor typeInfo = null;
        // The cache key is owner.name; a type is cached only after lookupType and
        // loadTypeAttributes both succeed, so a failure is looked up again on the next call.
        String key = owner + "." + name;
        if (typeCache == null) {
            typeCache = new HashMap();
        } else {
            typeInfo = (TypeDescriptor) typeCache.get(key);
        }
        if (typeInfo != null) {
            return typeInfo;
        }
        typeInfo = lookupType(owner, name);
        loadTypeAttributes(owner, name, typeInfo);
        typeCache.put(key, typeInfo);

        return typeInfo;
    }

    // Splits "schema.name" (optionally quoted) into schema and name; unquoted parts are upper-cased.
    public String[] parseName(String objectName) throws SQLException {
        String[] parts = new String[2];
        // Names shorter than three characters are taken verbatim, without upper-casing or quote
        // handling, under the schema held in currentUser.
        if (objectName.length() < 3) {
            parts[0] = new String(currentUser);
            parts[1] = objectName;
            return parts;
        }

        // A leading quoted part keeps its case: "Mixed".t gives Mixed and T, and a name that is
        // only quoted, like "Name", gives a null schema and Name.
        if (objectName.charAt(0) == '"') {
            int pos = objectName.indexOf('"', 1);
            if (pos < 0) {
                String[] args = {objectName};
                throw super.exceptions.createException(7068, args);
            }

            if (pos + 1 >= objectName.length()) {
                parts[1] = objectName.substring(1, pos);
                return parts;
            }

            parts[0] = objectName.substring(1, pos);
            objectName = objectName.substring(pos);
        }

        // No dot: a quoted part becomes the name, otherwise the uppercased text, so emp_t gives
        // EMP_T with a null schema.
        int index = objectName.indexOf('.');
        if (index < 0) {
            if (parts[0] != null) {
                parts[1] = parts[0];
                parts[0] = null;
            } else {
                parts[1] = objectName.toUpperCase();
            }
            return parts;
        }

        // A dot at the end fails with 7068.
        if (index + 1 >= objectName.length()) {
            String[] args = {objectName};
            throw super.exceptions.createException(7068, args);
        }

        if (parts[0] == null) {
            parts[0] = objectName.substring(0, index).toUpperCase();
        }

        if (objectName.charAt(index + 1) == '"') {
            int endIndex = objectName.indexOf('"', index + 2);
            if (endIndex < 0) {
                String[] args = {objectName};
                throw super.exceptions.createException(7068, args);
            }

            parts[1] = objectName.substring(index + 2, endIndex);
        } else {
            parts[1] = objectName.substring(index + 1).toUpperCase();
        }

        return parts;
    }

    public RecordValue createBinding(ArrayType arrayType, Object[] objectArr)
      throws SQLException {
        // A null array gives a binding created with length -1 and returned without values being
        // set.
        RecordValue newBinding = new RecordValue(arrayType,
                            objectArr == null ? -1 : objectArr.length, super.connection);
        if (objectArr == null) {
            return newBinding;
        }

        for (int i = 0; i < (objectArr).length; i++) {
            com.obvivio.jdbc.oraclebase.DataValue value = null;
            // Object and collection elements are converted through their own toValue, and a null
            // element stays null. Scalars go through bindValue with the type code getTypeCode
            // picks for the value and the element's SQL type.
            if (arrayType.elementType.isObject) {
                if (objectArr[i] != null)
                    value = ((StructImpl) objectArr[i]).toValue();
            } else if (arrayType.elementType.isCollection) {
                if (objectArr[i] != null)
                    value = ((com.obvivio.jdbc.oraclebase.ArrayImpl) objectArr[i]).toValue();
            } else {
                Object obj = objectArr[i];
                int typeCode = com.obvivio.jdbc.oraclebase.DataValue
                                    .getTypeCode(obj, arrayType.elementType.sqlType);
                // Values of kind TYPE_TIMESTAMP are cast to Timestamp and wrapped in DateTimeValue
                // before binding.
                if (obj != null && typeCode == com.obvivio.jdbc.oraclebase.DataValue.TYPE_TIMESTAMP) {
                    obj = new DateTimeValue((Timestamp) obj, null);
                }
                value = bindValue(typeCode, ColumnDescriptors.DEFAULT, obj);
            }

            newBinding.values[i] = value;
        }

        return newBinding;
    }

    public ResultSetColumns createStructBinding(StructType structType, Object[] objectArr)
                                                        throws SQLException {
        ResultSetColumns newBinding = new ResultSetColumns(structType,
                          (objectArr == null), super.connection);
        if (objectArr == null)
            return newBinding;
        // The number of values must equal the number of attributes, or 7060 reports both counts
        // and the type name.
        if (objectArr.length != (structType.attributes).size()) {
            String[] args = {String.valueOf(objectArr.length), structType.typeName,
                                          String.valueOf((structType.attributes).size())};
            throw super.exceptions.createException(7060, args, "08001");
        }
        for (int i = 0; i < objectArr.length; i++) {
            com.obvivio.jdbc.oraclebase.DataValue value = null;
            TypeDescriptor attributeType = (TypeDescriptor) structType.attributes.get(i);
            if (attributeType.isObject) {
                if (objectArr[i] != null)
                    value = ((StructImpl) objectArr[i]).toValue();
            } else if (attributeType.isCollection) {
                if (objectArr[i] != null) {
                    com.obvivio.jdbc.oraclebase.ArrayImpl array = (com.obvivio.jdbc.oraclebase.ArrayImpl) objectArr[i];
                    if (array != null)
                        value = array.toValue();
                }
            } else {
                Object obj = objectArr[i];
                int typeCode = com.obvivio.jdbc.oraclebase.DataValue.getTypeCode(obj, attributeType.sqlType);
                if (obj != null && typeCode == com.obvivio.jdbc.oraclebase.DataValue.TYPE_TIMESTAMP)
                    obj = new DateTimeValue((Timestamp) obj, null);
                value = bindValue(typeCode, ColumnDescriptors.DEFAULT, obj);
            }
            newBinding.values[i] = value;
        }

        return newBinding;
    }

    @Override
    public Array createArray(String typeName, Object[] elements)
      throws SQLException {
        String[] parts = parseName(typeName);
        // When the name has no schema, the schema held in currentUser is used.
        String schema = parts[0] != null ? parts[0] : new String(currentUser);

        TypeDescriptor type;
        try {
            type = findType(schema, parts[1]);
        } catch (SQLException e) {
            throw e;
        }
        // A type that is not a collection fails with 7069.
        if (!type.isCollection) {
            String[] args = {typeName};
            throw super.exceptions.createException(7069, args);
        }

        RecordValue recordValue = createBinding((ArrayType) type, elements);
        return new com.obvivio.jdbc.oraclebase.ArrayImpl(super.connection, recordValue);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
      throws SQLException {
        String[] parts = parseName(typeName);
        String schema = (parts[0] != null) ? parts[0] : new String(
          this.currentUser);

        TypeDescriptor type;
        try {
            type = findType(schema, parts[1]);
        } catch (SQLException e) {
            throw e;
        }
        if (!type.isObject) {
            String[] args = {typeName};
            throw super.exceptions.createException(7070, args);
        }

        ResultSetColumns structValue = createStructBinding((StructType) type,
          attributes);
        return new StructImpl(super.connection, structValue);
    }

    public DateTimeValue convertToServerTime(DateTimeValue dateTime) {
        int nanos = dateTime.getNanos();
        int era = dateTime.getEra();
        // The era is set after the fields, so a value before year 1 keeps its era.
        this.calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(),
          dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        this.calendar.set(Calendar.ERA, era);
        // add carries into the day, month
        // and year, so a difference of 5 hours 30 minutes turns 02:10 into 20:40 of the previous
        // day.
        this.calendar.add(Calendar.HOUR, -getTimezoneHourDiff());
        this.calendar.add(Calendar.MINUTE, -getTimezoneMinuteDiff());

        return new DateTimeValue(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE), this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), this.calendar.get(Calendar.SECOND), nanos,
                this.calendar.get(Calendar.ERA), null);
    }

    public DateTimeValue convertFromServerTime(DateTimeValue dateTime) {
        int nanos = dateTime.getNanos();
        int era = dateTime.getEra();
        this.calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(),
          dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        this.calendar.set(Calendar.ERA, era);
        // The session offset carries its sign, so a session at -3:30 adds -3 hours and -30
        // minutes.
        int tzHour = getSessionTzHour();
        int tzMinute = getSessionTzMinute();
        this.calendar.add(Calendar.HOUR, tzHour);
        this.calendar.add(Calendar.MINUTE, tzMinute);

        return new DateTimeValue(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE), this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), this.calendar.get(Calendar.SECOND), nanos,
                this.calendar.get(Calendar.ERA), null);
    }

    // Parses "YYYY-MM-DD HH:MI:SS[.fraction][ [+|-]HH:MI]"; the zone offset is stored in tzOffset.
    public DateTimeValue parseTimestamp(String text, int[] tzOffset) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int pos = 0;

        // Each digit is its character masked with 0xF, so '7' (0x37) gives 7; separators are
        // skipped by position, not checked.
        int year = (chars[(pos++)] & 0xF) * 1000 + (chars[(pos++)] & 0xF)
                * 100 + (chars[(pos++)] & 0xF) * 10
                + (chars[(pos++)] & 0xF);
        pos++;
        int month = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int day = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int hour = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int minute = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int second = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);

        int digits = 0;
        int nanos = 0;
        if (pos < length) {
            if (chars[pos] == '.') {
                pos++;

                // The d-th fraction digit is worth 10^(9 - d): .125 gives 100000000 + 20000000 +
                // 5000000 = 125000000 ns.
                for (; (pos < length) && (Character.isDigit(chars[pos])); pos++) {
                    nanos += (chars[pos] & 0xF) * powersOfTen[(++digits)];
                }
            }
        }

        boolean isAd = true;
        int absYear = year;
        if (absYear < 0) {
            absYear = -absYear;
            isAd = false;
        }
        this.calendar.set(absYear, month - 1, day, hour, minute, second);
        // The era is set after the date because set(y, m, d, ...) leaves the
        // era as the last use of this shared calendar left it.
        this.calendar.set(Calendar.ERA, isAd ? 1 : 0);

        // ++pos skips the space after the seconds or fraction. With +05:30, tzOffset becomes 5 and
        // 30 and the calendar moves back 5 h 30 min, so 10:20:30 becomes 04:50:30; without an
        // offset the session offset is reported and the time is not moved.
        if (++pos < length) {
            int negative = 0;
            if (chars[pos] == '-') {
                negative = 1;
                pos++;
            } else if (chars[pos] == '+') {
                pos++;
            }
            tzOffset[0] = ((chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF));
            pos++;
            tzOffset[1] = ((chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF));
            if (negative != 0) {
                tzOffset[0] = (-tzOffset[0]);
                tzOffset[1] = (-tzOffset[1]);
            }
            this.calendar.add(Calendar.HOUR, -tzOffset[0]);
            this.calendar.add(Calendar.MINUTE, -tzOffset[1]);
        } else {
            tzOffset[0] = getSessionTzHour();
            tzOffset[1] = getSessionTzMinute();
        }
        return new DateTimeValue(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DATE), this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), this.calendar.get(Calendar.SECOND), nanos,
                this.calendar.get(Calendar.ERA), null);
    }

    @Override
    public String getServerVersion() throws SQLException {
        return String.valueOf(charsetId);
    }

    @Override
    public String getCompatibilityFlagsString() throws SQLException {
        return String.valueOf(charsetId2);
    }

    @Override
    public boolean supportsBulkLoad() {
        return true;
    }

    @Override
    public com.obvivio.jdbc.oraclebase.DataValue createValue(int typeCode, ColumnDescriptor descriptor) {
        com.obvivio.jdbc.oraclebase.DataValue value = null;
        // Accessor codes 151 to 172 get this class's accessors and any other code is left to the
        // base class; 169 and 170 share BlobColumnValue, which gets the code to tell them apart.
        switch (typeCode) {
        case 154:
            value = new NumberStringAccessor(this, descriptor);
            break;
        case 151:
            value = new NullAccessor(this);
            break;
        case 162:
            value = new RawAccessor(this, descriptor);
            break;
        case 159:
            value = new TimestampAccessor(this, descriptor);
            break;
        case 158:
            value = new TimestampBaseAccessor(this, descriptor);
            break;
        case 163:
            value = new LongCharValue(this, descriptor);
            break;
        case 157:
            value = new OracleTimestamp(this, descriptor);
            break;
        case 156:
            value = new DateValue(this, descriptor);
            break;
        case 155:
            value = new RawColumnValue(this, descriptor);
            break;
        case 164:
            value = new LongRawValue(this, descriptor);
            break;
        case 165:
            value = new IntervalYearToMonthValue(this, descriptor);
            break;
        case 166:
            value = new IntervalDayToSecondValue(this, descriptor);
            break;
        case 167:
            value = new RowIdValue(this, descriptor);
            break;
        case 168:
            value = new RowIdAccessor(this, descriptor);
            break;
        case 161:
            value = new DoubleAccessor(this, descriptor);
            break;
        case 160:
            value = new FloatAccessor(this, descriptor);
            break;
        case 169:
            value = new BlobColumnValue(typeCode, this, descriptor);
            break;
        case 170:
            value = new BlobColumnValue(typeCode, this, descriptor);
            break;
        case 171:
            value = new ClobColumnValue(this, descriptor);
            break;
        case 172:
            value = new XmlClobAccessor(this, descriptor);
            break;
        case 153:
            value = new BytesStringAccessor(this, descriptor);
            break;
        case 152:
            value = new CharStringAccessor(this, descriptor);
            break;
        default:
            value = super.createValue(typeCode, descriptor);
        }

        return value;
    }

    public com.obvivio.jdbc.oraclebase.DataValue createValueWithLength(int typeCode,
                                    ColumnDescriptor descriptor,
                                    int length) {
        com.obvivio.jdbc.oraclebase.DataValue value = null;
        // Oracle type codes, as createTypeDescriptor sets them, map to accessors here; a code not
        // listed returns null.
        switch (typeCode) {
        case 1:
        case 96:
            value = new RawColumnValue(this, descriptor, length);
            break;
        case 23:
            value = new RawAccessor(this, descriptor, length);
            break;
        case 11:
        case 104:
            value = new RowIdValue(this, descriptor);
            break;
        case 24:
            value = new LongRawValue(this, descriptor);
            break;
        case 8:
            value = new LongCharValue(this, descriptor);
            break;
        case 109:
            value = new XmlClobAccessor(this, descriptor);
            break;
        case 112:
            value = new ClobColumnValue(this, descriptor);
            break;
        case 180:
            value = new OracleTimestamp(this, descriptor);
            break;
        case 231:
            value = new TimestampAccessor(this, descriptor);
            break;
        case 181:
            value = new TimestampBaseAccessor(this, descriptor);
            break;
        case 12:
            value = new DateValue(this, descriptor);
            break;
        case 182:
            value = new IntervalYearToMonthValue(this, descriptor);
            break;
        case 183:
            value = new IntervalDayToSecondValue(this, descriptor);
            break;
        case 208:
            value = new RowIdAccessor(this, descriptor, length);
            break;
        case 101:
            value = new DoubleAccessor(this, descriptor);
            break;
        case 100:
            value = new FloatAccessor(this, descriptor);
            break;
        case 113:
            // Codes 113 and 114 map to the BlobColumnValue codes 169 and 170 that createValue also
            // uses.
            value = new BlobColumnValue(169, this, descriptor);
            break;
        case 114:
            value = new BlobColumnValue(170, this, descriptor);
            break;
        case 102:
            value = new ShortAccessor(this, descriptor);
            break;
        case 2:
        case 6:
            // Numeric columns: the accessor depends on the column's SQL type
            switch (descriptor.getSqlType()) {
            // These are java.sql.Types codes. 2 (NUMERIC) and 3 (DECIMAL) get CharStringAccessor, and
            // 8 (DOUBLE) gets NumberStringAccessor only when double mapping is enabled.
            case Types.NUMERIC:
            case Types.DECIMAL:
                value = new CharStringAccessor(this, descriptor);
                break;
            case Types.DOUBLE:
                if (super.connection.isDoubleMappingEnabled())
                    value = new NumberStringAccessor(this, descriptor);
                else
                    value = new BytesStringAccessor(this, descriptor);
                break;
            default:
                value = new BytesStringAccessor(this, descriptor);
            }

        }

        return value;
    }

    @Override
    public DDBulkLoad createBulkLoad() throws SQLException {
        // Each call returns a new CursorFetcher for this connection.
        return new CursorFetcher(this);
    }

    /** Handles of the temporary LOBs handed out on this connection and not freed yet. */
    private final ArrayList<com.obvivio.oracleutil.TemporaryLobHandle> temporaryLobs =
        new ArrayList<com.obvivio.oracleutil.TemporaryLobHandle>();

    /** Registers the handle of a temporary LOB handed out on this connection. */
    public synchronized void attach(com.obvivio.oracleutil.TemporaryLobHandle handle) {
        if (!temporaryLobs.contains(handle))
            temporaryLobs.add(handle);
    }

    /** Frees a temporary LOB on the server (request 273) and forgets its handle. */
    public void releaseTemporary(com.obvivio.oracleutil.TemporaryLobHandle handle) {
        synchronized (this) {
            // The handle is forgotten under the lock, and the free request is sent after the lock
            // is released.
            temporaryLobs.remove(handle);
        }
        LobLocator.sendPacket(handle.getBytes(), this);
    }

    // Reads the encryption and data integrity settings and builds the algorithm lists offered to the server.
    // Levels: 0 = REJECTED, 1 = ACCEPTED, 2 = REQUESTED, 3 = REQUIRED.
    final void negotiateEncryption() {
        String level = null;
        String types = null;
        try {
            level = super.connectionProperties.getProperty("encryptionLevel");
        } catch (Exception e) {
        }
        // An unknown level name leaves encryptionLevel unchanged.
        if (level != null) {
            level = level.toUpperCase();
            if (level.equals("REJECTED"))
                encryptionLevel = 0;
            else if (level.equals("ACCEPTED"))
                this.encryptionLevel = 1;
            else if (level.equals("REQUESTED"))
                this.encryptionLevel = 2;
            else if (level.equals("REQUIRED"))
                this.encryptionLevel = 3;
        }
        try {
            types = super.connectionProperties.getProperty("encryptionTypes");
        } catch (Exception e) {
        }
        this.encryptionOfferLength = 0;
        int start = 0;
        int end = 0;
        // Rejected, or no types, offers a single 0 byte and forces the level to 0.
        if ((this.encryptionLevel == 0) || (types == null)) {
            this.encryptionOffer[0] = 0;
            this.encryptionOfferLength = 1;
            this.encryptionLevel = 0;
        } else {
            if (this.encryptionLevel == 1) {
                this.encryptionOffer[0] = 0;
                this.encryptionOfferLength = 1;
            }
            // Names are uppercased and an enclosing pair of parentheses is removed. For REQUESTED
            // with AES256,AES192 the offer is FEATURE_BYTES[0], FEATURE_BYTES[2] and a trailing 0,
            // length 3; ACCEPTED would put the 0 first.
            types = types.toUpperCase().trim();
            start = 0;
            end = types.length();
            if (types.charAt(end - 1) == ')') {
                end--;
            }
            if (types.charAt(start) == '(') {
                start++;
                end--;
            }
            int comma;
            int cipherCount = encryptionAlgorithms.length;
            int done = 0;
            do {
                comma = types.indexOf(',', start);
                if (comma == -1) {
                    done = 1;
                    comma = end;
                }
                // A name matching no entry is skipped without an error.
                for (int n = 0; n < cipherCount; n++) {
                    if (types.regionMatches(start, encryptionAlgorithms[n], 0,
                                          comma - start)) {
                        this.encryptionOffer[this.encryptionOfferLength] =
                          com.obvivio.jdbc.oracle.net8.ProtocolConstants.FEATURE_BYTES[n];
                        this.encryptionOfferLength += 1;
                        break;
                    }
                }

                start = comma + 1;
            } while (done == 0);

            if (this.encryptionLevel == 2) {
                this.encryptionOffer[this.encryptionOfferLength] = 0;
                this.encryptionOfferLength += 1;
            }
        }

        String integrityLevel = null;
        String integrityTypes = null;
        try {
            integrityLevel =
          super.connectionProperties.getProperty("dataIntegrityLevel");
        } catch (Exception e) {
        }
        if (integrityLevel != null) {
            integrityLevel = integrityLevel.toUpperCase();
            if (integrityLevel.equals("REJECTED"))
                this.dataIntegrityLevel = 0;
            else if (integrityLevel.equals("ACCEPTED"))
                this.dataIntegrityLevel = 1;
            else if (integrityLevel.equals("REQUESTED"))
                this.dataIntegrityLevel = 2;
            else if (integrityLevel.equals("REQUIRED"))
                this.dataIntegrityLevel = 3;
        }
        try {
            integrityTypes =
          super.connectionProperties.getProperty("dataIntegrityTypes");
        } catch (Exception e) {
        }
        this.checksumOfferLength = 0;
        int integrityStart = 0;
        int integrityEnd = 0;
        // Without integrity, a single 0 is offered if encryption is on, or for NTLM, Kerberos or
        // SSL without port redirection. Otherwise both lengths become 0, and initSession then
        // skips the option exchange for the password and client modes.
        if ((this.dataIntegrityLevel == 0) || (integrityTypes == null)) {
            if (this.encryptionLevel > 0) {
                this.checksumOffer[0] = 0;
                this.checksumOfferLength = 1;
            } else {
                if ((this.authMode == 0) || (this.authMode == 3) ||
                    (this.authMode == 4) || ((this.sslEnabled) && (!this.forcePortRedirection))) {
                    this.checksumOffer[0] = 0;
                    this.checksumOfferLength = 1;
                } else {
                    this.checksumOfferLength = 0;
                    this.encryptionOfferLength = 0;
                }
            }
        } else {
            if (this.dataIntegrityLevel == 1) {
                this.checksumOffer[0] = 0;
                this.checksumOfferLength = 1;
            }
            // Parsed like the encryption types, with the same leading or trailing 0 for ACCEPTED
            // or REQUESTED.
            integrityTypes = integrityTypes.toUpperCase().trim();
            integrityStart = 0;
            integrityEnd = integrityTypes.length();

            if (integrityTypes.charAt(integrityEnd - 1) == ')') {
                integrityEnd--;
            }
            if (integrityTypes.charAt(integrityStart) == '(') {
                integrityStart++;
                integrityEnd--;
            }
            int done;
            int digestCount = checksumAlgorithms.length;
            done = 0;
            do {
                int comma = integrityTypes.indexOf(',', integrityStart);
                if (comma == -1) {
                    done = 1;
                    comma = integrityEnd;
                }
                for (int n = 0; n < digestCount; n++) {
                    if (integrityTypes.regionMatches(integrityStart, checksumAlgorithms[n], 0,
                                          comma - integrityStart)) {
                        this.checksumOffer[this.checksumOfferLength] =
                          com.obvivio.jdbc.oracle.net8.ProtocolConstants.VERSION_BYTES[n];
                        this.checksumOfferLength += 1;
                        break;
                    }
                }
                integrityStart = comma + 1;
            } while (done == 0);

            if (this.dataIntegrityLevel == 2) {
                this.checksumOffer[this.checksumOfferLength] = 0;
                this.checksumOfferLength += 1;
            }
        }
    }


    public Random getRandom() {
        // Created on first use; if SHA1PRNG cannot be made, a message is printed and null is
        // returned.
        if (random == null) {
            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (Exception e) {
                System.out.println("Cannot create SecureRandom instance");
            }
        }
        return random;
    }

    final void performAuthentication(final com.obvivio.jdbc.oracle.net8.RequestHandler handler) throws NetException, SQLException {
        boolean kerberos = false;
        if (this.authMode == 3 || this.authMode == 4) {
            kerberos = true;
        }
        final com.obvivio.jdbc.oracle.net8.NetDataWriter writer = handler.writer;
        final com.obvivio.jdbc.oracle.net8.PacketReader reader = handler.reader;
        // Packet type 6 starts with a zero short and the magic, then the total length, version,
        // service count, a zero byte, the supervisor service with a fresh 6-byte nonce, one
        // authentication service and the optional encryption and integrity services.
        writer.setPacketType(6);
        writer.writeBigEndianShort(0);
        writer.writeRaw(anoMagic, 0, anoMagic.length);
        // Counts every fixed field after the leading zero short: magic, this length short, header,
        // the service-count short plus one zero byte, header A, the 6-byte nonce and header B;
        // with the tables below that is 63 bytes, giving 91 with authServiceHeader or 103 with
        // ntsAuthService.
        final int baseLength = anoMagic.length + 2 + anoVersion.length + 3 + supervisorServiceHeader.length + 6 + supervisorServiceData.length;
        int packetLength;
        if (kerberos) {
            packetLength = baseLength + kerberosAuthService.length;
        }
        else if (this.authMode == 0) {
            packetLength = baseLength + ntsAuthService.length;
        }
        else {
            packetLength = baseLength + authServiceHeader.length;
        }
        // Supervisor and authentication are always sent; each nonempty offer adds a service. User
        // id and password with a 3-byte encryption offer and a 2-byte integrity offer give 91 +
        // (16 + 4 + 3) + (16 + 4 + 2) = 136 bytes and 4 services.
        int serviceCount = 2;
        // encryptionOfferLength bytes of encryptionOffer are sent, so it must not exceed encryptionOffer.length.
        if (this.encryptionOfferLength > 0) {
            packetLength += encryptionServiceHeader.length + 4 + this.encryptionOfferLength;
            ++serviceCount;
        }
        if (this.checksumOfferLength > 0) {
            packetLength += integrityServiceHeader.length + 4 + this.checksumOfferLength;
            ++serviceCount;
        }
        writer.writeBigEndianShort(packetLength);
        writer.writeRaw(anoVersion, 0, anoVersion.length);
        writer.writeBigEndianShort(serviceCount);
        writer.writeByte((byte)0);
        writer.writeRaw(supervisorServiceHeader, 0, supervisorServiceHeader.length);
        final byte[] nonce = new byte[6];
        this.getRandom().nextBytes(nonce);
        writer.writeRaw(nonce, 0, nonce.length);
        writer.writeRaw(supervisorServiceData, 0, supervisorServiceData.length);
        if (kerberos) {
            writer.writeRaw(kerberosAuthService, 0, kerberosAuthService.length);
        }
        else if (this.authMode == 0) {
            writer.writeRaw(ntsAuthService, 0, ntsAuthService.length);
        }
        else {
            writer.writeRaw(authServiceHeader, 0, authServiceHeader.length);
        }
        // Each offer is its service header, the offer length, a 1 and the offer bytes.
        if (this.encryptionOfferLength > 0) {
            writer.writeRaw(encryptionServiceHeader, 0, encryptionServiceHeader.length);
            writer.writeBigEndianShort(this.encryptionOfferLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(this.encryptionOffer, 0, this.encryptionOfferLength);
        }
        if (this.checksumOfferLength > 0) {
            writer.writeRaw(integrityServiceHeader, 0, integrityServiceHeader.length);
            writer.writeBigEndianShort(this.checksumOfferLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(this.checksumOffer, 0, this.checksumOfferLength);
        }
        handler.flushIfPending();
        handler.readResponseHeader();
        boolean ntsFound = false;
        this.encryptionAlgorithm = 0;
        this.checksumAlgorithm = 0;
        boolean encryptionRequired;
        // An offer is required when its first and last bytes are both nonzero, that is, when no 0
        // was added for ACCEPTED or REQUESTED.
        if (this.encryptionOfferLength > 0) {
            encryptionRequired = this.encryptionOffer[0] != 0 && this.encryptionOffer[this.encryptionOfferLength - 1] != 0;
        }
        else {
            encryptionRequired = false;
        }
        boolean checksumRequired;
        if (this.checksumOfferLength > 0) {
            checksumRequired = this.checksumOffer[0] != 0 && this.checksumOffer[this.checksumOfferLength - 1] != 0;
        }
        else {
            checksumRequired = false;
        }
        boolean kerberosFound = false;
        this.encryptionAlgorithm = 0;
        this.checksumAlgorithm = 0;
        // Reply header: 4 magic bytes, its length, the version, the service count and one skipped
        // byte.
        reader.skipBytes(4);
        reader.readBigEndianShort();
        reader.readBigEndianInt();
        final short serviceTotal = reader.readBigEndianShort();
        reader.skipByte();
        for (int service = 0; service < serviceTotal; ++service) {
            final short serviceType = reader.readBigEndianShort();
            final short subPacketCount = reader.readBigEndianShort();
            final int errorCode = reader.readBigEndianInt();
            // A nonzero service error ends the exchange; four codes have their own messages and
            // the rest are reported as ORA-code.
            if (errorCode > 0) {
                switch (errorCode) {
                    case 12645: {
                        throw super.exceptions.createException(7084);
                    }
                    case 12650: {
                        throw super.exceptions.createException(7081);
                    }
                    case 12656: {
                        throw super.exceptions.createException(7082);
                    }
                    case 12660: {
                        throw super.exceptions.createException(7083);
                    }
                    default: {
                        throw super.exceptions.createException(6001, new String[] { "ORA-" + errorCode });
                    }
                }
            }
            switch (serviceType) {
                case 1: {
                    // Authentication reply: 2 sub-packets are only valid without Kerberos; 7
                    // sub-packets carry an adapter name and are valid only for Kerberos or NTLM,
                    // and the name must then be KERBEROS5 or NTS.
                    if (subPacketCount == 2) {
                        if (kerberos) {
                            throw super.exceptions.createException(7050);
                        }
                    }
                    else {
                        if (subPacketCount != 7) {
                            throw super.exceptions.createException(7002);
                        }
                        if (!kerberos && this.authMode != 0) {
                            throw super.exceptions.createException(7002);
                        }
                    }
                    if (subPacketCount == 7) {
                        reader.skipBytes(20);
                        final byte nameLength = reader.readByte();
                        reader.skipBytes(2);
                        final String adapterName = reader.readString(nameLength);
                        if (kerberos) {
                            if (!adapterName.equalsIgnoreCase("KERBEROS5")) {
                                throw super.exceptions.createException(7050);
                            }
                            kerberosFound = true;
                        }
                        else {
                            if (!adapterName.equalsIgnoreCase("NTS")) {
                                throw super.exceptions.createException(7050);
                            }
                            ntsFound = true;
                        }
                        reader.skipBytes(24);
                        break;
                    }
                    reader.skipBytes(14);
                    break;
                }
                case 2:
                case 3: {
                    // Encryption (2) and integrity (3) replies: one sub-packet means no algorithm;
                    // otherwise a short of 1, another short and the chosen id follow.
                    reader.readBigEndianInt();
                    reader.readBigEndianInt();
                    if (subPacketCount == 1) {
                        break;
                    }
                    if (reader.readBigEndianShort() != 1) {
                        throw super.exceptions.createException(7072);
                    }
                    reader.readBigEndianShort();
                    if (serviceType == 2) {
                        this.encryptionAlgorithm = reader.readByte();
                        break;
                    }
                    this.checksumAlgorithm = reader.readByte();
                    break;
                }
                // Supervisor reply: its 32 bytes are skipped.
                case 4: {
                    reader.skipBytes(32);
                    break;
                }
                default: {
                    throw super.exceptions.createException(7073);
                }
            }
        }
        // The chosen adapter must have been seen, and a required offer must have been met with an
        // algorithm.
        if (kerberos && !kerberosFound) {
            throw super.exceptions.createException(7050);
        }
        if (this.authMode == 0 && !ntsFound) {
            throw super.exceptions.createException(7038);
        }
        if (encryptionRequired && this.encryptionAlgorithm == 0) {
            throw super.exceptions.createException(7074);
        }
        if (checksumRequired && this.checksumAlgorithm == 0) {
            throw super.exceptions.createException(7075);
        }
        if (this.encryptionAlgorithm == 0 && this.checksumAlgorithm == 0) {
            // With no algorithm chosen, Kerberos still sends one fixed packet, and no key exchange
            // follows.
            if (kerberos) {
                writer.setPacketType(6);
                writer.writeBigEndianShort(0);
                writer.writeRaw(anoFullRequest, 0, anoFullRequest.length);
                handler.flushIfPending();
            }
        }
        else {
            // Diffie-Hellman parameters sent by the server
            reader.readBigEndianInt();
            reader.readBigEndianInt();
            reader.readBigEndianInt();
            // Generator, prime and server public key are each length-prefixed and at most 64
            // bytes; the session key must fit netSession.keyBuffer.
            final short generatorLength = reader.readBigEndianShort();
            if (generatorLength <= 0 || generatorLength > 64) {
                throw super.exceptions.createException(7076, new String[] { String.valueOf(generatorLength) });
            }
            reader.readBigEndianShort();
            final byte[] generator = new byte[generatorLength];
            reader.readBytesAcrossPackets(generator, 0, generatorLength);
            final short primeLength = reader.readBigEndianShort();
            if (primeLength <= 0 || primeLength > 64) {
                throw super.exceptions.createException(7076, new String[] { String.valueOf(primeLength) });
            }
            reader.readBigEndianShort();
            final byte[] prime = new byte[primeLength];
            reader.readBytesAcrossPackets(prime, 0, primeLength);
            final short serverKeyLength = reader.readBigEndianShort();
            if (serverKeyLength <= 0 || serverKeyLength > 64) {
                throw super.exceptions.createException(7076, new String[] { String.valueOf(serverKeyLength) });
            }
            reader.readBigEndianShort();
            final byte[] serverPublicKey = new byte[serverKeyLength];
            reader.readBytesAcrossPackets(serverPublicKey, 0, serverKeyLength);
            final short sessionKeyLength = reader.readBigEndianShort();
            // The session key is read straight into netSession.keyBuffer, so its length is checked
            // against that buffer; netSession.sessionKeyLength keeps the byte count for the key
            // derivations below.
            if (sessionKeyLength <= 0 || sessionKeyLength > this.netSession.keyBuffer.length) {
                throw super.exceptions.createException(7077, new String[] { String.valueOf(sessionKeyLength) });
            }
            reader.readBigEndianShort();
            this.netSession.sessionKeyLength = sessionKeyLength;
            reader.readBytesAcrossPackets(this.netSession.keyBuffer, 0, this.netSession.sessionKeyLength);
            final short keyLength = serverKeyLength;
            // The private exponent is serverKeyLength random bytes; the public key is
            // generator^private mod prime and must fit in that many bytes.
            final byte[] privateBytes = new byte[keyLength];
            final BigInteger base = new BigInteger(1, generator);
            final BigInteger modulus = new BigInteger(1, prime);
            this.getRandom().nextBytes(privateBytes);
            final BigInteger privateKey = new BigInteger(1, privateBytes);
            final BigInteger publicKey = base.modPow(privateKey, modulus);
            final short publicKeyLength = keyLength;
            if (keyLength < (publicKey.bitLength() + 7) / 8) {
                throw super.exceptions.createException(7078);
            }
            final byte[] clientPublicKey = new byte[publicKeyLength];
            final byte[] publicKeyBytes = publicKey.toByteArray();
            int sourceOffset = 0;
            int copyLength = publicKeyBytes.length;
            // drop the sign byte of a full-width value
            if (copyLength == 65) {
                sourceOffset = 1;
                --copyLength;
            }
            // The value is right-aligned in the key-length buffer, so a 63-byte value is copied to
            // offset 1 of a 64-byte key.
            System.arraycopy(publicKeyBytes, sourceOffset, clientPublicKey, publicKeyLength - copyLength, copyLength);
            // The shared secret is serverKey^private mod prime, checked, trimmed and right-aligned
            // the same way.
            final BigInteger sharedSecret = new BigInteger(1, serverPublicKey).modPow(privateKey, modulus);
            if (serverKeyLength < (sharedSecret.bitLength() + 7) / 8) {
                throw super.exceptions.createException(7078);
            }
            final byte[] secretBytes = sharedSecret.toByteArray();
            int secretOffset = 0;
            int secretLength = secretBytes.length;
            if (secretLength == 65) {
                secretOffset = 1;
                --secretLength;
            }
            // sharedSecretLength records the shared secret's length; the RC4 keys below take their bytes
            // from the end of sharedSecretBytes using it.
            this.sharedSecretLength = serverKeyLength;
            this.sharedSecretBytes = new byte[serverKeyLength];
            System.arraycopy(secretBytes, secretOffset, this.sharedSecretBytes, serverKeyLength - secretLength, secretLength);
            if (!kerberos && this.encryptionAlgorithm == 0 && this.checksumAlgorithm == 0) {
                return;
            }
            writer.setPacketType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(anoMagic, 0, anoMagic.length);
            // Key packet length: magic, the length short, the 4-byte key header and the key, plus
            // the template; a 64-byte key with the plain template gives 4 + 2 + 4 + 64 + 15 = 89.
            final int keyPacketLength = anoMagic.length + 2 + 4 + publicKeyLength;
            if (kerberos) {
                // For Kerberos the supervisor response follows the key, and its 37 bytes are
                // counted here.
                writer.writeBigEndianShort(keyPacketLength + (supervisorResponse.length + encryptionVersionPacket.length));
                writer.writeRaw(integrityVersionPacket, 0, integrityVersionPacket.length);
            }
            else if (this.authMode == 0) {
                writer.writeBigEndianShort(keyPacketLength + anoRequestTemplateExtended.length);
                writer.writeRaw(anoRequestTemplateExtended, 0, anoRequestTemplateExtended.length);
            }
            else {
                writer.writeBigEndianShort(keyPacketLength + encryptionVersionPacket.length);
                writer.writeRaw(encryptionVersionPacket, 0, encryptionVersionPacket.length);
            }
            writer.writeBigEndianShort(publicKeyLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(clientPublicKey, 0, publicKeyLength);
            if (kerberos) {
                writer.writeRaw(supervisorResponse, 0, supervisorResponse.length);
            }
            // Scratch space large enough for a 32-byte key, one marker byte and the session key.
            final byte[] keyMaterial = new byte[33 + this.netSession.keyBuffer.length];
            int maxKeyLength = 0;
            encryption: {
                if (this.encryptionAlgorithm != 0) {
                    switch (this.encryptionAlgorithm) {
                        case 1:
                        case 6:
                        case 8:
                        case 10:
                            try {
                                // RC4 ids 1, 8, 10 and 6 use 5, 7, 16 and 32 bytes from the end of
                                // the shared secret, then byte 123 and the session key; with id 10
                                // and an 8-byte session key the first key is 16 + 1 + 8 = 25
                                // bytes.
                                final int keySize = this.encryptionAlgorithm == 1 ? 5 : this.encryptionAlgorithm == 8 ? 7 : this.encryptionAlgorithm == 10 ? 16 : 32;
                                final Cipher cipher = Cipher.getInstance("RC4");
                                for (int index = 0; index < keyMaterial.length; ++index) {
                                    keyMaterial[index] = -52;
                                }
                                System.arraycopy(this.sharedSecretBytes, this.sharedSecretLength - keySize, keyMaterial, 0, keySize);
                                keyMaterial[keySize] = 123;
                                System.arraycopy(this.netSession.keyBuffer, 0, keyMaterial, keySize + 1, this.netSession.sessionKeyLength);
                                final SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, 0, keySize + this.netSession.sessionKeyLength + 1, "RC4");
                                try {
                                    maxKeyLength = Cipher.getMaxAllowedKeyLength("RC4");
                                }
                                catch (Exception ignored) {}
                                // The JCE policy must allow more than the key size in bits, or
                                // 7085 is thrown.
                                if (maxKeyLength <= keySize << 3) {
                                    throw super.exceptions.createException(7085);
                                }
                                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                                // The first cipher encrypts keySize padding bytes over the start
                                // of keyMaterial; those bytes key the send cipher, and the same
                                // bytes with the last one XORed with 0xaa key the receive cipher.
                                // RC4 is symmetric, so both are initialised for encryption.
                                cipher.update(com.obvivio.jdbc.oracle.net8.NetSession.PADDING, 0, keySize, keyMaterial, 0);
                                this.netSession.encryptionKeyCipher = cipher;
                                final Cipher encryptCipher = Cipher.getInstance("RC4");
                                encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMaterial, 0, keySize, "RC4"));
                                this.netSession.encryptCipher = encryptCipher;
                                final Cipher decryptCipher = Cipher.getInstance("RC4");
                                keyMaterial[keySize - 1] ^= 0xaa;
                                decryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMaterial, 0, keySize, "RC4"));
                                this.netSession.decryptCipher = decryptCipher;
                                break encryption;
                            }
                            catch (Exception e) {
                                throw super.exceptions.createException(7086, new String[] { e.getMessage() });
                            }
                        // DES uses the first 8 bytes of sharedSecretBytes; the triple variants use the
                        // first 24 and need a policy above 192 bits.
                        case 2:
                        case 11:
                        case 12: {
                            String transformation;
                            String algorithm;
                            int keySize;
                            if (this.encryptionAlgorithm == 2) {
                                transformation = "DES/CBC/NoPadding";
                                algorithm = "DES";
                                keySize = 8;
                            }
                            else {
                                transformation = "TripleDES/CBC/NoPadding";
                                algorithm = "TripleDES";
                                keySize = 24;
                                try {
                                    maxKeyLength = Cipher.getMaxAllowedKeyLength("TripleDES/CBC/NoPadding");
                                }
                                catch (Exception ignored) {}
                                if (maxKeyLength <= 192) {
                                    throw super.exceptions.createException(7085);
                                }
                                // two-key variant reuses the first key as the third
                                if (this.encryptionAlgorithm == 11) {
                                    // Copies bytes 0 to 7 over bytes 16 to 23, so sharedSecretBytes
                                    // must hold at least 24 bytes; this also changes sharedSecretBytes
                                    // for the checksum keys derived later.
                                    System.arraycopy(this.sharedSecretBytes, 0, this.sharedSecretBytes, 16, 8);
                                }
                            }
                            try {
                                final Cipher cipher = Cipher.getInstance(transformation);
                                // The DES key and both ciphers are kept in netSession, and the
                                // chaining vector is reset to DEFAULT_IV.
                                this.netSession.desKey = new SecretKeySpec(this.sharedSecretBytes, 0, keySize, algorithm);
                                // Both DES ciphers use a zero IV; the second decrypts.
                                final byte[] iv = new byte[8];
                                final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                                cipher.init(Cipher.ENCRYPT_MODE, this.netSession.desKey, ivSpec);
                                this.netSession.encryptCipher = cipher;
                                final Cipher secondCipher = Cipher.getInstance(transformation);
                                secondCipher.init(Cipher.DECRYPT_MODE, this.netSession.desKey, ivSpec);
                                this.netSession.decryptCipher = secondCipher;
                                for (int index = 0; index < com.obvivio.jdbc.oracle.net8.NetSession.DEFAULT_IV.length; ++index) {
                                    this.netSession.chainingVector[index] = com.obvivio.jdbc.oracle.net8.NetSession.DEFAULT_IV[index];
                                }
                                break encryption;
                            }
                            catch (Exception e) {
                                throw super.exceptions.createException(7086, new String[] { e.getMessage() });
                            }
                        }
                        // Id 15 needs no policy check, while 16 and 17 need a limit above 128
                        // bits. All three then fall through to the AES setup below, which RC4 and
                        // DES skip by breaking out of the labelled block.
                        case 15:
                            break;
                        case 16:
                        case 17:
                            try {
                                maxKeyLength = Cipher.getMaxAllowedKeyLength("AES/CBC/NoPadding");
                            }
                            catch (Exception ignored) {}
                            if (maxKeyLength <= 128) {
                                throw super.exceptions.createException(7085);
                            }
                            break;
                        default: {
                            throw super.exceptions.createException(7079, new String[] { String.valueOf(this.encryptionAlgorithm) });
                        }
                    }
                    try {
                        // Id 17 gives a 32-byte key, 16 gives 24 and 15 gives 16, all taken from
                        // the start of sharedSecretBytes with a 16-byte zero IV.
                        final int keySize = this.encryptionAlgorithm == 17 ? 32 : this.encryptionAlgorithm == 16 ? 24 : 16;
                        final SecretKeySpec keySpec = new SecretKeySpec(this.sharedSecretBytes, 0, keySize, "AES");
                        final IvParameterSpec ivSpec = new IvParameterSpec(com.obvivio.jdbc.oracle.net8.NetSession.ZERO_KEY, 0, 16);
                        final Cipher encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                        this.netSession.encryptCipher = encryptCipher;
                        final Cipher decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                        this.netSession.decryptCipher = decryptCipher;
                    }
                    catch (Exception e) {
                        throw super.exceptions.createException(7086, new String[] { e.getMessage() });
                    }
                }
            }
            if (this.checksumAlgorithm != 0) {
                // Id 1 uses MD5 with checksumLength 16 and id 3 uses SHA1 with 20, matching each
                // digest's size in bytes; any other id fails.
                if (this.checksumAlgorithm == 1) {
                    try {
                        this.netSession.sendDigest = MessageDigest.getInstance("MD5");
                        this.netSession.receiveDigest = MessageDigest.getInstance("MD5");
                        this.netSession.checksumLength = 16;
                    }
                    catch (Exception e) {
                        throw super.exceptions.createException(7087, new String[] { e.getMessage() });
                    }
                }
                else {
                    if (this.checksumAlgorithm != 3) {
                        throw super.exceptions.createException(7080, new String[] { String.valueOf(this.checksumAlgorithm) });
                    }
                    try {
                        this.netSession.sendDigest = MessageDigest.getInstance("SHA1");
                        this.netSession.receiveDigest = MessageDigest.getInstance("SHA1");
                        this.netSession.checksumLength = 20;
                    }
                    catch (Exception e) {
                        throw super.exceptions.createException(7087, new String[] { e.getMessage() });
                    }
                }
                try {
                    final Cipher cipher = Cipher.getInstance("RC4");
                    // The checksum key is the last 5 bytes of the shared secret, a -1 marker and
                    // the session key; encrypting 5 padding bytes then overwrites the first 5
                    // bytes of keyMaterial with the derived base.
                    System.arraycopy(this.sharedSecretBytes, this.sharedSecretLength - 5, keyMaterial, 0, 5);
                    keyMaterial[5] = -1;
                    System.arraycopy(this.netSession.keyBuffer, 0, keyMaterial, 6, this.netSession.sessionKeyLength);
                    final SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, 0, 6 + this.netSession.sessionKeyLength, "RC4");
                    try {
                        maxKeyLength = Cipher.getMaxAllowedKeyLength("RC4");
                    }
                    catch (Exception ignored) {}
                    // Shift binds looser than addition, so this compares against (6 + sessionKeyLength) *
                    // 8 bits; an 8-byte session key gives a 14-byte key, which needs an allowed
                    // length above 112 bits.
                    if (maxKeyLength <= 6 + this.netSession.sessionKeyLength << 3) {
                        throw super.exceptions.createException(7085);
                    }
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    cipher.update(com.obvivio.jdbc.oracle.net8.NetSession.PADDING, 0, 5, keyMaterial);
                    this.netSession.checksumKeyCipher = cipher;
                    // The send and receive checksum ciphers use 6-byte keys, the derived 5 bytes
                    // plus marker 90 or -76, and are created only when netSession has none yet.
                    keyMaterial[5] = 90;
                    final SecretKeySpec inKeySpec = new SecretKeySpec(keyMaterial, 0, 6, "RC4");
                    if (this.netSession.sendChecksumCipher == null) {
                        final Cipher inCipher = Cipher.getInstance("RC4");
                        inCipher.init(Cipher.ENCRYPT_MODE, inKeySpec);
                        this.netSession.sendChecksumCipher = inCipher;
                    }
                    keyMaterial[5] = -76;
                    final SecretKeySpec outKeySpec = new SecretKeySpec(keyMaterial, 0, 6, "RC4");
                    if (this.netSession.receiveChecksumCipher == null) {
                        final Cipher outCipher = Cipher.getInstance("RC4");
                        outCipher.init(Cipher.ENCRYPT_MODE, outKeySpec);
                        this.netSession.receiveChecksumCipher = outCipher;
                    }
                }
                catch (Exception e) {
                    throw super.exceptions.createException(7086, new String[] { e.getMessage() });
                }
            }
            // Sends the key packet built above.
            handler.flushIfPending();
        }
        if (this.authMode == 0) {
            if (this.encryptionAlgorithm == 0 && this.checksumAlgorithm == 0) {
                // NTLM without encryption or integrity still sends the fixed request template
                // before reading the server's names.
                writer.setPacketType(6);
                writer.writeBigEndianShort(0);
                writer.writeRaw(anoMagic, 0, anoMagic.length);
                writer.writeBigEndianShort(anoMagic.length + anoRequestTemplate.length + 2);
                writer.writeRaw(anoRequestTemplate, 0, anoRequestTemplate.length);
                handler.flushIfPending();
            }
            handler.readResponseHeader();
            // The reply gives the domain and the user name, each as a length byte, two skipped
            // bytes and the text; the domain is at most 127 bytes and the name is checked, so both
            // with the slash fit the 256-byte buffer.
            reader.skipBytes(22);
            int domainLength = reader.readByte();
            if (domainLength < 0) {
                throw super.exceptions.createException(7076, new String[] { String.valueOf(domainLength) });
            }
            reader.skipBytes(2);
            final byte[] nameBuffer = new byte[256];
            reader.readBytesAcrossPackets(nameBuffer, 0, domainLength);
            // "domain/name"
            nameBuffer[domainLength++] = 47;
            reader.skipBytes(1);
            final byte nameLength = reader.readByte();
            if (nameLength < 0 || domainLength + nameLength > nameBuffer.length) {
                throw super.exceptions.createException(7076, new String[] { String.valueOf(nameLength) });
            }
            reader.skipBytes(2);
            final int nameOffset = domainLength;
            reader.readBytesAcrossPackets(nameBuffer, nameOffset, nameLength);
            final String principal = new String(nameBuffer, 0, nameOffset + nameLength);
            // The principal domain/name is used only when no authenticator exists yet.
            if (this.authenticationExchange == null) {
                this.authenticationExchange = NtlmAuthenticator.create(principal, super.connectionContext.getDomain());
            }
            final byte[] token = this.authenticationExchange.nextToken(null);
            final int tokenLength = token.length;
            int position = 0;
            this.length = 0;
            // walk the token's nested elements to reach its payload
            int remaining = tokenLength;
            // The token is walked element by element: a header, a whole element skipped, two
            // headers, another whole element, then two more headers; what is left must be exactly
            // the length of the last header, and that is the NTLM message sent. Each failing step
            // throws 7091 with its step number.
            final int dataOffset = this.dataOffset(token, position, remaining);
            if (dataOffset == 0) {
                throw super.exceptions.createException(7091, new String[] { "1", principal });
            }
            position += dataOffset;
            remaining -= dataOffset;
            final int totalLength = this.getTotalLength(token, position, remaining);
            if (totalLength == 0) {
                throw super.exceptions.createException(7091, new String[] { "2", principal });
            }
            position += totalLength;
            remaining -= totalLength;
            final int dataOffset2 = this.dataOffset(token, position, remaining);
            if (dataOffset2 == 0) {
                throw super.exceptions.createException(7091, new String[] { "3", principal });
            }
            position += dataOffset2;
            remaining -= dataOffset2;
            final int dataOffset3 = this.dataOffset(token, position, remaining);
            if (dataOffset3 == 0) {
                throw super.exceptions.createException(7091, new String[] { "4", principal });
            }
            position += dataOffset3;
            remaining -= dataOffset3;
            final int totalLength2 = this.getTotalLength(token, position, remaining);
            if (totalLength2 == 0) {
                throw super.exceptions.createException(7091, new String[] { "5", principal });
            }
            position += totalLength2;
            remaining -= totalLength2;
            final int dataOffset4 = this.dataOffset(token, position, remaining);
            if (dataOffset4 == 0) {
                throw super.exceptions.createException(7091, new String[] { "6", principal });
            }
            position += dataOffset4;
            remaining -= dataOffset4;
            final int dataOffset5 = this.dataOffset(token, position, remaining);
            if (dataOffset5 == 0) {
                throw super.exceptions.createException(7091, new String[] { "7", principal });
            }
            position += dataOffset5;
            remaining -= dataOffset5;
            if (this.length != remaining) {
                throw super.exceptions.createException(7091, new String[] { "8", principal });
            }
            final int payloadLength = remaining;
            // Message length is 33 plus the payload (magic 4, length 2, template 19 and eight
            // bytes of lengths and flag). The payload length goes first as two little-endian
            // bytes, so 300 is written 44, 1, then as a big-endian short after a zero short.
            final int messageLength = anoMagic.length + 2 + anoShortRequest.length + 1 + 4 + 1 + 2 + payloadLength;
            writer.setPacketType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(anoMagic, 0, anoMagic.length);
            writer.writeBigEndianShort(messageLength);
            writer.writeRaw(anoShortRequest, 0, anoShortRequest.length);
            writer.writeByte((byte)payloadLength);
            writer.writeByte((byte)(payloadLength >> 8));
            writer.writeBigEndianShort(0);
            writer.writeBigEndianShort(payloadLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(token, position, payloadLength);
            handler.flushIfPending();
            handler.readResponseHeader();
            reader.skipBytes(11);
            // A nonzero byte means a status and a challenge follow; status 0 lets the exchange go
            // on.
            if (reader.readByte() != 0) {
                reader.skipBytes(6);
                final short status = reader.readBigEndianShort();
                if (status != 0) {
                    throw super.exceptions.createException(6001, new String[] { String.valueOf(status) });
                }
                // The rest of the service is one sub-packet with the server's NTLM CHALLENGE; the
                // AUTHENTICATE answer, unwrapped from its four DER headers, goes back as the first
                // token went, and the reply is read as above.
                reader.skipByte();
                final byte[] challenge = new byte[reader.readBigEndianShort()];
                reader.skipBytes(2);
                reader.readBytesAcrossPackets(challenge, 0, challenge.length);
                final byte[] answer = this.authenticationExchange.nextToken(challenge);
                int answerOffset = 0;
                // The same four headers are skipped as in the first token; the remaining bytes
                // must equal the last header's length.
                for (int header = 0; header < 4; ++header) {
                    answerOffset += this.dataOffset(answer, answerOffset, answer.length - answerOffset);
                }
                if (this.length != answer.length - answerOffset) {
                    throw super.exceptions.createException(7091, new String[] { "9", principal });
                }
                this.writeNtsToken(writer, answer, answerOffset, this.length);
                handler.flushIfPending();
                handler.readResponseHeader();
                reader.skipBytes(11);
                if (reader.readByte() != 0) {
                    reader.skipBytes(6);
                    final short answerStatus = reader.readBigEndianShort();
                    if (answerStatus != 0) {
                        throw super.exceptions.createException(6001, new String[] { String.valueOf(answerStatus) });
                    }
                }
            }
            writer.setPacketType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(anoMagic, 0, anoMagic.length);
            // This closing packet carries no separate length short; its length is inside
            // anoResponseTemplate.
            writer.writeRaw(anoResponseTemplate, 0, anoResponseTemplate.length);
            // sendCancel follows the closing packet and ends the exchange.
            handler.sendCancel();
        }
    }

  /** An NTS token message: the layout of the first token in performAuthentication. */
  private void writeNtsToken(com.obvivio.jdbc.oracle.net8.NetDataWriter writer, byte[] token, int offset, int length)
    throws NetException
  {
    writer.setPacketType(6);
    writer.writeBigEndianShort(0);
    writer.writeRaw(anoMagic, 0, anoMagic.length);
    // Same layout as the first NTS token, so the length is 33 plus the token length.
    writer.writeBigEndianShort(anoMagic.length + 2 + anoShortRequest.length + 8 + length);
    writer.writeRaw(anoShortRequest, 0, anoShortRequest.length);
    writer.writeByte((byte)length);
    writer.writeByte((byte)(length >> 8));
    writer.writeBigEndianShort(0);
    writer.writeBigEndianShort(length);
    writer.writeBigEndianShort(1);
    writer.writeRaw(token, offset, length);
  }

  final int dataOffset(byte[] response, int offset, int bytes)
  {
    // Skips one tag byte and returns 1 plus the bytes of the length field, leaving the content
    // length in length; 0 means no bytes or an invalid length. For 0x30 0x82 0x01 0x2C it returns
    // 4 with length 300.
    if (0 == bytes) {
      return 0;
    }
    int o = parseLength(response, offset + 1, bytes - 1);
    if (o > 0) {
      ++o;
    }
    return o;
  }
  /* Reads a short, long-form (0x81/0x82) or one-byte length into length; returns the bytes it used, 0 if invalid */
  final int parseLength(byte[] response, int offset, int bytes)
  {
    if (0 == bytes) {
      return 0;
    }
    // 0x81 takes one more byte (0x81 0xC8 gives 200) and 0x82 two; other long forms and missing
    // bytes give 0.
    int len0 = response[offset] & 0xFF;
    length  = 0;
    if (len0 <= 0x7F) {
      length = len0;
      return 1;
    } else if (len0 == 0x81 && bytes >= 2) {
      length = response[offset + 1] & 0xFF;
      return 2;
    } else if (len0 == 0x82 && bytes >= 3) {
      length = ((response[offset + 1] & 0xFF) << 8) + (response[offset + 2] & 0xFF);
      return 3;
    } else {
      return 0;
    }
  }

  final int getTotalLength(byte[] response, int offset, int bytes)
  {
    // Header plus content, or 0 when the content would run past the bytes left: a 4-byte header
    // with length 300 gives 304 only if at least 304 bytes remain.
    int o = dataOffset(response, offset, bytes);
    if (o <= 0) {
      return 0;
    }
    if (bytes - o < length) {
      return 0;
    }
    return o + length;
  }

  @Override
  public void setTimeZone(String timeZone) 
            throws SQLException {
    ExecuteMessage msg = new ExecuteMessage(this);
    // Same flags as the other session commands, run under the current call code.
    msg.setCallCode(callId);
    msg.setFlags(0x8021);
    /* quotes are doubled so the value stays inside the SQL literal */
    String escaped = timeZone == null ? null : timeZone.replace("'", "''");
    msg.setText("ALTER SESSION SET TIME_ZONE = '" + escaped + "'");
    msg.setColumns(null);
    transport.sendRequest(msg);
    transport.flushIfPending();
    transport.readResponseHeader();
    processResponse(msg);
    if(errorResponse.errorCode != 0) {
      throw netSession.errors.createException(6001, new String[] {errorResponse.errorMessage}, errorResponse.getSqlState(), errorResponse.errorCode);
    } else {
      // The cached offsets are refreshed lazily by the time zone getters.
      sessionTimezoneChanged = true;
    }
  }

  public void incrementRef(CursorKey rsHandle) {
    // Only handles already registered through setRefCount are counted; others are ignored.
    if (handleCounts != null)
    {
      Integer count = handleCounts.get(rsHandle);
      if (count != null) {
        int cnt = count.intValue();
        handleCounts.put(rsHandle, Integer.valueOf(++cnt));
      }
    }
  }

  public void setRefCount(CursorKey rsHandle, int refCount) {
    if (null == handleCounts) {
      handleCounts = new ConcurrentHashMap<CursorKey, Integer>();
    }
    // Sets or replaces the count for the handle.
    handleCounts.put(rsHandle, Integer.valueOf(refCount));
  }

  public void decrementRef(CursorKey cursorId) throws SQLException {
    if (handleCounts != null)
    {
      // At zero the server cursor is closed and the key removed; unknown keys are ignored.
      Integer refCount = handleCounts.get(cursorId);
      if (refCount != null) {
        int cnt = refCount.intValue() - 1;
        if (cnt == 0) {
          CursorCloser.close(cursorId.getId(), this);
          handleCounts.remove(cursorId);
        } else {
          handleCounts.put(cursorId, Integer.valueOf(cnt));
        }
      }
    }
  }
}
