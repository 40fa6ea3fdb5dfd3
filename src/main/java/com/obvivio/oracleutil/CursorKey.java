package com.obvivio.oracleutil;

/**
 * The key of a server cursor in the connection's reference counts: two keys with the same
 * cursor id are equal.
 */
public final class CursorKey
{
	private final int id;

	public CursorKey(int id)
	{
		this.id = id;
	}

	/** The server cursor id. */
	public int getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CursorKey && ((CursorKey) other).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "cursor " + id;
	}
}
