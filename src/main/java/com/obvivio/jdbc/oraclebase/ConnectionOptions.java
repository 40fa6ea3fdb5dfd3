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
	/** The NTLM domain; null means the one of the logged-on user. */
	public String domain;

	private ArrayList tnsEntries = new ArrayList();
	private int selectionMode;
	private int selectedIndex;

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
		selectionMode = 0;
		selectedIndex = 0;
	}

	/**
	 * 0 when every TNS entry may be tried in turn; otherwise one entry is pinned (see
	 * getSelectedIndex).
	 */
	public int getSelectionMode()
	{
		return selectionMode;
	}

	/**
	 * The pinned entry, 1-based.
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Pins the entry at the 1-based index, e.g. to reconnect to the address that was in use.
	 */
	public void selectEntry(int index)
	{
		if (index < 1 || index > tnsEntries.size())
			throw new IndexOutOfBoundsException("TNS entry " + index + " of " + tnsEntries.size());
		selectionMode = 1;
		selectedIndex = index;
	}

	public void clearSelection()
	{
		selectionMode = 0;
		selectedIndex = 0;
	}

	/**
	 * The NTLM domain: the one set, else the USERDOMAIN of the environment, else null.
	 */
	public String getDomain()
	{
		if (domain != null && domain.length() > 0)
			return domain;
		return System.getenv("USERDOMAIN");
	}
}
