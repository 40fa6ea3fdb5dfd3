package com.obvivio.oracleutil;

import java.nio.charset.StandardCharsets;

/**
 * The converter for the Oracle character sets AL32UTF8 and UTF8: UTF-8, at most 3 bytes per Java
 * char.
 */
public class Utf8Converter extends CharacterConverter
{
	public Utf8Converter()
	{
		super(StandardCharsets.UTF_8);
	}
}
