package com.obvivio.oracleutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A growable byte area kept in 64 KB chunks, so that a large area is never copied to grow;
 * bytes are written and read at 0-based positions.
 */
public class ChunkBuffer implements ByteSink
{
	private static final int CHUNK_SIZE = 65536;

	private final ArrayList<byte[]> chunks = new ArrayList<byte[]>();

	public void write(int pos, byte[] data, int offset, int len)
	{
		while (len > 0)
		{
			int index = pos / CHUNK_SIZE;
			while (chunks.size() <= index)
				chunks.add(new byte[CHUNK_SIZE]);
			int start = pos % CHUNK_SIZE;
			int count = Math.min(len, CHUNK_SIZE - start);
			System.arraycopy(data, offset, chunks.get(index), start, count);
			pos += count;
			offset += count;
			len -= count;
		}
	}

	/**
	 * Copies len stored bytes from the position pos into target at offset (bytes never written
	 * read as 0).
	 */
	public void read(int pos, byte[] target, int offset, int len)
	{
		while (len > 0)
		{
			int index = pos / CHUNK_SIZE;
			int start = pos % CHUNK_SIZE;
			int count = Math.min(len, CHUNK_SIZE - start);
			if (index < chunks.size())
				System.arraycopy(chunks.get(index), start, target, offset, count);
			else
				Arrays.fill(target, offset, offset + count, (byte) 0);
			pos += count;
			offset += count;
			len -= count;
		}
	}

	/** Drops every stored byte. */
	public void clear()
	{
		chunks.clear();
	}
}
