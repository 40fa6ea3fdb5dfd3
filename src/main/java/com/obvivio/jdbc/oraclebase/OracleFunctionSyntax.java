package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * How the JDBC escapes are written for a server. SqlStatement asks getCompatibilityLevel for
 * each escape kind and, at TRANSLATE, hands the escape to the method of its kind. This base
 * writes the standard SQL forms; a driver's subclass writes its server's dialect.
 */
public class OracleFunctionSyntax
{
	/** Escape kinds (the values getCompatibilityLevel is asked about). */
	public static final int TIME_LITERAL = 8193;
	public static final int DATE_LITERAL = 8194;
	public static final int TIMESTAMP_LITERAL = 8196;
	public static final int FUNCTION = 8200;
	public static final int OUTER_JOIN = 8208;
	public static final int CALL = 8209;
	public static final int CALL_RETURN = 8210;
	public static final int LIKE_ESCAPE = 8212;

	/** Compatibility levels: the escape is refused, written in its standard form, or translated. */
	public static final int UNSUPPORTED = 0;
	public static final int NATIVE = 1;
	public static final int TRANSLATE = 2;

	/** Outer join sides for appendOuterJoinMarker: LEFT, RIGHT, and a join that takes no marker. */
	public static final int LEFT_JOIN = 1035;
	public static final int RIGHT_JOIN = 1036;
	public static final int INNER_JOIN = 1037;

	public OracleFunctionSyntax()
	{
	}

	/**
	 * The level of an escape kind. The standard outer join and LIKE escape are taken as written
	 * (this base has no join markers); everything else goes through the methods below.
	 */
	public int getCompatibilityLevel(int escapeKind)
	{
		switch (escapeKind) {
		case OUTER_JOIN:
		case LIKE_ESCAPE:
			return NATIVE;
		default:
			return TRANSLATE;
		}
	}

	/**
	 * Marks the outer side of the join condition at the start of sql (up to the first ')')
	 * for a server that writes outer joins as markers; this base has none.
	 */
	public void appendOuterJoinMarker(StringBuilder sql, int whichSide)
	{
	}

	/** CALL name(args), with "? = " before it for a call that returns a value. */
	public String buildPlsqlBlock(PlsqlCall call) throws SQLException
	{
		String sql = "CALL " + call.getName() + "(" + call.getArgs() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return call.getKind() == CALL_RETURN ? "? = " + sql : sql; //$NON-NLS-1$
	}

	/** The ANSI literal: DATE '...', TIME '...' or TIMESTAMP '...'. */
	public String formatDateLiteral(DateLiteral literal) throws SQLException
	{
		switch (literal.getKind()) {
		case DATE_LITERAL:
			return "DATE '" + literal.getDateText() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		case TIME_LITERAL:
			return "TIME '" + literal.getTimeText() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		default:
			return "TIMESTAMP '" + literal.getTimestampText() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The function call as written. */
	public String translateFunction(SqlFunctionCall functionCall) throws SQLException
	{
		return functionCall.getRawText();
	}
}
