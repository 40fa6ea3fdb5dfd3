package com.obvivio.oracleutil;

/**
 * The client side of an authentication exchange with the server (e.g. NTLM, see
 * NtlmAuthenticator): given the server's last token, it hands out the next token to send.
 */
public abstract class AuthenticationExchange
{
	/**
	 * The next token to send: with input null the opening token, else the answer to the server's
	 * token input.
	 */
	public abstract byte[] nextToken(byte[] input) throws NetException;

	/** Ends the exchange and forgets the credentials it holds. */
	public abstract void close() throws NetException;
}
