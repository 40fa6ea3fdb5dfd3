package com.obvivio.jdbc.oraclebase;

/**
 * A {d '...'}, {t '...'} or {ts '...'} escape: its kind and the parts of its literal text.
 */
public class DateLiteral
{
	private final int kind;
	private final String dateText;
	private final String timeText;
	private final String fraction;

	/**
	 * kind is OracleFunctionSyntax.DATE_LITERAL, TIME_LITERAL or TIMESTAMP_LITERAL; a part that
	 * the kind lacks is null, fraction (the digits after the '.') is null when none is given.
	 */
	public DateLiteral(int kind, String dateText, String timeText, String fraction)
	{
		this.kind = kind;
		this.dateText = dateText;
		this.timeText = timeText;
		this.fraction = fraction;
	}

	public int getKind()
	{
		return kind;
	}

	/** yyyy-mm-dd */
	public String getDateText()
	{
		return dateText;
	}

	/** hh:mm:ss, without the fraction */
	public String getTimeText()
	{
		return timeText;
	}

	/** yyyy-mm-dd hh:mm:ss, with ".fraction" when there is one */
	public String getTimestampText()
	{
		String text = dateText + ' ' + timeText;
		return fraction == null ? text : text + '.' + fraction;
	}

	public String getFraction()
	{
		return fraction;
	}
}
