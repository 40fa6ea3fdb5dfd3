package com.obvivio.oracleutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The bytes of a LOB, LONG RAW or object value held in memory, written at 0-based positions
 * (a write past the end grows the value; a gap reads as 0) up to a maximum length.
 */
public class LobBuffer implements LobSink
{
	private final long maxLength;
	private byte[] data = new byte[256];
	private int length;

	public LobBuffer(long maxLength)
	{
		this.maxLength = maxLength;
	}

	/** The number of bytes in the value. */
	public long length()
	{
		return length;
	}

	/** Empties the value. */
	public void clear()
	{
		length = 0;
	}

	/** Cuts the value to newLength bytes; it cannot be made longer. */
	public void truncate(long newLength) throws NetException
	{
		if (newLength < 0 || newLength > length)
			throw new NetException(7123, String.valueOf(newLength));
		length = (int) newLength;
	}

	public void write(long pos, byte[] bytes, int offset, int len) throws NetException
	{
		int end = ensure(pos, len);
		System.arraycopy(bytes, offset, data, (int) pos, len);
		length = Math.max(length, end);
	}

	public void writeBytes(long pos, byte[] bytes) throws NetException
	{
		write(pos, bytes, 0, bytes.length);
	}

	public void writeByte(long pos, byte value) throws NetException
	{
		int end = ensure(pos, 1);
		data[(int) pos] = value;
		length = Math.max(length, end);
	}

	/** Writes everything that in holds, starting at pos. */
	public void writeStream(long pos, InputStream in) throws NetException
	{
		byte[] chunk = new byte[8192];
		try
		{
			for (int n = in.read(chunk); n >= 0; n = in.read(chunk))
			{
				write(pos, chunk, 0, n);
				pos += n;
			}
		}
		catch (IOException e)
		{
			throw new NetException(7121, e.getMessage());
		}
	}

	/** A stream of the value's bytes as they are now. */
	public InputStream toStream()
	{
		return new ByteArrayInputStream(data, 0, length);
	}

	/** Makes room for len bytes at pos, zero-filling any gap; returns the end position. */
	private int ensure(long pos, int len) throws NetException
	{
		long end = pos + len;
		if (pos < 0 || end > maxLength || end > Integer.MAX_VALUE - 8)
			throw new NetException(7122, String.valueOf(end));
		if (end > data.length)
		{
			byte[] larger = new byte[(int) Math.min(Math.max(end, 2L * data.length), Integer.MAX_VALUE - 8)];
			System.arraycopy(data, 0, larger, 0, length);
			data = larger;
		}
		if (pos > length)
			Arrays.fill(data, length, (int) pos, (byte) 0);
		return (int) end;
	}
}
