package com.obvivio.oracleutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts between Java chars and the bytes of one Oracle character set, backed by a
 * java.nio.charset.Charset. Malformed input and characters the set cannot hold are replaced.
 */
public class CharacterConverter
{
	/** The empty string, returned for empty values. */
	public static final String EMPTY_STRING = "";

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Oracle character set names and the Java charsets that hold the same characters. */
	private static final Map<String, String> ORACLE_NAMES = new HashMap<String, String>();

	static
	{
		String[] pairs = {
			"US7ASCII", "US-ASCII", "WE8ISO8859P1", "ISO-8859-1", "WE8ISO8859P15", "ISO-8859-15",
			"WE8MSWIN1252", "windows-1252", "EE8ISO8859P2", "ISO-8859-2", "EE8MSWIN1250", "windows-1250",
			"SE8ISO8859P3", "ISO-8859-3", "NEE8ISO8859P4", "ISO-8859-4", "CL8ISO8859P5", "ISO-8859-5",
			"CL8MSWIN1251", "windows-1251", "CL8KOI8R", "KOI8-R", "AR8ISO8859P6", "ISO-8859-6",
			"AR8MSWIN1256", "windows-1256", "EL8ISO8859P7", "ISO-8859-7", "EL8MSWIN1253", "windows-1253",
			"IW8ISO8859P8", "ISO-8859-8", "IW8MSWIN1255", "windows-1255", "WE8ISO8859P9", "ISO-8859-9",
			"TR8MSWIN1254", "windows-1254", "BLT8MSWIN1257", "windows-1257", "VN8MSWIN1258", "windows-1258",
			"TH8TISASCII", "TIS-620", "US8PC437", "IBM437", "WE8PC850", "IBM850", "WE8EBCDIC37", "IBM037",
			"WE8EBCDIC500", "IBM500", "JA16SJIS", "Shift_JIS", "JA16SJISTILDE", "windows-31j",
			"JA16EUC", "EUC-JP", "JA16EUCTILDE", "EUC-JP", "ZHS16GBK", "GBK", "ZHS32GB18030", "GB18030",
			"ZHT16BIG5", "Big5", "ZHT16MSWIN950", "x-windows-950", "ZHT16HKSCS", "Big5-HKSCS",
			"ZHT32EUC", "x-EUC-TW", "KO16KSC5601", "EUC-KR", "KO16MSWIN949", "x-windows-949",
			"AL32UTF8", "UTF-8", "UTF8", "UTF-8", "AL16UTF16", "UTF-16BE", "ORACLE_SJIS", "Shift_JIS",
			"CUSTOM_ICU_SJIS", "windows-31j", "CUSTOM_ICU_SJIS_MS932_BIAS", "windows-31j" };
		for (int i = 0; i < pairs.length; i += 2)
			ORACLE_NAMES.put(pairs[i], pairs[i + 1]);
	}

	/** The charset the conversions use; subclasses may switch it (UnicodeConverter). */
	protected Charset charset;
	private ConversionBuffer spareBuffer;

	protected CharacterConverter(Charset charset)
	{
		this.charset = charset;
	}

	/**
	 * The converter for an Oracle character set name (AL32UTF8, WE8MSWIN1252, ...); a name that
	 * is not an Oracle name is tried as a Java charset name. options: 0 (the only value callers
	 * pass; it is not used).
	 */
	public static CharacterConverter forName(String name, int options) throws NetException
	{
		String javaName = name == null ? null : ORACLE_NAMES.get(name.toUpperCase(Locale.ROOT));
		return create(javaName != null ? javaName : name, name);
	}

	/**
	 * The converter for a Java charset name (UTF-8, windows-1252, SJIS, ...); a name Java does not
	 * know is tried as an Oracle character set name. options: 0 (the only value callers pass; it
	 * is not used).
	 */
	public static CharacterConverter forCharset(String name, int options) throws NetException
	{
		String javaName = name;
		if (name == null || !Charset.isSupported(name))
			javaName = name == null ? null : ORACLE_NAMES.get(name.toUpperCase(Locale.ROOT));
		return create(javaName, name);
	}

	private static CharacterConverter create(String javaName, String name) throws NetException
	{
		Charset cs;
		try
		{
			cs = Charset.forName(javaName);
		}
		catch (RuntimeException e)
		{
			throw new NetException(7033, "character set " + name);
		}
		if (cs.equals(StandardCharsets.UTF_8))
			return new Utf8Converter();
		if (cs.equals(StandardCharsets.UTF_16BE))
			return new UnicodeConverter();
		if (!cs.canEncode())
			throw new NetException(7033, "character set " + name);
		return new CharacterConverter(cs);
	}

	/**
	 * The most bytes one Java char can take in this character set (3 for UTF-8, 2 for UTF-16).
	 */
	public int getMaxBytesPerChar()
	{
		return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
	}

	/**
	 * Encodes len chars of src into dst at dstOffset and returns the number of bytes written.
	 */
	public int encode(char[] src, int offset, int len, byte[] dst, int dstOffset) throws NetException
	{
		CharsetEncoder encoder = charset.newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer out = ByteBuffer.wrap(dst, dstOffset, dst.length - dstOffset);
		CoderResult result = encoder.encode(CharBuffer.wrap(src, offset, len), out, true);
		if (result.isUnderflow())
			result = encoder.flush(out);
		if (result.isOverflow())
			throw new NetException(7120);
		return out.position() - dstOffset;
	}

	public byte[] encode(char[] src, int offset, int len) throws NetException
	{
		byte[] buffer = new byte[len * getMaxBytesPerChar()];
		int count = encode(src, offset, len, buffer, 0);
		return count == buffer.length ? buffer : copy(buffer, count);
	}

	public byte[] encode(String text) throws NetException
	{
		return encode(text.toCharArray(), 0, text.length());
	}

	/** Encodes text into dst at dstOffset and returns the number of bytes written. */
	public int encode(String text, byte[] dst, int dstOffset) throws NetException
	{
		return encode(text.toCharArray(), 0, text.length(), dst, dstOffset);
	}

	/** The bytes of text in this character set (the same as encode(String)). */
	public byte[] toBytes(String text) throws NetException
	{
		return encode(text);
	}

	/**
	 * Decodes len bytes of src into dst at dstOffset and returns the number of chars written.
	 * dst must have room for len chars (len / 2 for UTF-16).
	 */
	public int decode(byte[] src, int offset, int len, char[] dst, int dstOffset) throws NetException
	{
		CharsetDecoder decoder = newDecoder();
		CharBuffer out = CharBuffer.wrap(dst, dstOffset, dst.length - dstOffset);
		CoderResult result = decoder.decode(ByteBuffer.wrap(src, offset, len), out, true);
		if (result.isUnderflow())
			result = decoder.flush(out);
		if (result.isOverflow())
			throw new NetException(7120);
		return out.position() - dstOffset;
	}

	public String decode(byte[] src, int offset, int len) throws NetException
	{
		if (len == 0)
			return EMPTY_STRING;
		char[] chars = new char[(int) Math.ceil(len * (double) newDecoder().maxCharsPerByte()) + 1];
		int count = decode(src, offset, len, chars, 0);
		return new String(chars, 0, count);
	}

	/** A reader of the characters that the bytes of in encode. */
	public Reader getReader(InputStream in)
	{
		return new InputStreamReader(in, newDecoder());
	}

	/** The characters that the bytes of in encode, read in full, as a reader. */
	public Reader toCharacterStream(InputStream in) throws NetException
	{
		byte[] data = readAll(in);
		return new StringReader(decode(data, 0, data.length));
	}

	/**
	 * The characters that the bytes of in encode, read in full, as ASCII bytes: a character
	 * outside ASCII (a surrogate pair counts as one) becomes '?'.
	 */
	public InputStream toAsciiStream(InputStream in) throws NetException
	{
		byte[] data = readAll(in);
		String text = decode(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1)))
				i++;
			out.write(c < 0x80 ? c : '?');
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static byte[] readAll(InputStream in) throws NetException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n = in.read(chunk); n >= 0; n = in.read(chunk))
				out.write(chunk, 0, n);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new NetException(7121, e.getMessage());
		}
	}

	/**
	 * A buffer that decodes a value arriving in pieces (see ConversionBuffer); give it back with
	 * release when the value is done.
	 */
	public synchronized ConversionBuffer getBuffer()
	{
		ConversionBuffer buffer = spareBuffer;
		spareBuffer = null;
		if (buffer == null)
			buffer = new ConversionBuffer(newDecoder());
		return buffer;
	}

	/** Takes back a buffer from getBuffer, to be reused by the next getBuffer. */
	public synchronized void release(ConversionBuffer buffer)
	{
		buffer.reset();
		spareBuffer = buffer;
	}

	/** Drops the kept conversion buffer, e.g. when the connection is reset for reuse. */
	public synchronized void reset()
	{
		spareBuffer = null;
	}

	/** len bytes of data from offset as upper-case hex digits, two per byte. */
	public static String bytesToString(byte[] data, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			chars[2 * i] = HEX[(data[offset + i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[data[offset + i] & 0x0F];
		}
		return new String(chars);
	}

	/** The first count bytes of data as upper-case hex digits (bytesToString). */
	public static String bufferToString(byte[] data, int count)
	{
		return bytesToString(data, 0, count);
	}

	/** A decoder of this character set that replaces malformed input. */
	protected CharsetDecoder newDecoder()
	{
		return charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	private static byte[] copy(byte[] buffer, int count)
	{
		byte[] result = new byte[count];
		System.arraycopy(buffer, 0, result, 0, count);
		return result;
	}
}
