package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * A character LOB on the server, reached by position (1-based); ClobWrapper builds the JDBC Clob
 * methods on these operations.
 */
public abstract class AbstractLob
{
	private static String footprint = "$Revision: #1 $";

	/** The error factory of the connection the LOB belongs to. */
	protected ConversionContext errors;

	protected AbstractLob(ConversionContext errors)
	{
		this.errors = errors;
	}

	/** The size of a LOB chunk on the server, in characters; reads and writes use multiples of it. */
	public abstract long getChunkSize();

	/** Whether the LOB can still be used. */
	public abstract boolean isValid();

	/** The 1-based position of substring at or after offset, or -1 when it is not found. */
	public abstract long indexOf(String substring, long offset) throws SQLException;

	/** The length in characters. */
	public abstract long length() throws SQLException;

	/** Releases the LOB (a temporary one is freed on the server). */
	public abstract void close() throws SQLException;

	/**
	 * Reads up to length characters from the 1-based position offset into b at index and returns
	 * the number read.
	 */
	public abstract int read(char[] b, int index, long offset, int length) throws SQLException;

	/** Cuts the LOB to length characters. */
	public abstract void truncate(long length) throws SQLException;

	/**
	 * Writes size characters of buffer from offset at the 1-based position and returns
	 * the number written.
	 */
	public abstract int write(long position, char[] buffer, int offset, int size) throws SQLException;
}
