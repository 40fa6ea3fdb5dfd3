package com.obvivio.oracleutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A value bound as a stream (e.g. the image of an XMLTYPE or object value): the stream the bind
 * writer sends the data from.
 */
public class LobStream
{
	private InputStream data;

	public LobStream(InputStream data)
	{
		this.data = data;
	}

	/** The stream of the value's bytes; null once closed. */
	public InputStream getData()
	{
		return data;
	}

	/**
	 * Lets go of the stream; closeData also closes the stream itself, else it is left to its
	 * owner (e.g. the application that bound it).
	 */
	public void close(boolean closeData) throws IOException
	{
		InputStream stream = data;
		data = null;
		if (closeData && stream != null)
			stream.close();
	}
}
