package com.obvivio.jdbc.oraclebase;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The java.sql.PreparedStatement of a BaseConnection: the SQL text is translated once
 * (SqlStatement), its '?' parameters are set as values (the connection's bindValue: a DataValue of
 * the value's Java kind) and go with each execute to the driver-side statement
 * (BaseImplStatement.setParameters), which binds them on the server.
 */
public class BasePreparedStatement extends OracleBaseStatement implements PreparedStatement
{
	private static String footprint = "$Revision: #1 $";

	/** The translated text and its parameters. */
	protected final SqlStatement sqlStatement;

	/** The parameter values, index 0 = parameter 1; null = not set. */
	protected DataValue[] parameters;

	/** Per parameter the JDBC type registered for an OUT parameter, 0 for IN (CallableStatement). */
	protected final int[] outTypes;

	/** The parameter sets of addBatch, in order. */
	private final List<DataValue[]> batch = new ArrayList<DataValue[]>();

	public BasePreparedStatement(OracleBaseConnection implConnection, String sql) throws SQLException
	{
		super(implConnection);
		sqlStatement = new SqlStatement(sql, 0, implConnection.functionSyntax, null, getConversionContext());
		parameters = new DataValue[sqlStatement.getParameterCount()];
		outTypes = new int[parameters.length];
	}

	/** Throws 6051 when index is not that of a parameter of the statement. */
	protected void checkIndex(int index) throws SQLException
	{
		checkClosed();
		if (index < 1 || index > parameters.length)
			throw getConversionContext().createException(6051,
				new String[] { String.valueOf(index), String.valueOf(parameters.length) }, "07009");
	}

	/**
	 * Sets parameter index to value as a value of kind (DataValue.TYPE_*, from the value's class or,
	 * for null, from the JDBC type given).
	 */
	protected void setParameter(int index, int kind, Object value) throws SQLException
	{
		checkIndex(index);
		parameters[index - 1] = implConnection.bindValue(kind, ColumnDescriptors.DEFAULT, value);
	}

	private void setValue(int index, Object value) throws SQLException
	{
		setParameter(index, DataValue.getTypeCode(value, Types.VARCHAR), value);
	}

	/**
	 * Runs the statement with the parameters set. Every parameter must be set (or registered as
	 * OUT): else 6050 and nothing is sent.
	 */
	@Override
	public boolean execute() throws SQLException
	{
		checkClosed();
		for (int i = 0; i < parameters.length; i++)
			if (parameters[i] == null && outTypes[i] == 0)
				throw getConversionContext().createException(6050, new String[] { String.valueOf(i + 1) }, "07002");
		ResultSet rs = currentResultSet;
		currentResultSet = null;
		if (rs != null)
			rs.close();
		updateCount = -1;
		warnings.clear();
		BaseImplStatement impl = getImplStatement();
		impl.setStatement(sqlStatement);
		impl.setParameters(parameters.length == 0 ? null : parameters.clone(), outTypes.clone());
		impl.setFetchSize(fetchSize);
		impl.setMaxRows(maxRows);
		impl.queryTimeout = queryTimeout;
		impl.execute();
		RowSource rows = impl.getRows();
		if (rows != null)
		{
			currentResultSet = new ResultSetImpl(getConversionContext(), rows, connection, this);
			return true;
		}
		updateCount = impl.getUpdateCount();
		return false;
	}

	/** The text of a prepared statement is given when it is made (also for executeQuery / executeUpdate). */
	@Override
	public boolean execute(String sql) throws SQLException
	{
		checkClosed();
		throw new SQLException("A prepared statement runs the text it was prepared with.", "HY000");
	}

	@Override
	public ResultSet executeQuery() throws SQLException
	{
		if (!execute())
			throw new SQLException("The statement did not return a result set.", "07000");
		return currentResultSet;
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		if (execute())
		{
			currentResultSet.close();
			currentResultSet = null;
			throw new SQLException("The statement returned a result set.", "07000");
		}
		return Math.max(updateCount, 0);
	}

	@Override
	public void addBatch() throws SQLException
	{
		checkClosed();
		batch.add(parameters.clone());
	}

	@Override
	public void clearBatch() throws SQLException
	{
		checkClosed();
		batch.clear();
	}

	/**
	 * Runs the statement once per parameter set added, in order; returns their update counts. A
	 * failure stops the batch: BatchUpdateException with the counts of the sets before it.
	 */
	@Override
	public int[] executeBatch() throws SQLException
	{
		checkClosed();
		DataValue[] current = parameters;
		int[] counts = new int[batch.size()];
		try
		{
			for (int i = 0; i < counts.length; i++)
			{
				parameters = batch.get(i);
				try
				{
					counts[i] = executeUpdate();
				}
				catch (SQLException e)
				{
					int[] done = new int[i];
					System.arraycopy(counts, 0, done, 0, i);
					throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
				}
			}
		}
		finally
		{
			parameters = current;
			batch.clear();
		}
		return counts;
	}

	@Override
	public void clearParameters() throws SQLException
	{
		checkClosed();
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = null;
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		setParameter(parameterIndex, DataValue.getTypeCode(null, sqlType), null);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		setValue(parameterIndex, Boolean.valueOf(x));
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		setValue(parameterIndex, Byte.valueOf(x));
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		setValue(parameterIndex, Short.valueOf(x));
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		setValue(parameterIndex, Integer.valueOf(x));
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		setValue(parameterIndex, Long.valueOf(x));
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		setValue(parameterIndex, Float.valueOf(x));
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		setValue(parameterIndex, Double.valueOf(x));
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BIGDECIMAL, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_STRING, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		setString(parameterIndex, value);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BYTES, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_DATE, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_TIME, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_TIMESTAMP, x);
	}

	/** The fields of the value in cal's time zone are sent. */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_DATE, x == null ? null : new DateTimeValue(new Timestamp(x.getTime()), cal));
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_TIME, x == null ? null : new DateTimeValue(new Timestamp(x.getTime()), cal));
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_TIMESTAMP, x == null ? null : new DateTimeValue(x, cal));
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		setValue(parameterIndex, x);
	}

	/**
	 * The value is sent as a value of targetSqlType: a number, text, bytes or a date or time is
	 * converted to the Java object of that type first; a Reader or InputStream binds as the stream
	 * (setObject); other values are read for their bind as that type.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		int kind = DataValue.getTypeCode(null, targetSqlType);
		if (x instanceof Reader || x instanceof InputStream)
			setValue(parameterIndex, x);
		else {
			if (x != null && kind > DataValue.TYPE_NULL && kind < DataValue.TYPE_ASCII_STREAM)
				x = implConnection.bindValue(kind, ColumnDescriptors.DEFAULT, x).getObject();
			setParameter(parameterIndex, kind, x);
		}
	}

	/**
	 * NUMERIC and DECIMAL values take the scale (rounded half up); a Reader or InputStream is read
	 * up to the length; other types ignore it.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		int kind = DataValue.getTypeCode(null, targetSqlType);
		if (x instanceof Reader)
			x = limit((Reader) x, scaleOrLength);
		else if (x instanceof InputStream)
			x = limit((InputStream) x, scaleOrLength);
		else if (x != null && kind == DataValue.TYPE_BIGDECIMAL)
			x = implConnection.bindValue(kind, ColumnDescriptors.DEFAULT, x).getBigDecimal(getConversionContext())
				.setScale(scaleOrLength, RoundingMode.HALF_UP);
		setObject(parameterIndex, x, targetSqlType);
	}

	/** At most the first length bytes of x (null stays null); only block reads count, as binds read. */
	private static InputStream limit(InputStream x, final long length)
	{
		return x == null ? null : new FilterInputStream(x)
		{
			private long left = length;

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = left <= 0 ? -1 : super.read(b, off, (int) Math.min(len, left));
				left -= Math.max(n, 0);
				return n;
			}
		};
	}

	/** At most the first length characters of reader (null stays null), as above. */
	private static Reader limit(Reader reader, final long length)
	{
		return reader == null ? null : new FilterReader(reader)
		{
			private long left = length;

			@Override
			public int read(char[] b, int off, int len) throws IOException
			{
				int n = left <= 0 ? -1 : super.read(b, off, (int) Math.min(len, left));
				left -= Math.max(n, 0);
				return n;
			}
		};
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BLOB, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_CLOB, x);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		setClob(parameterIndex, value);
	}

	/** The columns of the result are known only once it runs. */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		checkClosed();
		return null;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		throw notSupported("getParameterMetaData");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_ASCII_STREAM, limit(x, length));
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		throw notSupported("setUnicodeStream");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BINARY_STREAM, limit(x, length));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_CHARACTER_STREAM, limit(reader, length));
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		throw notSupported("setRef");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_ARRAY, x);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		throw notSupported("setURL");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		throw notSupported("setRowId");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		setCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		setBinaryStream(parameterIndex, inputStream, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		throw notSupported("setSQLXML");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_ASCII_STREAM, limit(x, length));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BINARY_STREAM, limit(x, length));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_CHARACTER_STREAM, limit(reader, length));
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_ASCII_STREAM, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_BINARY_STREAM, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		setParameter(parameterIndex, DataValue.TYPE_CHARACTER_STREAM, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		setCharacterStream(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		setBinaryStream(parameterIndex, inputStream);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		setCharacterStream(parameterIndex, reader);
	}
}
