package com.obvivio.jdbc.oraclebase;

/**
 * Something that supplies the error factory a conversion reports its errors through.
 */
public interface ContextSource
{
	/** The error factory to report through. */
	public ConversionContext context();
}
