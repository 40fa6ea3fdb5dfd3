/*
 * Stand-in for an Oracle database server (test support, not part of the driver): writes the
 * encodings the driver's PacketReader reads.
 */
package stubs.oracle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds one server reply. */
class TtcOut
{
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** Chunk lengths of long byte strings are B4 values instead of one byte. */
	boolean encrypted;

	TtcOut u8(int v)
	{
		out.write(v);
		return this;
	}

	TtcOut u16(int v)
	{
		return u8(v >> 8).u8(v);
	}

	TtcOut u32(int v)
	{
		return u16(v >>> 16).u16(v);
	}

	TtcOut u16le(int v)
	{
		return u8(v).u8(v >> 8);
	}

	TtcOut raw(byte[] b)
	{
		out.write(b, 0, b.length);
		return this;
	}

	TtcOut zeros(int n)
	{
		for (int i = 0; i < n; i++)
			out.write(0);
		return this;
	}

	/** A signed int with a length indicator: the byte count (0x80 added for a negative value), then big-endian bytes. */
	TtcOut sb(long v)
	{
		long m = Math.abs(v);
		int n = 0;
		for (long t = m; t != 0; t >>>= 8)
			n++;
		u8(v < 0 ? 0x80 | n : n);
		for (int i = n - 1; i >= 0; i--)
			u8((int) (m >>> (8 * i)));
		return this;
	}

	/** A length-prefixed byte string: [len][bytes] up to 252 bytes, else FE, chunks, 00. */
	TtcOut clr(byte[] b)
	{
		if (b == null || b.length == 0)
			return u8(0);
		if (b.length <= 252)
			return u8(b.length).raw(b);
		u8(0xFE);
		for (int off = 0; off < b.length; off += 252) {
			int n = Math.min(252, b.length - off);
			if (encrypted)
				sb(n);
			else
				u8(n);
			out.write(b, off, n);
		}
		return u8(0);
	}

	TtcOut clr(String s)
	{
		return clr(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	byte[] bytes()
	{
		return out.toByteArray();
	}
}
