package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Base of every column, bind and element value: the internal type code, the connection, the null
 * flag and the one-slot conversion cache, plus the getters. A getter that a subclass does not
 * override returns null (0, false) for a null value and otherwise fails with message 6023
 * (conversion not supported).
 */
public abstract class DataValue implements Cloneable
{
	private static String footprint = "$Revision: #1 $";

	/** Java kinds of a value, as returned by getTypeCode and used as cache types. */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_BYTE = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_INT = 4;
	public static final int TYPE_LONG = 5;
	public static final int TYPE_FLOAT = 6;
	public static final int TYPE_DOUBLE = 7;
	public static final int TYPE_BIGDECIMAL = 8;
	public static final int TYPE_BYTES = 9;
	public static final int TYPE_STRING = 10;
	public static final int TYPE_DATE = 11;
	public static final int TYPE_TIME = 12;
	public static final int TYPE_TIMESTAMP = 13;
	public static final int TYPE_ASCII_STREAM = 14;
	public static final int TYPE_CHARACTER_STREAM = 15;
	public static final int TYPE_BINARY_STREAM = 16;
	public static final int TYPE_BLOB = 17;
	public static final int TYPE_CLOB = 18;
	public static final int TYPE_STRUCT = 19;
	public static final int TYPE_ARRAY = 20;
	public static final int TYPE_OBJECT = 21;

	/** Internal accessor code (151-172), chosen by the value's class. */
	public int typeCode;
	/** The JDBC connection the value belongs to; its implConnection is the Oracle connection. */
	public BaseConnection connection;
	public boolean isNull;
	/** Last converted result and its kind (TYPE_STRING ...); -1 or 0 means nothing cached. */
	public Object cached;
	public int cacheType;

	protected DataValue()
	{
	}

	protected DataValue(BaseConnection connection, int typeCode)
	{
		this.connection = connection;
		this.typeCode = typeCode;
		this.isNull = true;
	}

	/** The internal accessor code. */
	public int getType()
	{
		return typeCode;
	}

	public boolean isNull()
	{
		return isNull;
	}

	/** The JDBC type (java.sql.Types) the value reads as by default. */
	public int getSqlType()
	{
		switch (typeCode)
		{
		case 151:
			return Types.NULL;
		case 152:
		case 153:
			return Types.NUMERIC;
		case 154:
		case 161:
			return Types.DOUBLE;
		case 155:
		case 165:
		case 166:
		case 167:
		case 168:
			return Types.VARCHAR;
		case 156:
			return Types.DATE;
		case 157:
		case 158:
		case 159:
			return Types.TIMESTAMP;
		case 160:
			return Types.REAL;
		case 162:
			return Types.VARBINARY;
		case 163:
			return Types.LONGVARCHAR;
		case 164:
			return Types.LONGVARBINARY;
		case 169:
		case 170:
			return Types.BLOB;
		case 171:
			return Types.CLOB;
		case 172:
			return Types.SQLXML;
		default:
			return Types.OTHER;
		}
	}

	/** The connection's error factory. */
	public ConversionContext getConversionContext()
	{
		return connection.getConversionContext();
	}

	/**
	 * A copy holding the same value; later reads into this value do not change the copy. The
	 * default clones the object; subclasses with buffers copy them.
	 */
	public DataValue duplicate() throws SQLException
	{
		try
		{
			return (DataValue) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new SQLException(e.toString());
		}
	}

	/** Takes over the value of source (same class); the cache is dropped. */
	public void copyFrom(DataValue source) throws SQLException
	{
		isNull = source.isNull;
		cached = null;
		cacheType = -1;
	}

	/** Writes the value's state; readFrom reads it back in the same order. */
	public void writeTo(PacketWriter writer) throws SQLException
	{
		writer.writeBoolean(isNull);
	}

	public void readFrom(ColumnMeta reader) throws SQLException
	{
		cached = null;
		cacheType = -1;
		isNull = reader.readBoolean();
	}

	/** The value's kind name for the 6023 message. */
	String kindName()
	{
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The "conversion not supported" error (6023) for the requested target. */
	protected SQLException unsupported(String target, ConversionContext ctx)
	{
		String[] args = {kindName(), target};
		if (ctx == null && connection != null)
			ctx = connection.getConversionContext();
		if (ctx == null)
			ctx = new ConversionContext();
		return ctx.createException(6023, args);
	}

	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("String", ctx);
	}

	public BigDecimal getBigDecimal(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("BigDecimal", ctx);
	}

	/** The value as a number, for NUMBER encoding of binds. */
	public Number getNumber(ConversionContext ctx) throws SQLException
	{
		return getBigDecimal(ctx);
	}

	public boolean getBoolean(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return false;
		throw unsupported("boolean", ctx);
	}

	public byte getByte(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("byte", ctx);
	}

	public short getShort(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("short", ctx);
	}

	public int getInt(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("int", ctx);
	}

	public long getLong(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("long", ctx);
	}

	public float getFloat(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("float", ctx);
	}

	public double getDouble(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		throw unsupported("double", ctx);
	}

	/**
	 * The value's bytes, at most maxLength of them (-1 = all); text is encoded with conv, or with
	 * the connection's converter when conv is null.
	 */
	public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext ctx)
		throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("byte[]", ctx);
	}

	public byte[] getBytes(int maxLength, ConversionContext ctx) throws SQLException
	{
		return getBytes(maxLength, null, ctx);
	}

	public Date getDate(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Date", ctx);
	}

	public Date getDate(int maxLength, Calendar cal, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Date", ctx);
	}

	public Time getTime(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Time", ctx);
	}

	public Time getTime(int maxLength, Calendar cal, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Time", ctx);
	}

	public Timestamp getTimestamp(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Timestamp", ctx);
	}

	public Timestamp getTimestamp(Calendar cal, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Timestamp", ctx);
	}

	/**
	 * The value as date-time fields (for DATE/TIMESTAMP encoding); sqlType is the JDBC type asked
	 * for. The default splits getTimestamp in the default time zone.
	 */
	public DateTimeValue getDateTime(int sqlType, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		Timestamp ts = getTimestamp(ctx);
		return ts == null ? null : new DateTimeValue(ts, null);
	}

	public OracleDatum getDatum(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("OracleDatum", ctx);
	}

	public InputStream getAsciiStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean crlfConversion) throws SQLException
	{
		if (isNull)
			return null;
		String s = getString(maxLength, ctx);
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	public Reader getCharacterStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean crlfConversion) throws SQLException
	{
		if (isNull)
			return null;
		String s = getString(maxLength, ctx);
		return s == null ? null : new StringReader(s);
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		byte[] b = getBytes(maxLength, null, ctx);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Blob getBlob(BaseConnection conn, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Blob", ctx);
	}

	public Clob getClob(BaseConnection conn, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Clob", ctx);
	}

	/** The value of an object or collection as its attribute or element values. */
	public DataValue getRecord(int typeCode, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		throw unsupported("Struct", ctx);
	}

	/**
	 * The value as the Java object of its JDBC type (getSqlType). maxLength limits strings and
	 * bytes (-1 = no limit).
	 */
	public Object getObject(int maxLength, int maxCharLength, int scale, BaseConnection conn,
		ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		switch (getSqlType())
		{
		case Types.NULL:
			return null;
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(getBoolean(ctx));
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.valueOf(getInt(ctx));
		case Types.BIGINT:
			return Long.valueOf(getLong(ctx));
		case Types.REAL:
			return Float.valueOf(getFloat(ctx));
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(getDouble(ctx));
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(ctx);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(maxLength, null, ctx);
		case Types.DATE:
			return getDate(maxLength, ctx);
		case Types.TIME:
			return getTime(maxLength, ctx);
		case Types.TIMESTAMP:
			return getTimestamp(ctx);
		case Types.BLOB:
			return getBlob(conn, ctx);
		case Types.CLOB:
		case Types.NCLOB:
			return getClob(conn, ctx);
		default:
			return getString(maxCharLength, ctx);
		}
	}

	/** The value as its natural Java object, through the value's own connection. */
	public Object getObject() throws SQLException
	{
		return getObject(-1, -1, 0, connection, getConversionContext());
	}

	/** Flags of LOB-like values; plain values are none of these. */
	public boolean isTemporary()
	{
		return false;
	}

	public boolean isXml()
	{
		return false;
	}

	public boolean supportsStreaming()
	{
		return false;
	}

	public boolean isBinaryLocatorBased()
	{
		return false;
	}

	public boolean isCharLocatorBased()
	{
		return false;
	}

	/**
	 * Encodes text with conv, or with the connection's character converter when conv is null
	 * (UTF-8 when there is no connection).
	 */
	public byte[] encodeString(String s, CharacterConverter conv, ConversionContext ctx)
		throws SQLException
	{
		if (s == null)
			return null;
		if (conv == null && connection != null && connection.implConnection != null)
			conv = connection.implConnection.charSet;
		if (conv == null)
			return s.getBytes(StandardCharsets.UTF_8);
		try
		{
			return conv.encode(s);
		}
		catch (NetException e)
		{
			throw ctx.createException(e);
		}
	}

	/** Parses a whole number; text with a fraction or exponent is truncated toward zero. */
	public static long parseLong(String s)
	{
		s = s.trim();
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			BigDecimal d = new BigDecimal(s);
			BigInteger i = d.toBigInteger();
			if (i.bitLength() > 63)
				throw new NumberFormatException(s);
			return i.longValue();
		}
	}

	public static double parseDouble(String s)
	{
		return Double.parseDouble(s.trim());
	}

	/**
	 * The kind (TYPE_*) of a Java value to be bound; for null, the kind that matches the JDBC type
	 * sqlType.
	 */
	public static int getTypeCode(Object value, int sqlType)
	{
		if (value == null)
		{
			switch (sqlType)
			{
			case Types.BIT:
			case Types.BOOLEAN:
				return TYPE_BOOLEAN;
			case Types.TINYINT:
				return TYPE_BYTE;
			case Types.SMALLINT:
				return TYPE_SHORT;
			case Types.INTEGER:
				return TYPE_INT;
			case Types.BIGINT:
				return TYPE_LONG;
			case Types.REAL:
				return TYPE_FLOAT;
			case Types.FLOAT:
			case Types.DOUBLE:
				return TYPE_DOUBLE;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return TYPE_BIGDECIMAL;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return TYPE_BYTES;
			case Types.DATE:
				return TYPE_DATE;
			case Types.TIME:
				return TYPE_TIME;
			case Types.TIMESTAMP:
				return TYPE_TIMESTAMP;
			case Types.BLOB:
				return TYPE_BLOB;
			case Types.CLOB:
			case Types.NCLOB:
				return TYPE_CLOB;
			case Types.STRUCT:
				return TYPE_STRUCT;
			case Types.ARRAY:
				return TYPE_ARRAY;
			case 12345: // private codes of the LOB search (OracleClob.indexOf, OracleBinaryLob.findPattern):
			case 54321: // a CLOB or BLOB locator and a CLOB's pattern in the LOB's character set (998),
			case 998: // kept as the kind: the Oracle statement binds them as the code says
				return sqlType;
			case Types.NULL:
				return TYPE_NULL;
			default:
				return TYPE_STRING;
			}
		}
		if (value instanceof String)
			return TYPE_STRING;
		if (value instanceof BigDecimal)
			return TYPE_BIGDECIMAL;
		if (value instanceof Boolean)
			return TYPE_BOOLEAN;
		if (value instanceof Byte)
			return TYPE_BYTE;
		if (value instanceof Short)
			return TYPE_SHORT;
		if (value instanceof Integer)
			return TYPE_INT;
		if (value instanceof Long)
			return TYPE_LONG;
		if (value instanceof Float)
			return TYPE_FLOAT;
		if (value instanceof Double)
			return TYPE_DOUBLE;
		if (value instanceof BigInteger)
			return TYPE_BIGDECIMAL;
		if (value instanceof byte[])
			return TYPE_BYTES;
		if (value instanceof Timestamp)
			return TYPE_TIMESTAMP;
		if (value instanceof Date)
			return TYPE_DATE;
		if (value instanceof Time)
			return TYPE_TIME;
		if (value instanceof java.util.Date)
			return TYPE_TIMESTAMP;
		if (value instanceof Blob)
			return TYPE_BLOB;
		if (value instanceof Clob)
			return TYPE_CLOB;
		if (value instanceof InputStream)
			return TYPE_BINARY_STREAM;
		if (value instanceof Reader)
			return TYPE_CHARACTER_STREAM;
		if (value instanceof java.sql.Struct)
			return TYPE_STRUCT;
		if (value instanceof java.sql.Array)
			return TYPE_ARRAY;
		return TYPE_OBJECT;
	}
}
