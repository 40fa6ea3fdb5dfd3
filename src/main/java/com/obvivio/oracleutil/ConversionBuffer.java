package com.obvivio.oracleutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;

/**
 * Decodes a value that arrives in pieces: bytes that end in the middle of a character, or that
 * did not fit in the caller's chars, are kept and decoded in front of the next piece. Obtained
 * from CharacterConverter.getBuffer.
 */
public class ConversionBuffer
{
	private final CharsetDecoder decoder;
	private byte[] pending = new byte[16];
	private int pendingLength;

	ConversionBuffer(CharsetDecoder decoder)
	{
		this.decoder = decoder;
	}

	/**
	 * Decodes the kept bytes followed by srcLength bytes of src into at most dstLength chars of
	 * dst at dstOffset and returns the number of chars written; what is left is kept for the next
	 * call. endOfInput ends the value: the rest is decoded (an incomplete character becomes a
	 * replacement char) and the buffer starts over. dst null only discards what is kept.
	 */
	public int flush(byte[] src, int srcOffset, int srcLength, char[] dst, int dstOffset, int dstLength, boolean endOfInput)
	{
		if (srcLength > 0)
		{
			if (pendingLength + srcLength > pending.length)
			{
				byte[] larger = new byte[Math.max(pending.length * 2, pendingLength + srcLength)];
				System.arraycopy(pending, 0, larger, 0, pendingLength);
				pending = larger;
			}
			System.arraycopy(src, srcOffset, pending, pendingLength, srcLength);
			pendingLength += srcLength;
		}
		if (dst == null)
		{
			if (endOfInput)
				reset();
			return 0;
		}
		ByteBuffer in = ByteBuffer.wrap(pending, 0, pendingLength);
		CharBuffer out = CharBuffer.wrap(dst, dstOffset, dstLength);
		decoder.decode(in, out, endOfInput);
		boolean done = !in.hasRemaining();
		if (endOfInput && done)
			done = decoder.flush(out).isUnderflow();
		int written = out.position() - dstOffset;
		pendingLength = in.remaining();
		System.arraycopy(pending, in.position(), pending, 0, pendingLength);
		if (endOfInput && done)
			reset();
		return written;
	}

	/** Forgets the kept bytes and the decoder state. */
	void reset()
	{
		pendingLength = 0;
		decoder.reset();
	}
}
