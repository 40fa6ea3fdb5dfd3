/*
 * Gives JDBC read-only access to a RowSource: one object value whose attributes act as columns, or
 * the rows of a query. The first constructor makes a scrollable set of zero or one row with no
 * statement. The second takes the row count from the source; a negative count makes the set
 * forward only, and next pulls rows from the source until it reports none, then fixes the count.
 * Each index getter passes through column, which checks state and bounds and records wasNull, then
 * asks the DataValue to convert itself. Label getters resolve the label with findColumn first, and
 * updates are refused with SQLFeatureNotSupportedException.
 */
package com.obvivio.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only java.sql.ResultSet over a RowSource: the values of a ResultSetBase (an object value:
 * one row whose columns are the attributes in order, none for a null value, reached by index only,
 * since the attributes carry no names here), or the rows of a query, read forward only as the
 * server cursor gives them, with their columns described (names, ResultSetMetaData).
 */
public class ResultSetImpl implements ResultSet
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * Never null: both constructors put a default ConversionContext in its place, so every
	 * createException call below can use it without a check.
	 */
	private final ConversionContext context;

	/**
	 * Shared by position, column, metadata and close calls; for an object value it is the
	 * ResultSetBase itself, so its attributes are the columns.
	 */
	private final RowSource values;

	/** 1 for a value, 0 for a null one; for query rows -1 until the last row has been passed. */
	private int rowCount;

	/** True for rows that can be read once only, in order (RowSource.getRowCount() -1). */
	private final boolean forwardOnly;

	/** The connection the values convert through. */
	private final BaseConnection connection;

	/** The statement that made the result set, or null. */
	private final Statement statement;

	/** 0 before the first row, 1..rowCount on a row, rowCount + 1 after the last. */
	private int position;

	/**
	 * Set once by close and never cleared; after that every method that calls checkClosed fails
	 * with error 6031 and SQLState HY010.
	 */
	private boolean closed;

	/**
	 * Written by column on each read, so it always describes the most recent getter call; wrap and
	 * wasNull read it.
	 */
	private boolean wasNull;

	/**
	 * Only validated, stored and returned; it has no effect on the order in which next or the
	 * source yields rows.
	 */
	private int fetchDirection = ResultSet.FETCH_FORWARD;

	/**
	 * Only validated, stored and returned; 0 until set, and never passed to the RowSource.
	 */
	private int fetchSize;

	/**
	 * This class only hands it out and clears it; it adds no warnings itself.
	 */
	private final WarningList warnings = new WarningList();

	/**
	 * @param context the error factory
	 * @param values the object value whose attributes are the columns
	 */
	public ResultSetImpl(ConversionContext context, ResultSetBase values)
	{
		// A null context is replaced here so later error paths cannot fail on a null factory.
		this.context = context != null ? context : new ConversionContext();
		this.values = values;
		// A missing or null object value reads as an empty set; any other value as exactly one
		// row.
		this.rowCount = values == null || values.isNull() ? 0 : 1;
		// Both counts (0 or 1) are known at once, so previous, absolute and the other moves are
		// allowed.
		this.forwardOnly = false;
		// The value carries its own connection, which the getters pass on to stream, LOB and
		// object conversions.
		this.connection = values == null ? null : values.connection;
		// With no statement, maxLength never caps a value of an object result set.
		this.statement = null;
	}

	/**
	 * @param context the error factory
	 * @param rows the rows
	 * @param connection the connection the values convert through
	 * @param statement the statement that made the result set, or null
	 */
	public ResultSetImpl(ConversionContext context, RowSource rows, BaseConnection connection, Statement statement)
	{
		this.context = context != null ? context : new ConversionContext();
		this.values = rows;
		// A negative count from the source means the number of rows is not known until they have
		// all been read.
		this.rowCount = rows.getRowCount();
		// Fixed here for the life of the set: even after next later sets rowCount to the real
		// count, the set stays forward only.
		this.forwardOnly = rowCount < 0;
		this.connection = connection;
		this.statement = statement;
	}

	private SQLException notSupported(String what)
	{
		// SQLState 0A000 is the standard class for an optional feature that is not implemented.
		return new SQLFeatureNotSupportedException(what + " is not supported by this result set.", "0A000");
	}

	private void checkClosed() throws SQLException
	{
		if (closed)
			throw context.createException(6031, "HY010");
	}

	private int getColumnCount()
	{
		// A null object value or a query that ended with no rows reports no columns, so column
		// rejects every index with error 6032.
		return rowCount == 0 ? 0 : values.getColumnCount();
	}

	/** True on a row: past the start and not after the last row. */
	private boolean onRow()
	{
		// While rowCount is negative the end is not yet known, so any position from 1 up is a row.
		// With rowCount 1, position 1 is on the row and position 2 is after it.
		return position >= 1 && (rowCount < 0 || position <= rowCount);
	}

	/** Moving back or to a given row needs rows known at once. */
	private void checkScrollable() throws SQLException
	{
		// SQLState 24000 (invalid cursor state) is what the scrolling methods below raise for a
		// forward-only set.
		if (forwardOnly)
			throw new SQLException("The result set is of type TYPE_FORWARD_ONLY.", "24000");
	}

	/**
	 * The value of column columnIndex (1-based) of the current row; records whether it is null
	 * for wasNull.
	 */
	private DataValue column(int columnIndex) throws SQLException
	{
		// A closed set is reported before the row and index checks, so a getter on a closed set
		// always fails with 6031.
		checkClosed();
		// Before the first row or after the last there is no current row: error 6033.
		if (!onRow())
			throw context.createException(6033, "24000");
		int count = getColumnCount();
		// Indexes run from 1 to the column count. With 3 columns, index 4 fails with 6032 carrying
		// "4" and "3", SQLState 07009.
		if (columnIndex < 1 || columnIndex > count)
			throw context.createException(6032,
				new String[] { String.valueOf(columnIndex), String.valueOf(count) }, "07009");
		// RowSource indexes are 0-based, so JDBC column 1 is source index 0.
		DataValue value = values.getColumn(columnIndex - 1);
		// A missing value (null reference) counts as SQL NULL, the same as a value whose isNull is
		// true.
		wasNull = value == null || value.isNull();
		// Returning null rather than the null value lets each getter give its own JDBC default:
		// null, 0 or false.
		return wasNull ? null : value;
	}

	/**
	 * The statement's max field size for a character or binary value (155 CHAR, VARCHAR2, NCHAR,
	 * NVARCHAR2; 162 RAW; 163 LONG; 164 LONG RAW), else -1 (no limit).
	 */
	private int maxLength(DataValue v) throws SQLException
	{
		// Only types 155 and 162 to 164 are capped; every other type, and every value with no
		// statement, gets -1.
		int type = v.getType();
		if (statement == null || (type != 155 && (type < 162 || type > 164)))
			return -1;
		// getMaxFieldSize returns 0 for no limit; this turns it into -1. With a limit of 10 on a
		// type 162 value, RawColumnData.getString cuts its hex text to 10 characters.
		int max = statement.getMaxFieldSize();
		return max > 0 ? max : -1;
	}

	private BaseConnection connection()
	{
		return connection;
	}

	// Position

	@Override
	public boolean next() throws SQLException
	{
		// Checked before anything else, so next on a closed set throws instead of returning false.
		checkClosed();
		// Forward-only branch: rows are pulled from the source one at a time until it reports
		// none.
		if (rowCount < 0)
		{
			// Each true answer is a new current row; position counts the rows read so far.
			if (values.nextRow())
			{
				position++;
				return true;
			}
			// The source has run out, so the count is now known. With three rows, calls 1 to 3
			// return true, call 4 sets rowCount to 3 and moves position to 4 (after last), and
			// this branch never runs again.
			rowCount = position;
		}
		// Position stops at rowCount + 1, so repeated calls past the end keep returning false
		// without moving further. With rowCount 1: 0→1 gives true, 1→2 gives false, and then it
		// stays at 2.
		if (position <= rowCount)
			position++;
		return position <= rowCount;
	}

	@Override
	public boolean previous() throws SQLException
	{
		checkClosed();
		checkScrollable();
		// Position never goes below 0, the place before the first row. From 2 (after last,
		// rowCount 1) it moves to 1 and returns true; from 1 it moves to 0 and returns false.
		if (position > 0)
			position--;
		return position >= 1;
	}

	@Override
	public boolean absolute(int row) throws SQLException
	{
		checkClosed();
		checkScrollable();
		// A negative row counts from the end: with rowCount 1, row -1 becomes 1 + 1 - 1 = 1, and
		// row -2 becomes 0.
		if (row < 0)
			row = rowCount + 1 + row;
		// Out-of-range targets are clamped to before first (0) or after last (rowCount + 1); row 0
		// itself lands before first.
		if (row < 0)
			position = 0;
		else if (row > rowCount)
			position = rowCount + 1;
		else
			position = row;
		// True only when the final position is a real row; for an empty set every target returns
		// false.
		return position >= 1 && position <= rowCount;
	}

	@Override
	public boolean relative(int rows) throws SQLException
	{
		checkClosed();
		checkScrollable();
		// A relative move needs a current row; forward-only sets have already been refused by
		// checkScrollable, so rowCount is known here.
		if (position < 1 || position > rowCount)
			throw context.createException(6033, "24000");
		// The sum is clamped at 0 so absolute does not read a negative result as a count from the
		// end. From row 1, relative(-5) lands before first rather than at row -4 from the end.
		return absolute(Math.max(0, position + rows));
	}

	@Override
	public boolean first() throws SQLException
	{
		// For an empty set absolute(1) moves past the end (rowCount + 1 = 1) and returns false.
		return absolute(1);
	}

	@Override
	public boolean last() throws SQLException
	{
		// absolute(-1) is the last row; for an empty set it becomes row 0 and lands before first.
		return absolute(-1);
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		checkClosed();
		checkScrollable();
		position = 0;
	}

	@Override
	public void afterLast() throws SQLException
	{
		checkClosed();
		checkScrollable();
		// rowCount + 1 is the after-last position that next, absolute and onRow all use.
		position = rowCount + 1;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		checkClosed();
		// An empty set has no before-first position, so this is false when rowCount is 0. A
		// forward-only set at position 0 has rowCount -1 and gives true.
		return rowCount != 0 && position == 0;
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		checkClosed();
		// Needs a known, positive count; for a forward-only set still being read, rowCount is -1,
		// so this gives false.
		return rowCount > 0 && position > rowCount;
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		checkClosed();
		// True only with a known count above 0 and the cursor on row 1.
		return rowCount > 0 && position == 1;
	}

	@Override
	public boolean isLast() throws SQLException
	{
		checkClosed();
		// For a forward-only set not yet read to the end, there is no way to know whether the
		// current row is the last.
		if (rowCount < 0)
			throw notSupported("isLast before the end of the rows");
		return rowCount > 0 && position == rowCount;
	}

	@Override
	public int getRow() throws SQLException
	{
		checkClosed();
		// Before first or after last this is 0, not the stored position.
		return onRow() ? position : 0;
	}

	// State

	@Override
	public void close() throws SQLException
	{
		// Repeated calls do nothing, so the source is closed and the statement told only once.
		if (closed)
			return;
		closed = true;
		// The source is closed before the statement is told. ResultSetBase.close does nothing, so
		// for an object value only the flag changes.
		values.close();
		// Only a BaseStatement is told, through resultSetClosed; any other Statement, and a null
		// one, is not.
		if (statement instanceof BaseStatement)
			((BaseStatement) statement).resultSetClosed(this);
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		checkClosed();
		return wasNull;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		checkClosed();
		return warnings.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		checkClosed();
		warnings.clear();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		checkClosed();
		// Only the first column is probed: an object value's getColumnInfo returns null, so an
		// object result set has no metadata.
		if (values.getColumnCount() > 0 && values.getColumnInfo(0) == null)
			throw notSupported("getMetaData");
		// Uses the source's own count, not getColumnCount, so a query with columns but no rows
		// still describes them.
		BaseColumn[] columns = new BaseColumn[values.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = values.getColumnInfo(i);
		return new ResultSetMetaDataImpl(columns);
	}

	/**
	 * The index of the first column whose label (else name) equals columnLabel, ignoring case. The
	 * attributes of an object value have no names, so no label is found there.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		checkClosed();
		// First pass matches labels, and only when no label matches does the second pass try
		// names. If column 1 is named ID with label X and column 2 has label ID, "ID" finds column
		// 2.
		for (int i = 0; columnLabel != null && i < values.getColumnCount(); i++)
		{
			BaseColumn column = values.getColumnInfo(i);
			if (column != null && columnLabel.equalsIgnoreCase(column.getColumnLabel()))
				return i + 1;
		}
		for (int i = 0; columnLabel != null && i < values.getColumnCount(); i++)
		{
			BaseColumn column = values.getColumnInfo(i);
			if (column != null && columnLabel.equalsIgnoreCase(column.getColumnName()))
				return i + 1;
		}
		// A null label or no match fails with 6034, carrying the label, SQLState 42S22.
		throw context.createException(6034, new String[] { columnLabel }, "42S22");
	}

	@Override
	public Statement getStatement() throws SQLException
	{
		checkClosed();
		return statement;
	}

	@Override
	public int getType() throws SQLException
	{
		checkClosed();
		// A set of known rows is reported as scroll-insensitive, since its rows are fixed once it
		// is made.
		return forwardOnly ? ResultSet.TYPE_FORWARD_ONLY : ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		checkClosed();
		// Every update method below throws, so the set is always read-only.
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException
	{
		checkClosed();
		// Reported as holdable whatever holdability the statement was made with.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		checkClosed();
		// The three JDBC directions are accepted; any other value fails with SQLState HY024.
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
			&& direction != ResultSet.FETCH_UNKNOWN)
			throw new SQLException("Invalid fetch direction " + direction, "HY024");
		fetchDirection = direction;
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		checkClosed();
		return fetchDirection;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		checkClosed();
		// Zero is accepted as the JDBC default; only negative sizes fail.
		if (rows < 0)
			throw new SQLException("The fetch size must not be negative: " + rows, "HY024");
		fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		checkClosed();
		return fetchSize;
	}

	// Getters by index

	@Override
	public String getString(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		// The statement's max field size is applied here, so a long character or binary value may
		// come back cut short.
		return v == null ? null : v.getString(maxLength(v), context);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException
	{
		// National character text is read the same way as ordinary text.
		return getString(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		// SQL NULL reads as false; callers tell it from a real false with wasNull.
		return v != null && v.getBoolean(context);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		// SQL NULL reads as 0 in each numeric primitive getter; wasNull tells it apart.
		return v == null ? 0 : v.getByte(context);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? 0 : v.getShort(context);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? 0 : v.getInt(context);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? 0 : v.getLong(context);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? 0 : v.getFloat(context);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? 0 : v.getDouble(context);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getBigDecimal(context);
	}

	/** The value rounded half-up to scale digits. */
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		// HALF_UP rounding: 2.345 with scale 2 gives 2.35, and 2.344 gives 2.34.
		BigDecimal value = getBigDecimal(columnIndex);
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		// Binary values are capped by max field size like strings; RawColumnData copies at most
		// that many bytes.
		return v == null ? null : v.getBytes(maxLength(v), context);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getDate(-1, context);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getDate(-1, cal, context);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getTime(-1, context);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getTime(-1, cal, context);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getTimestamp(context);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getTimestamp(cal, context);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getAsciiStream(maxLength(v), connection(), context, false);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		checkClosed();
		// Closed-state check comes first, so a closed set reports 6031 rather than the unsupported
		// error.
		throw notSupported("getUnicodeStream");
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getBinaryStream(maxLength(v), connection(), context, false);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getCharacterStream(maxLength(v), connection(), context, false);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		// National character streams are read the same way as ordinary ones.
		return getCharacterStream(columnIndex);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getBlob(connection(), context);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		return v == null ? null : v.getClob(connection(), context);
	}

	/** The value as the Java object of its JDBC type; nested objects come as Structs. */
	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
		DataValue v = column(columnIndex);
		// Both length limits get the same max field size, and scale 0 is passed; an object
		// attribute comes back as a StructImpl bound to this set's connection.
		return v == null ? null : v.getObject(maxLength(v), maxLength(v), 0, connection(), context);
	}

	/** Custom type maps are not applied: only a null or empty map is accepted. */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		// An empty map is treated like none, so callers passing an empty map still get the plain
		// object.
		if (map != null && !map.isEmpty())
			throw notSupported("getObject with a type map");
		return getObject(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// SQLState HY009 marks the invalid null argument.
		if (type == null)
			throw new SQLException("A type must be given.", "HY009");
		Object value;
		// Each known class is served by its own getter, so the value comes back already in that
		// class; any other class falls to getObject and the check below.
		if (type == String.class)
			value = getString(columnIndex);
		else if (type == Integer.class)
			value = wrap(getInt(columnIndex));
		else if (type == Long.class)
			value = wrap(getLong(columnIndex));
		else if (type == Short.class)
			value = wrap(getShort(columnIndex));
		else if (type == Byte.class)
			value = wrap(getByte(columnIndex));
		else if (type == Boolean.class)
			value = wrap(getBoolean(columnIndex));
		else if (type == Double.class)
			value = wrap(getDouble(columnIndex));
		else if (type == Float.class)
			value = wrap(getFloat(columnIndex));
		else if (type == BigDecimal.class)
			value = getBigDecimal(columnIndex);
		else if (type == byte[].class)
			value = getBytes(columnIndex);
		else if (type == Date.class)
			value = getDate(columnIndex);
		else if (type == Time.class)
			value = getTime(columnIndex);
		else if (type == Timestamp.class)
			value = getTimestamp(columnIndex);
		else if (type == Blob.class)
			value = getBlob(columnIndex);
		else if (type == Clob.class)
			value = getClob(columnIndex);
		else
			value = getObject(columnIndex);
		if (value == null)
			return null;
		// Only the getObject fallback can yield a value of another class; that fails with 6023
		// naming both classes.
		if (!type.isInstance(value))
			throw context.createException(6023, new String[] { value.getClass().getName(), type.getName() });
		return type.cast(value);
	}

	/** The boxed value, or null when the column was null. */
	private Object wrap(Object value)
	{
		// Relies on the getter that produced value having just set wasNull through column.
		return wasNull ? null : value;
	}

	// Getters by label

	@Override
	public String getString(String columnLabel) throws SQLException
	{
		// Each label getter resolves the label first, so an unknown label fails with 6034 before
		// any position or index check.
		return getString(findColumn(columnLabel));
	}

	@Override
	public String getNString(String columnLabel) throws SQLException
	{
		return getNString(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException
	{
		return getByte(findColumn(columnLabel));
	}

	@Override
	public short getShort(String columnLabel) throws SQLException
	{
		return getShort(findColumn(columnLabel));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException
	{
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException
	{
		return getLong(findColumn(columnLabel));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException
	{
		return getFloat(findColumn(columnLabel));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException
	{
		return getDouble(findColumn(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		return getBigDecimal(findColumn(columnLabel));
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException
	{
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException
	{
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		return getDate(findColumn(columnLabel), cal);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException
	{
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		return getTime(findColumn(columnLabel), cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		return getTimestamp(findColumn(columnLabel), cal);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		return getAsciiStream(findColumn(columnLabel));
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		// The label is still resolved first, so an unknown label reports 6034 rather than the
		// unsupported error.
		return getUnicodeStream(findColumn(columnLabel));
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		return getBinaryStream(findColumn(columnLabel));
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return getNCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException
	{
		return getBlob(findColumn(columnLabel));
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException
	{
		return getClob(findColumn(columnLabel));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException
	{
		return getObject(findColumn(columnLabel));
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		return getObject(findColumn(columnLabel), map);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		return getObject(findColumn(columnLabel), type);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Only this object itself can be unwrapped; any other interface fails with SQLState HY000.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	// Not supported: updates, and the types the values do not give.

	@Override
	public String getCursorName() throws SQLException
	{
		// From here on, calls throw SQLFeatureNotSupportedException without checking whether the
		// set is closed.
		throw notSupported("getCursorName");
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		throw notSupported("rowUpdated");
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		throw notSupported("rowInserted");
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		throw notSupported("rowDeleted");
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException
	{
		// The set is read-only, so each update method, by index or by label, throws at once.
		throw notSupported("updateNull");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		throw notSupported("updateBoolean");
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		throw notSupported("updateByte");
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException
	{
		throw notSupported("updateShort");
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException
	{
		throw notSupported("updateInt");
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException
	{
		throw notSupported("updateLong");
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		throw notSupported("updateFloat");
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		throw notSupported("updateDouble");
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		throw notSupported("updateBigDecimal");
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException
	{
		throw notSupported("updateString");
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		throw notSupported("updateBytes");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		throw notSupported("updateDate");
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		throw notSupported("updateTime");
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		throw notSupported("updateTimestamp");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
	{
		throw notSupported("updateObject");
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		throw notSupported("updateObject");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException
	{
		throw notSupported("updateNull");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		throw notSupported("updateBoolean");
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		throw notSupported("updateByte");
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException
	{
		throw notSupported("updateShort");
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException
	{
		throw notSupported("updateInt");
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException
	{
		throw notSupported("updateLong");
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		throw notSupported("updateFloat");
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		throw notSupported("updateDouble");
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		throw notSupported("updateBigDecimal");
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException
	{
		throw notSupported("updateString");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		throw notSupported("updateBytes");
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		throw notSupported("updateDate");
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		throw notSupported("updateTime");
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		throw notSupported("updateTimestamp");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
	{
		throw notSupported("updateObject");
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		throw notSupported("updateObject");
	}

	@Override
	public void insertRow() throws SQLException
	{
		throw notSupported("insertRow");
	}

	@Override
	public void updateRow() throws SQLException
	{
		throw notSupported("updateRow");
	}

	@Override
	public void deleteRow() throws SQLException
	{
		throw notSupported("deleteRow");
	}

	@Override
	public void refreshRow() throws SQLException
	{
		throw notSupported("refreshRow");
	}

	@Override
	public void cancelRowUpdates() throws SQLException
	{
		throw notSupported("cancelRowUpdates");
	}

	@Override
	public void moveToInsertRow() throws SQLException
	{
		throw notSupported("moveToInsertRow");
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		throw notSupported("moveToCurrentRow");
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException
	{
		throw notSupported("getRef");
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException
	{
		// Asks the value for its ARRAY record rather than converting it directly; a NULL column or
		// a null record gives null.
		DataValue v = column(columnIndex);
		DataValue record = v == null ? null : v.getRecord(java.sql.Types.ARRAY, context);
		// The record's Java object is cast to Array, with no length limit (-1) and scale 0.
		return record == null ? null : (Array) record.getObject(-1, -1, 0, connection(), context);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException
	{
		throw notSupported("getRef");
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException
	{
		// Unlike getRef, the label form resolves the column and reads it the same way as the index
		// form.
		return getArray(findColumn(columnLabel));
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException
	{
		throw notSupported("getURL");
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException
	{
		throw notSupported("getURL");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		throw notSupported("updateRef");
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		throw notSupported("updateRef");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		throw notSupported("updateArray");
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		throw notSupported("updateArray");
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw notSupported("getRowId");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException
	{
		throw notSupported("getRowId");
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		throw notSupported("updateRowId");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		throw notSupported("updateRowId");
	}

	@Override
	public void updateNString(int columnIndex, String x) throws SQLException
	{
		throw notSupported("updateNString");
	}

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException
	{
		throw notSupported("updateNString");
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
		throw notSupported("updateNClob");
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException
	{
		throw notSupported("updateNClob");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw notSupported("getNClob");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException
	{
		throw notSupported("getNClob");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw notSupported("getSQLXML");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		throw notSupported("getSQLXML");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
		throw notSupported("updateSQLXML");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
	{
		throw notSupported("updateSQLXML");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw notSupported("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw notSupported("updateNCharacterStream");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
		throw notSupported("updateNClob");
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
	{
		throw notSupported("updateNClob");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw notSupported("updateNCharacterStream");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw notSupported("updateNCharacterStream");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		throw notSupported("updateAsciiStream");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		throw notSupported("updateBinaryStream");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		throw notSupported("updateCharacterStream");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException
	{
		throw notSupported("updateBlob");
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException
	{
		throw notSupported("updateClob");
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
		throw notSupported("updateNClob");
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException
	{
		throw notSupported("updateNClob");
	}

}
