package com.obvivio.oracleutil;

/**
 * The handle of a temporary LOB that the server must free: a copy of its locator bytes, taken
 * when the locator was read (LobLocator), so that the LOB can be freed later even if the
 * locator is changed or reused.
 */
public class TemporaryLobHandle
{
	private final byte[] locator;

	public TemporaryLobHandle(byte[] data, int length)
	{
		this.locator = new byte[length];
		System.arraycopy(data, 0, this.locator, 0, length);
	}

	/** The locator bytes to send with the request that frees the LOB. */
	public byte[] getBytes()
	{
		return locator;
	}
}
