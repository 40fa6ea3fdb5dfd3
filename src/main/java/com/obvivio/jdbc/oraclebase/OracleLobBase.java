package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * A binary LOB (BLOB or BFILE) on the server, reached by position (1-based); BlobStream builds the
 * JDBC Blob methods on these operations.
 */
public abstract class OracleLobBase
{
	private static String footprint = "$Revision: #1 $";

	/** The error factory of the connection the LOB belongs to. */
	protected ConversionContext errorMapper;

	protected OracleLobBase(ConversionContext errorMapper)
	{
		this.errorMapper = errorMapper;
	}

	/** The size of a LOB chunk on the server, in bytes; reads and writes use multiples of it. */
	public abstract long getChunkSize();

	/** Whether the bytes can be read as a stream. */
	public abstract boolean isStreamable();

	/** Whether reads and writes may start at any position. */
	public abstract boolean isRandomAccess();

	/** The 1-based position of pattern at or after offset, or -1 when it is not found. */
	public abstract long findPattern(byte[] pattern, long offset) throws SQLException;

	/** The length in bytes. */
	public abstract long getLength() throws SQLException;

	/** Releases the LOB. */
	public abstract void free() throws SQLException;

	/**
	 * Reads up to len bytes from the 1-based position offset into buf at off and returns the
	 * number read.
	 */
	public abstract int readRange(byte[] buf, int off, long offset, int len) throws SQLException;

	/** Cuts the LOB to newSize bytes. */
	public abstract void truncate(long newSize) throws SQLException;

	/**
	 * Writes len bytes of buf from off at the 1-based position offset and returns the number
	 * written.
	 */
	public abstract int writeBytes(long offset, byte[] buf, int off, int len) throws SQLException;
}
