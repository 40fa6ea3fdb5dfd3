package com.obvivio.jdbc.oracle;

/**
 * Estimates the bytes one bulk-load row of the given columns takes in the direct-path row stream,
 * to size the row buffer.
 */
public final class RowSizeEstimator
{
	private static String footprint = "$Revision: #1 $";

	/** Row header: row type byte and the 2-byte row length. */
	static final int ROW_HEADER = 3;

	private RowSizeEstimator()
	{
	}

	/**
	 * Row header, one count byte (and a marker byte) per group of 255 columns, and per column its
	 * length prefix plus its largest size; shortPrefixes selects the 1-byte prefixes of values up
	 * to 250 bytes (stream version 300) instead of 2-byte ones.
	 */
	public static int estimate(ColumnDescriptor[] columns, boolean shortPrefixes)
	{
		long total = ROW_HEADER;
		int groups = (columns.length + 254) / 255;
		total += groups * 2L;
		for (int i = 0; i < columns.length; i++)
		{
			int size = columns[i].getMaxLength();
			if (size < 0)
				size = 0;
			int prefix = shortPrefixes ? (size <= 250 ? 1 : 3) : 2;
			total += prefix + size;
		}
		return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
	}
}
