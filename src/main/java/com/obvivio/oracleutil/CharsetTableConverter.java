/*
 * Builds a Charset from a text mapping table and hands it to the CharacterConverter base. load
 * reads the table, drops comments and skips lines not of the form "0x.. 0x..", and passes each
 * pair to TableCharset.map. map fills the byte-to-char arrays and the char-to-code array that the
 * charset's decoders and encoders read. A read failure or a bad hex number becomes NetException
 * 7032 naming the table.
 */
package com.obvivio.oracleutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The converter for a code page that Java does not know, read from a table file (a path, else a
 * resource beside this class). The table has the layout of the Unicode mapping files: one
 * mapping a line, "0xBB 0xUUUU" (a byte, or "0xBBBB" for a two-byte code, then its Unicode char),
 * '#' starts a comment. Unmapped bytes decode as U+FFFD, unmapped chars encode as '?'.
 */
public class CharsetTableConverter extends CharacterConverter
{
	public CharsetTableConverter(String tableName) throws NetException
	{
		super(load(tableName));
	}

	private static Charset load(String tableName) throws NetException
	{
		try
		{
			File file = new File(tableName);
			// An existing file path is used first; otherwise the name is looked up as a class
			// resource, which yields null when absent.
			InputStream in = file.isFile() ? new FileInputStream(file)
				: CharsetTableConverter.class.getResourceAsStream(tableName);
			if (in == null)
				throw new NetException(7032, tableName);
			// Characters other than letters, digits and . : _ - become '_' to satisfy Charset name
			// rules, e.g. "tables/x 1.txt" gives "x-table-tables_x_1.txt".
			TableCharset charset = new TableCharset(tableName.replaceAll("[^A-Za-z0-9.:_-]", "_"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					int hash = line.indexOf('#');
					// Text after '#' is cut before splitting on whitespace, so "0x41 0x0041 # A"
					// yields two fields.
					String[] fields = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
					if (fields.length >= 2 && fields[0].startsWith("0x") && fields[1].startsWith("0x"))
						charset.map(Integer.parseInt(fields[0].substring(2), 16), Integer.parseInt(fields[1].substring(2), 16));
				}
			}
			finally
			{
				reader.close();
			}
			return charset;
		}
		catch (IOException e)
		{
			throw new NetException(7032, tableName);
		}
		catch (NumberFormatException e)
		{
			throw new NetException(7032, tableName);
		}
	}

	/** A single- or double-byte charset defined by a mapping table. */
	private static final class TableCharset extends Charset
	{
		private final char[] singleBytes = new char[256];
		/**
		 * Marks bytes that start a two-byte code; the decoder reads the code size from this.
		 */
		private final boolean[] leadBytes = new boolean[256];
		private char[] doubleBytes;
		/**
		 * Reverse map from a Unicode char to its code, -1 where no code maps to it.
		 */
		private final int[] toCode = new int[65536];

		TableCharset(String name)
		{
			super("x-table-" + name, null);
			Arrays.fill(singleBytes, '\uFFFD');
			Arrays.fill(toCode, -1);
		}

		void map(int code, int unicode)
		{
			// Values above 0xFFFF would overrun the 65536-entry arrays, so such lines are ignored.
			if (code > 0xFFFF || unicode > 0xFFFF)
				return;
			if (code > 0xFF)
			{
				if (doubleBytes == null)
				{
					doubleBytes = new char[65536];
					Arrays.fill(doubleBytes, '\uFFFD');
				}
				leadBytes[code >> 8] = true;
				doubleBytes[code] = (char) unicode;
			}
			else
				singleBytes[code] = (char) unicode;
			// The first code listed for a char wins, so when two codes decode to one char,
			// encoding uses the earlier line.
			if (toCode[unicode] < 0)
				toCode[unicode] = code;
		}

		@Override
		public boolean contains(Charset other)
		{
			return other == this;
		}

		@Override
		public CharsetDecoder newDecoder()
		{
			return new CharsetDecoder(this, 1, 1)
			{
				@Override
				protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
				{
					while (in.hasRemaining())
					{
						// The first byte is read without moving the position; a lead byte whose
						// second byte has not arrived returns UNDERFLOW and stays unread.
						int b = in.get(in.position()) & 0xFF;
						int size = leadBytes[b] ? 2 : 1;
						if (in.remaining() < size)
							return CoderResult.UNDERFLOW;
						if (!out.hasRemaining())
							return CoderResult.OVERFLOW;
						char c = size == 1 ? singleBytes[b] : doubleBytes[(b << 8) | (in.get(in.position() + 1) & 0xFF)];
						// U+FFFD marks an unmapped code, so a code mapped to U+FFFD also decodes
						// as unmappable.
						if (c == '\uFFFD')
							return CoderResult.unmappableForLength(size);
						in.position(in.position() + size);
						out.put(c);
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}

		@Override
		public CharsetEncoder newEncoder()
		{
			// Two bytes per char are allowed only if a two-byte code was mapped before this
			// encoder was made.
			return new CharsetEncoder(this, 1, doubleBytes == null ? 1 : 2)
			{
				@Override
				public boolean isLegalReplacement(byte[] replacement)
				{
					return true;
				}

				@Override
				protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
				{
					while (in.hasRemaining())
					{
						int code = toCode[in.get(in.position())];
						if (code < 0)
							return CoderResult.unmappableForLength(1);
						int size = code > 0xFF ? 2 : 1;
						if (out.remaining() < size)
							return CoderResult.OVERFLOW;
						if (size == 2)
							out.put((byte) (code >> 8));
						out.put((byte) code);
						in.position(in.position() + 1);
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}
	}
}
