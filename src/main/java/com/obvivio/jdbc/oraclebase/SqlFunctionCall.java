package com.obvivio.jdbc.oraclebase;

import java.util.List;
import java.util.Locale;

/**
 * A {fn name(args)} escape: the function as written, its arguments and the id of its name in
 * the alphabetical list of the JDBC/ODBC scalar functions.
 */
public class SqlFunctionCall
{
	/** The scalar functions in alphabetical order; a function's id is its index here. */
	private static final String[] FUNCTIONS = { "ABS", "ACOS", "ASCII", "ASIN", "ATAN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		"ATAN2", "BIT_LENGTH", "CEILING", "CHAR", "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"CONVERT", "COS", "COT", "CURDATE", "CURRENT_DATE", "CURRENT_TIME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME", "DAYOFMONTH", "DAYOFWEEK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT", "FLOOR", "HOUR", "IFNULL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		"MOD", "MONTH", "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE", "RIGHT", "ROUND", "RTRIM", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"SECOND", "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * Fewest arguments of the functions whose translation reads arguments by position:
	 * pairs of function id and count.
	 */
	private static final int[] MINIMUM_ARGUMENTS = { 11, 2, 12, 2, 32, 4, 34, 2, 36, 2, 52, 2, 54, 2 };

	private final String name;
	private final int functionId;
	private final String argumentList;
	private final List<String> arguments;
	private final String rawText;

	/**
	 * name as written; argumentList the text between the parentheses; arguments that text split
	 * at its top-level commas and trimmed; rawText the whole call as written (without "fn").
	 */
	public SqlFunctionCall(String name, String argumentList, List<String> arguments, String rawText)
	{
		this.name = name;
		this.argumentList = argumentList;
		this.arguments = arguments;
		this.rawText = rawText;
		this.functionId = idOf(name);
	}

	/** The index of name (any case) in the function list, -1 for a function not in it. */
	public static int idOf(String name)
	{
		String upper = name.toUpperCase(Locale.ENGLISH);
		for (int i = 0; i < FUNCTIONS.length; i++) {
			if (FUNCTIONS[i].equals(upper))
				return i;
		}
		return -1;
	}

	public int getFunctionId()
	{
		return functionId;
	}

	public String getName()
	{
		return name;
	}

	public String getArgumentList()
	{
		return argumentList;
	}

	/** Argument i, counted from 1. */
	public String getArgument(int i)
	{
		return arguments.get(i - 1);
	}

	public int getArgumentCount()
	{
		return arguments.size();
	}

	/** The fewest arguments the translation of this function reads; 0 when it takes any. */
	public int getMinimumArgumentCount()
	{
		for (int i = 0; i < MINIMUM_ARGUMENTS.length; i += 2) {
			if (MINIMUM_ARGUMENTS[i] == functionId)
				return MINIMUM_ARGUMENTS[i + 1];
		}
		return 0;
	}

	public String getRawText()
	{
		return rawText;
	}
}
