package com.obvivio.jdbc.oraclebase;

/**
 * A {call name(args)} or {? = call name(args)} escape: its kind, the procedure name and the
 * argument text.
 */
public class PlsqlCall
{
	private final int kind;
	private final String name;
	private final String args;

	/** kind is OracleFunctionSyntax.CALL or CALL_RETURN; args is the text between the parentheses. */
	public PlsqlCall(int kind, String name, String args)
	{
		this.kind = kind;
		this.name = name;
		this.args = args;
	}

	public int getKind()
	{
		return kind;
	}

	/** The procedure or function name as written, possibly qualified (schema.package.name). */
	public String getName()
	{
		return name;
	}

	/** The arguments as written, without the parentheses; empty when there are none. */
	public String getArgs()
	{
		return args;
	}
}
