package com.obvivio.oracleutil;

/**
 * Conversions between chars and the fixed-width encodings of CLOB data (UTF-16 in either byte
 * order, Latin-1), and to hex digits.
 */
public final class StringUtil
{
	private static final byte[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private StringUtil()
	{
	}

	/** Decodes byteCount bytes of UTF-16LE into chars at charOffset (an odd last byte is dropped). */
	public static void decodeUtf16LE(byte[] bytes, int byteOffset, char[] chars, int charOffset, int byteCount)
	{
		for (int i = 0; i < byteCount / 2; i++)
			chars[charOffset + i] = (char) ((bytes[byteOffset + 2 * i] & 0xFF) | (bytes[byteOffset + 2 * i + 1] & 0xFF) << 8);
	}

	/** Decodes byteCount bytes of UTF-16BE into chars at charOffset (an odd last byte is dropped). */
	public static void decodeUtf16BE(byte[] bytes, int byteOffset, char[] chars, int charOffset, int byteCount)
	{
		for (int i = 0; i < byteCount / 2; i++)
			chars[charOffset + i] = (char) ((bytes[byteOffset + 2 * i] & 0xFF) << 8 | (bytes[byteOffset + 2 * i + 1] & 0xFF));
	}

	/** Decodes byteCount bytes of ISO-8859-1 into chars at charOffset, one char per byte. */
	public static void decodeLatin1(byte[] bytes, int byteOffset, char[] chars, int charOffset, int byteCount)
	{
		for (int i = 0; i < byteCount; i++)
			chars[charOffset + i] = (char) (bytes[byteOffset + i] & 0xFF);
	}

	/** count chars from offset as UTF-16BE, high byte first. */
	public static byte[] encodeUtf16BE(char[] chars, int offset, int count)
	{
		byte[] bytes = new byte[2 * count];
		for (int i = 0; i < count; i++)
		{
			bytes[2 * i] = (byte) (chars[offset + i] >> 8);
			bytes[2 * i + 1] = (byte) chars[offset + i];
		}
		return bytes;
	}

	/** count chars from offset as UTF-16LE, low byte first. */
	public static byte[] encodeUtf16LE(char[] chars, int offset, int count)
	{
		byte[] bytes = new byte[2 * count];
		for (int i = 0; i < count; i++)
		{
			bytes[2 * i] = (byte) chars[offset + i];
			bytes[2 * i + 1] = (byte) (chars[offset + i] >> 8);
		}
		return bytes;
	}

	/**
	 * Writes each byte of data as two upper-case ASCII hex digits into hex, from index 0 (0x3C
	 * gives '3', 'C'); hex needs room for 2 * data.length bytes.
	 */
	public static void toHexBytes(byte[] data, byte[] hex)
	{
		for (int i = 0; i < data.length; i++)
		{
			hex[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
		}
	}
}
