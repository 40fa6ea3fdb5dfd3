/*
 * Stand-in for an Oracle database server (test support, not part of the driver): reads the
 * encodings the driver's NetDataWriter writes.
 */
package stubs.oracle;

import java.io.ByteArrayOutputStream;

/** A cursor over the payload of one client request. */
class TtcIn
{
	final byte[] buf;
	int pos;
	/** Chunk lengths are UB values instead of one byte (compile-time caps [37] & 0x20). */
	boolean encrypted;

	TtcIn(byte[] buf)
	{
		this.buf = buf;
	}

	boolean more()
	{
		return pos < buf.length;
	}

	int u8()
	{
		return buf[pos++] & 0xFF;
	}

	int u16()
	{
		return (u8() << 8) | u8();
	}

	int u32()
	{
		return (u16() << 16) | u16();
	}

	/** The driver's variable-length int: 0, or a count byte and that many big-endian bytes. */
	long ub()
	{
		int n = u8();
		long v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | u8();
		return v;
	}

	int ubInt()
	{
		return (int) ub();
	}

	boolean bool()
	{
		return u8() != 0;
	}

	byte[] raw(int n)
	{
		byte[] b = new byte[n];
		System.arraycopy(buf, pos, b, 0, n);
		pos += n;
		return b;
	}

	void skip(int n)
	{
		pos += n;
	}

	/** A length-prefixed byte string: [len][bytes], or FE, chunks, 00. */
	byte[] clr()
	{
		int len = u8();
		if (len != 0xFE)
			return raw(len);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			int n = encrypted ? ubInt() : u8();
			if (n == 0)
				return out.toByteArray();
			out.write(buf, pos, n);
			pos += n;
		}
	}
}
