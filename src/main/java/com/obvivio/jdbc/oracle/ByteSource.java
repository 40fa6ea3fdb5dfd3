package com.obvivio.jdbc.oracle;

import com.obvivio.oracleutil.NetException;

/**
 * Bytes that can be copied out by position without being held in one array, such as a row
 * buffer handed to NetDataWriter.writeFrom.
 */
public interface ByteSource
{
	/** Copies length bytes starting at offset into target at targetOffset. */
	public void copyTo(int offset, byte[] target, int targetOffset, int length) throws NetException;
}
