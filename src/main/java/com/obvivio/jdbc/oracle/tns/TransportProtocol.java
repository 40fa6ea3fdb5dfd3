package com.obvivio.jdbc.oracle.tns;

/**
 * The transport of an address: plain TCP, or TCP wrapped in SSL/TLS (PROTOCOL=TCPS).
 */
public enum TransportProtocol
{
	TCP("TCP"),
	SSL("TCPS");

	private final String keyword;

	TransportProtocol(String keyword)
	{
		this.keyword = keyword;
	}

	/** The PROTOCOL value of a connect descriptor. */
	public String getKeyword()
	{
		return keyword;
	}

	/** TCPS (or SSL) gives SSL, anything else TCP. */
	public static TransportProtocol fromKeyword(String keyword)
	{
		if (keyword != null && (keyword.equalsIgnoreCase("TCPS") || keyword.equalsIgnoreCase("SSL")))
			return SSL;
		return TCP;
	}
}
