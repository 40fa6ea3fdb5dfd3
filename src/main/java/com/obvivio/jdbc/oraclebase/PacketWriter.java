package com.obvivio.jdbc.oraclebase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Writes the saved state of values (DataValue.writeTo) to a stream; ColumnMeta reads it back.
 * Numbers are big-endian, strings and streams are length-prefixed (-1 = null).
 */
public class PacketWriter
{
	private static String footprint = "$Revision: #1 $";

	private final DataOutputStream out;

	public PacketWriter(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	private static SQLException failed(IOException e)
	{
		return new SQLException(e.toString(), ConversionContext.DEFAULT_STATE, 0, e);
	}

	public void writeInt(int value) throws SQLException
	{
		try
		{
			out.writeInt(value);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public void writeLong(long value) throws SQLException
	{
		try
		{
			out.writeLong(value);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public void writeBoolean(boolean value) throws SQLException
	{
		try
		{
			out.writeBoolean(value);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	/** Writes the bytes only; the reader must know the count. */
	public void writeBytes(byte[] data, int offset, int length) throws SQLException
	{
		try
		{
			out.write(data, offset, length);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	public void writeString(String value) throws SQLException
	{
		if (value == null)
		{
			writeInt(-1);
			return;
		}
		writeInt(value.length());
		try
		{
			out.writeChars(value);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	/** Writes the rest of the stream, length first; closes it when close is set. */
	public void writeBinaryStream(InputStream in, boolean close) throws SQLException
	{
		if (in == null)
		{
			writeInt(-1);
			return;
		}
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0)
				buf.write(chunk, 0, n);
			if (close)
				in.close();
			writeInt(buf.size());
			buf.writeTo(out);
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}

	/** Writes the rest of the characters, count first. */
	public void writeCharacterStream(Reader in) throws SQLException
	{
		if (in == null)
		{
			writeInt(-1);
			return;
		}
		try
		{
			StringBuilder sb = new StringBuilder();
			char[] chunk = new char[4096];
			int n;
			while ((n = in.read(chunk)) > 0)
				sb.append(chunk, 0, n);
			writeString(sb.toString());
		}
		catch (IOException e)
		{
			throw failed(e);
		}
	}
}
