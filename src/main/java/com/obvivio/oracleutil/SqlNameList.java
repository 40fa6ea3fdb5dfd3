package com.obvivio.oracleutil;

import java.util.ArrayList;

/**
 * The tokens of one select-list item in order (names, dots, quoted names, whitespace, AS and
 * the alias), from which a column's base name is found.
 */
public class SqlNameList extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;
}
