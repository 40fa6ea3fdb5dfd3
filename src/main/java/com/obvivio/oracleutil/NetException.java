/*
 * Carries a numeric message id, returned by getErrorCode, with the message text looked up in
 * BaseMessages for that id and its arguments; formatMessage builds the same text for one argument
 * without creating an exception.
 */
package com.obvivio.oracleutil;

import com.obvivio.jdbc.oraclebase.BaseMessages;

/**
 * A failure of the network layer (socket, packet framing, ciphers), by message id.
 */
public class NetException extends Exception
{
	private final int errorCode;

	public NetException(int errorCode)
	{
		this(errorCode, (String[]) null);
	}

	public NetException(int errorCode, String arg)
	{
		this(errorCode, new String[] { arg });
	}

	public NetException(int errorCode, String[] args)
	{
		super(new BaseMessages().getMessage(errorCode, args, false));
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public static String formatMessage(int errorCode, String arg)
	{
		return new BaseMessages().getMessage(errorCode, new String[] { arg }, false);
	}
}
