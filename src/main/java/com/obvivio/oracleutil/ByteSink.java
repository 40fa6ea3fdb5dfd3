package com.obvivio.oracleutil;

/**
 * A place that takes bytes at given positions (e.g. the data area of a row buffer).
 */
public interface ByteSink
{
	/** Stores len bytes of data from offset at the position pos of this sink. */
	void write(int pos, byte[] data, int offset, int len) throws NetException;
}
