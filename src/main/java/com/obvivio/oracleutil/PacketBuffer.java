package com.obvivio.oracleutil;

/**
 * A growable byte area that an object or collection image is built in, written at 0-based
 * positions (so that a length written first can be patched later).
 */
public class PacketBuffer
{
	private byte[] data = new byte[512];

	public void putByte(int pos, byte value)
	{
		ensure(pos + 1);
		data[pos] = value;
	}

	public void putBytes(int pos, byte[] bytes)
	{
		putRange(pos, bytes, 0, bytes.length);
	}

	public void putRange(int pos, byte[] bytes, int offset, int len)
	{
		ensure(pos + len);
		System.arraycopy(bytes, offset, data, pos, len);
	}

	/** Puts value as four big-endian bytes. */
	public void putInt(int pos, int value)
	{
		ensure(pos + 4);
		data[pos] = (byte) (value >> 24);
		data[pos + 1] = (byte) (value >> 16);
		data[pos + 2] = (byte) (value >> 8);
		data[pos + 3] = (byte) value;
	}

	/** The first length bytes written. */
	public byte[] toBytes(int length)
	{
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}

	private void ensure(int end)
	{
		if (end > data.length)
		{
			byte[] larger = new byte[Math.max(end, 2 * data.length)];
			System.arraycopy(data, 0, larger, 0, data.length);
			data = larger;
		}
	}
}
