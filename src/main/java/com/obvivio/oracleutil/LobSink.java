package com.obvivio.oracleutil;

/**
 * A place that takes the bytes of a LOB or LONG value as they are read, at 0-based positions.
 */
public interface LobSink
{
	/** Stores len bytes of data from offset at the position pos of the value. */
	void write(long pos, byte[] data, int offset, int len) throws NetException;
}
