package com.obvivio.jdbc.oraclebase;

import java.util.ArrayList;

/**
 * Network options of one connection that the session and its packet readers consult: the socket
 * read timeout, the TNS addresses to try and which of them is pinned, the NTLM domain.
 */
public class ConnectionOptions
{
	/**
	 * The read timeout set on the socket in milliseconds (networkTimeout * 1000 + 5), 0 for none.
	 * A read that times out while the socket still has this timeout is the driver's own
	 * network timeout; any other timeout is reported as SOCKETTIMEOUT.
	 */
	public int socketTimeout;

	private ArrayList tnsEntries = new ArrayList();

	/**
	 * The addresses a TNS server name resolved to, in the order they are tried.
	 */
	public ArrayList getTnsEntries()
	{
		return tnsEntries;
	}

	public void setTnsEntries(ArrayList entries)
	{
		tnsEntries = entries == null ? new ArrayList() : entries;
	}

	/**
	 * 0: every TNS entry may be tried in turn (no entry is ever pinned).
	 */
	public int getSelectionMode()
	{
		return 0;
	}

	/**
	 * The pinned entry, 1-based; none is pinned, so 0.
	 */
	public int getSelectedIndex()
	{
		return 0;
	}

	/**
	 * The NTLM domain: the USERDOMAIN of the environment, else null.
	 */
	public String getDomain()
	{
		return System.getenv("USERDOMAIN");
	}
}
