package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.ConversionBuffer;
import com.obvivio.oracleutil.NetException;

/**
 * Takes the pieces of a character value as the packet reader meets them (PacketReader
 * readDecodedChunks) and stores them decoded.
 */
public interface ChunkDecoder
{
	/**
	 * Decodes len bytes of src from pos through buffer and stores the characters at the 0-based
	 * position offset of the value. Sets consumed[0] to the number of input bytes used and returns
	 * the number of characters stored.
	 */
	int decode(long offset, byte[] src, int pos, int len, ConversionBuffer buffer, int[] consumed)
		throws NetException;
}
