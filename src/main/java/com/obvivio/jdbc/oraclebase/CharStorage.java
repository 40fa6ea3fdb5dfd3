package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.ConversionBuffer;
import com.obvivio.oracleutil.NetException;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The characters of a LONG value held in memory, up to a maximum length; filled from the network
 * as decoded chunks, from a Reader or from char arrays, and read back by position or as a Reader.
 */
public class CharStorage implements ChunkDecoder
{
	private static String footprint = "$Revision: #1 $";

	private final long maxLength;
	private final ConversionContext errors;
	private char[] data = new char[256];
	private int length;

	public CharStorage(int maxLength, ConversionContext errors)
	{
		this.maxLength = maxLength;
		this.errors = errors;
	}

	/** The number of characters held. */
	public long length()
	{
		return length;
	}

	/** Cuts the value to newLength characters; a longer length than held leaves it as it is. */
	public void truncate(long newLength) throws SQLException
	{
		if (newLength < 0)
			throw errors.createException(7161, new String[] { String.valueOf(newLength), "0" });
		if (newLength < length)
			length = (int) newLength;
	}

	/** Makes room for size characters, failing past the maximum length. */
	private void ensureCapacity(long size) throws SQLException
	{
		if (size > maxLength || size > Integer.MAX_VALUE - 8)
			throw errors.createException(7160, new String[] { String.valueOf(size) });
		if (size > data.length)
		{
			long grown = Math.max(size, Math.min((long) data.length * 2, Integer.MAX_VALUE - 8));
			char[] larger = new char[(int) grown];
			System.arraycopy(data, 0, larger, 0, length);
			data = larger;
		}
	}

	/** Stores chars at the 0-based position pos (at most the current length). */
	public void write(long pos, char[] chars) throws SQLException
	{
		write(pos, chars, 0, chars.length);
	}

	public void write(long pos, char[] chars, int offset, int len) throws SQLException
	{
		if (pos < 0 || pos > length)
			throw errors.createException(7161, new String[] { String.valueOf(pos), String.valueOf(len) });
		ensureCapacity(pos + len);
		System.arraycopy(chars, offset, data, (int) pos, len);
		if (pos + len > length)
			length = (int) (pos + len);
	}

	/** Appends everything the reader gives, to its end. */
	public void load(Reader reader) throws SQLException
	{
		char[] chunk = new char[4096];
		try
		{
			int n;
			while ((n = reader.read(chunk)) > 0)
				write(length, chunk, 0, n);
		}
		catch (IOException e)
		{
			throw errors.createException(e);
		}
	}

	/** A Reader over the characters held now. */
	public Reader openReader()
	{
		return new CharArrayReader(data, 0, length);
	}

	/**
	 * Copies up to len characters from the 1-based position pos into dst at dstOffset and returns
	 * the number copied (0 past the end).
	 */
	public int getChars(char[] dst, int dstOffset, long pos, int len) throws SQLException
	{
		if (pos < 1)
			throw errors.createException(7161, new String[] { String.valueOf(pos), String.valueOf(len) });
		long start = pos - 1;
		if (start >= length)
			return 0;
		int n = (int) Math.min(len, length - start);
		System.arraycopy(data, (int) start, dst, dstOffset, n);
		return n;
	}

	@Override
	public int decode(long offset, byte[] src, int pos, int len, ConversionBuffer buffer, int[] consumed)
		throws NetException
	{
		// Every byte goes into the conversion buffer; bytes of an unfinished character stay there
		// until the next piece. Each byte gives at most one char, plus what was kept (a few bytes).
		long needed = offset + len + 16;
		if (needed > maxLength + 16 || needed > Integer.MAX_VALUE - 8)
			throw new NetException(7160, String.valueOf(offset + len));
		try
		{
			ensureCapacity(Math.min(needed, maxLength));
		}
		catch (SQLException e)
		{
			throw new NetException(7160, String.valueOf(needed));
		}
		int written = buffer.flush(src, pos, len, data, (int) offset, data.length - (int) offset, false);
		if (offset + written > length)
			length = (int) (offset + written);
		consumed[0] = len;
		return written;
	}
}
