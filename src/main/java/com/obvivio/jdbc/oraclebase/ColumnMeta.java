/*
 * Reads saved value state back from a byte stream, wrapped in a DataInputStream so ints, longs,
 * booleans and chars come in that class's big-endian layout. Every IOException becomes a
 * SQLException with SQLState DEFAULT_STATE and vendor code 0, keeping the IOException as its
 * cause. Strings and streams are stored as an int count followed by the data, and a negative count
 * stands for null.
 */
package com.obvivio.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads back the saved state of values (DataValue.readFrom) written by PacketWriter, in the same
 * order and layout.
 */
public class ColumnMeta
{
	private static String footprint = "$Revision: #1 $";

	private final DataInputStream in;

	public ColumnMeta(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	private static SQLException failed(IOException e)
	{
		return new SQLException(e.toString(), ConversionContext.DEFAULT_STATE, 0, e);
	}

	public int readInt() throws SQLException
	{
		try
		{
			return in.readInt();
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public long readLong() throws SQLException
	{
		try
		{
			return in.readLong();
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public boolean readBoolean() throws SQLException
	{
		try
		{
			return in.readBoolean();
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public void readBytes(byte[] data, int offset, int length) throws SQLException
	{
		try
		{
			// readFully keeps reading until all length bytes arrive, and an early end of stream
			// fails as an EOFException.
			in.readFully(data, offset, length);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public String readString() throws SQLException
	{
		int n = readInt();
		// Only a negative count means null; a count of 0 gives an empty string.
		if (n < 0)
			return null;
		char[] c = new char[n];
		try
		{
			// Each character takes two bytes of the stream.
			for (int i = 0; i < n; i++)
				c[i] = in.readChar();
		}
		catch (IOException e)
		{
			throw failed(e);
		}
		return new String(c);
	}

	/** A stream written by PacketWriter.writeBinaryStream (null if it was null). */
	public InputStream readBinaryStream() throws SQLException
	{
		int n = readInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		// The whole stream content is read into memory before the InputStream is returned.
		readBytes(b, 0, n);
		return new ByteArrayInputStream(b);
	}

	/** Characters written by PacketWriter.writeCharacterStream (null if they were null). */
	public Reader readCharacterStream() throws SQLException
	{
		String s = readString();
		return s == null ? null : new CharArrayReader(s.toCharArray());
	}
}
