package com.obvivio.oracleutil;

import java.nio.charset.StandardCharsets;

/**
 * The converter for the Oracle national character set AL16UTF16: two big-endian bytes per Java
 * char. In UTF-16 mode (the default, useUtf16) an unpaired surrogate is encoded as a replacement
 * char; in UCS-2 mode (useUcs2) every char is copied as it is.
 */
public class UnicodeConverter extends CharacterConverter
{
	private boolean ucs2;

	public UnicodeConverter()
	{
		super(StandardCharsets.UTF_16BE);
	}

	/** Copies each char as two bytes, surrogates included, without checking pairs. */
	public void useUcs2()
	{
		ucs2 = true;
	}

	/** Encodes proper UTF-16: surrogates must come in pairs. */
	public void useUtf16()
	{
		ucs2 = false;
	}

	@Override
	public int getMaxBytesPerChar()
	{
		return 2;
	}

	@Override
	public int encode(char[] src, int offset, int len, byte[] dst, int dstOffset) throws NetException
	{
		if (!ucs2)
			return super.encode(src, offset, len, dst, dstOffset);
		if (dst.length - dstOffset < 2 * len)
			throw new NetException(7120);
		for (int i = 0; i < len; i++)
		{
			dst[dstOffset + 2 * i] = (byte) (src[offset + i] >> 8);
			dst[dstOffset + 2 * i + 1] = (byte) src[offset + i];
		}
		return 2 * len;
	}

	@Override
	public int decode(byte[] src, int offset, int len, char[] dst, int dstOffset) throws NetException
	{
		if (!ucs2)
			return super.decode(src, offset, len, dst, dstOffset);
		int count = len / 2;
		if (dst.length - dstOffset < count)
			throw new NetException(7120);
		for (int i = 0; i < count; i++)
			dst[dstOffset + i] = (char) (((src[offset + 2 * i] & 0xFF) << 8) | (src[offset + 2 * i + 1] & 0xFF));
		return count;
	}
}
