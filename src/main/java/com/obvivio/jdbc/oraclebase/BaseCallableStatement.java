/*
 * BaseCallableStatement keeps the OUT results of the last execute in two pieces of shared state:
 * one row of OUT values (outValues), already positioned so that the getters can read it, and a
 * per-parameter array of REF CURSOR result sets (cursors) that fill in lazily. execute resets
 * both, runs the inherited execute, wraps the implementation statement's OUT row, and may then
 * promote a cursor to the current result. Each by-index getter goes through out(), which rejects
 * parameters that were never registered or that are read before execute, and then reads the OUT
 * row with the parameter index used as the column index. The order of calls must be
 * registerOutParameter, then execute, then the getters; a new execute closes the cursors of the
 * previous one. Every by-name getter, setter and registration throws through notSupported.
 */
package com.obvivio.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement of a BaseConnection: a prepared statement whose text is usually a
 * {call ...} or {? = call ...} escape (a PL/SQL block on the server), with OUT parameters
 * (registerOutParameter) read back after execute through the getters. A REF CURSOR OUT parameter
 * (Types.REF_CURSOR or OTHER) reads as a ResultSet through getObject; with refCursorSupport the
 * first one is also the statement's result set (getResultSet). Parameters are named by index only.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement
{
	private static String footprint = "$Revision: #1 $";

	/** The OUT values of the last execute as one row, positioned on it; null before. */
	private ResultSetImpl outValues;

	/** The result sets of the REF CURSOR OUT parameters of the last execute, by index - 1. */
	private ResultSet[] cursors;

	public BaseCallableStatement(OracleBaseConnection implConnection, String sql) throws SQLException
	{
		// outValues and cursors stay null until the first execute, so getters called before it
		// fail in out() and wasNull returns false.
		super(implConnection, sql);
	}

	private static boolean isCursor(int sqlType)
	{
		// Types.OTHER counts as a cursor too, so an OUT parameter registered as OTHER is offered
		// as a ResultSet by getObject whenever the server returns rows for it; otherwise getObject
		// falls back to the plain value.
		return sqlType == Types.REF_CURSOR || sqlType == Types.OTHER;
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		// outTypes is indexed by parameterIndex - 1, and a zero entry means "not registered" to
		// out().
		checkIndex(parameterIndex);
		// a type that reads as a null value (Types.NULL) is not an OUT type
		outTypes[parameterIndex - 1] = sqlType == Types.NULL ? Types.VARCHAR : sqlType;
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		// The scale is dropped: only the SQL type is recorded, so the OUT value reads the same way
		// as with the two-argument form.
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		// The type name is dropped as well; only the SQL type code is kept for the parameter.
		registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * Runs the call and reads its OUT values. With refCursorSupport the first REF CURSOR OUT
	 * parameter becomes the result set: then true.
	 */
	@Override
	public boolean execute() throws SQLException
	{
		// Cleared first, so if the execute below throws, the getters fail with 6052 instead of
		// returning the previous call's values.
		outValues = null;
		// Cursor result sets from the previous execute are closed before their array is replaced,
		// because the new array drops every reference to them.
		for (int i = 0; cursors != null && i < cursors.length; i++)
			if (cursors[i] != null)
				cursors[i].close();
		// One slot per parameter, so getCursor can index by parameterIndex - 1; all slots start
		// null, which means "not opened yet".
		cursors = new ResultSet[outTypes.length];
		boolean rows = super.execute();
		// This is null when the call returned no OUT row; outValues then stays null, and every
		// getter fails in out() even for registered parameters.
		RowSource values = implStatement.getOutValues();
		if (values != null)
		{
			outValues = new ResultSetImpl(getConversionContext(), values, connection, this);
			// The row is advanced once, so the getters read the single OUT row right away without
			// calling next themselves.
			outValues.next();
		}
		// A cursor is looked at only while no result exists yet; once one is found the loop stops.
		// Example: with types VARCHAR, REF_CURSOR, REF_CURSOR and a false result from
		// super.execute, index 0 is skipped, getCursor(2) opens parameter 2 and makes it current,
		// and parameter 3 is opened only when getObject(3) asks for it.
		for (int i = 0; i < outTypes.length && !rows; i++)
		{
			if (isCursor(outTypes[i]) && getCursor(i + 1) != null)
			{
				// The cursor becomes the statement's current result, so getResultSet returns the
				// same object that getObject gives for that parameter.
				currentResultSet = cursors[i];
				// Under the JDBC convention the update count is -1 when the current result is a
				// ResultSet.
				updateCount = -1;
				rows = true;
			}
		}
		return rows;
	}

	/** The result set of REF CURSOR parameter index, opened on first use; null when not returned. */
	private ResultSet getCursor(int index) throws SQLException
	{
		// A successful open is cached, so repeated getObject calls return the same result set. A
		// null from openCursor is not cached, so the open is tried again on each call.
		if (cursors[index - 1] == null)
		{
			// The cursor is asked for by its 1-based parameter index; this is not the array slot.
			RowSource rows = implStatement.openCursor(index);
			if (rows != null)
				cursors[index - 1] = new ResultSetImpl(getConversionContext(), rows, connection, this);
		}
		return cursors[index - 1];
	}

	/** The OUT values, after checking that parameter index is a registered OUT parameter (6052). */
	private ResultSetImpl out(int index) throws SQLException
	{
		checkIndex(index);
		// Both checks share error 6052 with SQLState 07009. An index that was never registered and
		// a read before any execute both land here.
		if (outTypes[index - 1] == 0 || outValues == null)
			throw getConversionContext().createException(6052, new String[] { String.valueOf(index) }, "07009");
		return outValues;
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		checkClosed();
		// This reports the null flag of the last column read from the OUT row. A cursor returned
		// by getObject is not read from that row, so it leaves the flag as the previous getter set
		// it.
		return outValues != null && outValues.wasNull();
	}

	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		// The parameter index also serves as the column index in the OUT row, so the row holds one
		// column per statement parameter, registered or not.
		return out(parameterIndex).getString(parameterIndex);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException
	{
		// National character values go through the same path as getString, with no separate
		// conversion.
		return getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getDouble(parameterIndex);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		// The scale is passed on to the row's deprecated getter, which decides the rounding.
		return out(parameterIndex).getBigDecimal(parameterIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getBigDecimal(parameterIndex);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getDate(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		return out(parameterIndex).getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getTime(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		return out(parameterIndex).getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getTimestamp(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		return out(parameterIndex).getTimestamp(parameterIndex, cal);
	}

	/** A REF CURSOR parameter gives its rows as a ResultSet (refCursorSupport), else the value's object. */
	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		// out() runs first, so an unregistered parameter throws even when the server returned a
		// cursor for it.
		ResultSetImpl values = out(parameterIndex);
		if (isCursor(outTypes[parameterIndex - 1]))
		{
			ResultSet rs = getCursor(parameterIndex);
			// When no cursor came back, for example a null REF CURSOR, the method falls through
			// and returns whatever the OUT row holds for the parameter.
			if (rs != null)
				return rs;
		}
		return values.getObject(parameterIndex);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		// Only a null or empty map is accepted; the call then behaves exactly like getObject(int).
		if (map != null && !map.isEmpty())
			throw notSupported("getObject with a type map");
		return getObject(parameterIndex);
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		// A ResultSet request is routed through the cursor path above; any other class converts
		// the row value, even for a parameter registered as a cursor.
		if (type == ResultSet.class)
			return type.cast(getObject(parameterIndex));
		return out(parameterIndex).getObject(parameterIndex, type);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		// LOB getters hand over the row's own conversion, so a Blob or Clob here follows the same
		// rules as in a query result set.
		return out(parameterIndex).getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getClob(parameterIndex);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		return out(parameterIndex).getNClob(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		// The reader is produced by the OUT row, so any length limit or line-break handling is the
		// row's.
		return out(parameterIndex).getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		// As with getNString, national streams share the plain character-stream path.
		return getCharacterStream(parameterIndex);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		// These typed getters throw before out() is called, so they fail the same way whether or
		// not the parameter was registered.
		throw notSupported("getRef");
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		throw notSupported("getArray");
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		throw notSupported("getURL");
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		throw notSupported("getRowId");
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		throw notSupported("getSQLXML");
	}

	// Parameters by name

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		// Every method below this point throws through notSupported, the setters included, so
		// named parameters cannot be bound, registered or read; callers must use parameter
		// indexes.
		throw notSupported("getObject by name");
	}

	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		throw notSupported("getArray by name");
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		throw notSupported("getBigDecimal by name");
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		throw notSupported("getBlob by name");
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		throw notSupported("getClob by name");
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		throw notSupported("getDate by name");
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		throw notSupported("getDate by name");
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		throw notSupported("getNClob by name");
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		throw notSupported("getObject by name");
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		throw notSupported("getObject by name");
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		throw notSupported("getCharacterStream by name");
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		throw notSupported("getNCharacterStream by name");
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		throw notSupported("getRef by name");
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		throw notSupported("getRowId by name");
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		throw notSupported("getSQLXML by name");
	}

	@Override
	public String getNString(String parameterName) throws SQLException
	{
		throw notSupported("getNString by name");
	}

	@Override
	public String getString(String parameterName) throws SQLException
	{
		throw notSupported("getString by name");
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		throw notSupported("getTime by name");
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		throw notSupported("getTime by name");
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		throw notSupported("getTimestamp by name");
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		throw notSupported("getTimestamp by name");
	}

	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		throw notSupported("getURL by name");
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		throw notSupported("getBoolean by name");
	}

	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		throw notSupported("getByte by name");
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		throw notSupported("getBytes by name");
	}

	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		throw notSupported("getDouble by name");
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		throw notSupported("getFloat by name");
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		throw notSupported("getInt by name");
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		throw notSupported("getLong by name");
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		throw notSupported("getShort by name");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		// Named registration fails too, so no by-name OUT parameter can ever reach outTypes.
		throw notSupported("registerOutParameter by name");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw notSupported("registerOutParameter by name");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		throw notSupported("registerOutParameter by name");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		// The by-name stream and LOB setters throw before reading their argument, so a stream
		// passed here is left unread and unclosed.
		throw notSupported("setAsciiStream by name");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		throw notSupported("setAsciiStream by name");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw notSupported("setAsciiStream by name");
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		throw notSupported("setBigDecimal by name");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		throw notSupported("setBinaryStream by name");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		throw notSupported("setBinaryStream by name");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw notSupported("setBinaryStream by name");
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		throw notSupported("setBlob by name");
	}

	@Override
	public void setBlob(String parameterName, InputStream x) throws SQLException
	{
		throw notSupported("setBlob by name");
	}

	@Override
	public void setBlob(String parameterName, InputStream x, long length) throws SQLException
	{
		throw notSupported("setBlob by name");
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		throw notSupported("setBoolean by name");
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		throw notSupported("setByte by name");
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		throw notSupported("setBytes by name");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x) throws SQLException
	{
		throw notSupported("setCharacterStream by name");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException
	{
		throw notSupported("setCharacterStream by name");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		throw notSupported("setCharacterStream by name");
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException
	{
		throw notSupported("setClob by name");
	}

	@Override
	public void setClob(String parameterName, Reader x) throws SQLException
	{
		throw notSupported("setClob by name");
	}

	@Override
	public void setClob(String parameterName, Reader x, long length) throws SQLException
	{
		throw notSupported("setClob by name");
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		throw notSupported("setDate by name");
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		throw notSupported("setDate by name");
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		throw notSupported("setDouble by name");
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		throw notSupported("setFloat by name");
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		throw notSupported("setInt by name");
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		throw notSupported("setLong by name");
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x) throws SQLException
	{
		throw notSupported("setNCharacterStream by name");
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		throw notSupported("setNCharacterStream by name");
	}

	@Override
	public void setNClob(String parameterName, NClob x) throws SQLException
	{
		throw notSupported("setNClob by name");
	}

	@Override
	public void setNClob(String parameterName, Reader x) throws SQLException
	{
		throw notSupported("setNClob by name");
	}

	@Override
	public void setNClob(String parameterName, Reader x, long length) throws SQLException
	{
		throw notSupported("setNClob by name");
	}

	@Override
	public void setNString(String parameterName, String x) throws SQLException
	{
		throw notSupported("setNString by name");
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		// Named null binding fails for every SQL type; setNull by index is the only way to bind a
		// null.
		throw notSupported("setNull by name");
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		throw notSupported("setNull by name");
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		// All three by-name setObject forms throw, whatever targetSqlType or scaleOrLength they
		// are given.
		throw notSupported("setObject by name");
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		throw notSupported("setObject by name");
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		throw notSupported("setObject by name");
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		throw notSupported("setRowId by name");
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML x) throws SQLException
	{
		throw notSupported("setSQLXML by name");
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		throw notSupported("setShort by name");
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		throw notSupported("setString by name");
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		throw notSupported("setTime by name");
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		throw notSupported("setTime by name");
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		throw notSupported("setTimestamp by name");
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		throw notSupported("setTimestamp by name");
	}

	@Override
	public void setURL(String parameterName, URL x) throws SQLException
	{
		// This is the last by-name setter, and like the others it throws without touching the
		// statement's state.
		throw notSupported("setURL by name");
	}
}
