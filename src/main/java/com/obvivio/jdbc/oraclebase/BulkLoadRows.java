package com.obvivio.jdbc.oraclebase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The rows a bulk load sends: a java.sql.ResultSet given by the application, read row by row.
 * Column indexes are 0-based; nextRow moves to the next row.
 */
public class BulkLoadRows
{
	private static String footprint = "$Revision: #1 $";

	/** Mode in which each source row has a number (getRowNumber) that error reports can name. */
	public static final int MODE_NUMBERED = 1;

	private final ResultSet rows;
	private ResultSetMetaData metaData;
	private long rowNumber;
	private boolean finished;
	/** Values of the current row already read, by column, so a value is fetched only once. */
	private byte[][] byteValues;
	private String[] stringValues;

	public BulkLoadRows(ResultSet rows)
	{
		this.rows = rows;
	}

	private ResultSetMetaData metaData() throws SQLException
	{
		if (metaData == null)
			metaData = rows.getMetaData();
		return metaData;
	}

	public int getColumnCount() throws SQLException
	{
		return metaData().getColumnCount();
	}

	/** 0: character columns are read as whole strings (never piece by piece). */
	public int getAccessMode()
	{
		return 0;
	}

	/** The JDBC type (java.sql.Types) of the source column. */
	public int getColumnType(int column) throws SQLException
	{
		return metaData().getColumnType(column + 1);
	}

	/**
	 * Moves to the next source row and tells whether there is one; after the last row it stays
	 * false.
	 */
	public boolean nextRow() throws SQLException
	{
		if (finished)
			return false;
		if (!rows.next())
		{
			finished = true;
			return false;
		}
		rowNumber++;
		byteValues = null;
		stringValues = null;
		return true;
	}

	/** Source rows are counted, so every row has a number (MODE_NUMBERED). */
	public int getMode()
	{
		return MODE_NUMBERED;
	}

	/** The 1-based number of the current source row. */
	public long getRowNumber()
	{
		return rowNumber;
	}

	public boolean isNull(int column) throws SQLException
	{
		return rows.getObject(column + 1) == null;
	}

	/** Whether the column's value comes as bytes (a binary source column) rather than text. */
	public boolean isEncoded(int column) throws SQLException
	{
		switch (getColumnType(column))
		{
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return true;
		default:
			return false;
		}
	}

	private byte[] bytesOf(int column) throws SQLException
	{
		if (byteValues == null)
			byteValues = new byte[getColumnCount()][];
		if (byteValues[column] == null)
		{
			byte[] b = rows.getBytes(column + 1);
			byteValues[column] = b == null ? new byte[0] : b;
		}
		return byteValues[column];
	}

	private String stringOf(int column) throws SQLException
	{
		if (stringValues == null)
			stringValues = new String[getColumnCount()];
		if (stringValues[column] == null)
		{
			String s = rows.getString(column + 1);
			stringValues[column] = s == null ? "" : s;
		}
		return stringValues[column];
	}

	/**
	 * Copies up to len bytes of the column's value, from the 0-based position pos, into buffer at
	 * offset; returns the number copied (0 past the end).
	 */
	public long getBytes(int column, long pos, byte[] buffer, int offset, int len) throws SQLException
	{
		byte[] b = bytesOf(column);
		if (pos >= b.length)
			return 0;
		int n = (int) Math.min(len, b.length - pos);
		System.arraycopy(b, (int) pos, buffer, offset, n);
		return n;
	}

	/** The bytes of a column whose value comes as bytes (isEncoded), as getBytes. */
	public long getEncodedBytes(int column, long pos, byte[] buffer, int offset, int len)
		throws SQLException
	{
		return getBytes(column, pos, buffer, offset, len);
	}

	/**
	 * Copies up to len characters of the column's text, from the 0-based position pos, into
	 * buffer at offset; returns the number copied (0 past the end).
	 */
	public long getChars(int column, long pos, char[] buffer, int offset, int len) throws SQLException
	{
		String s = stringOf(column);
		if (pos >= s.length())
			return 0;
		int n = (int) Math.min(len, s.length() - pos);
		s.getChars((int) pos, (int) pos + n, buffer, offset);
		return n;
	}

	public DateTimeValue getTimestamp(int column) throws SQLException
	{
		Timestamp ts = rows.getTimestamp(column + 1);
		return ts == null ? null : new DateTimeValue(ts, null);
	}

	public String getString(int column) throws SQLException
	{
		return rows.getString(column + 1);
	}

	public double getDouble(int column) throws SQLException
	{
		return rows.getDouble(column + 1);
	}

	public float getFloat(int column) throws SQLException
	{
		return rows.getFloat(column + 1);
	}

	public boolean getBoolean(int column) throws SQLException
	{
		return rows.getBoolean(column + 1);
	}

	public Object getObject(int column) throws SQLException
	{
		return rows.getObject(column + 1);
	}

	/** The column's text as a stream (empty for a null value). */
	public Reader getCharacterStream(int column) throws SQLException
	{
		Reader r = rows.getCharacterStream(column + 1);
		return r == null ? new StringReader("") : r;
	}
}
