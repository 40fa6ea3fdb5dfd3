/*
 * Holds two fixed byte sequences as public constants for use by other classes.
 */
package com.obvivio.jdbc.oracle.net8;

public class ProtocolConstants
{
	private static String footprint = "$Revision: #2 $";

	public static final byte[] VERSION_BYTES =
		{
			(byte)0x03,(byte)0x01
		};

	public static final byte[] FEATURE_BYTES =
		{
			(byte)0x11, (byte)0x06, (byte)0x10, (byte)0x0C, (byte)0x0F,
(byte)0x0A, (byte)0x0B, (byte)0x08, (byte)0x02, (byte)0x01
		};
}
