package com.obvivio.jdbc.oracle.tns;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses TNS text: parenthesized NAME=value pairs, and the tnsnames.ora form
 * "ALIAS[, ALIAS...] = (DESCRIPTION=...)" with # comments. A value is the text up to the closing
 * parenthesis, trimmed, or a double-quoted string; a backslash takes the next character literally.
 */
final class TnsParser
{
	/** A syntax error, with the offset where it was seen. */
	static final class SyntaxException extends Exception
	{
		final int offset;

		SyntaxException(int offset, String message)
		{
			super(message);
			this.offset = offset;
		}
	}

	/** One alias list and its value nodes. */
	static final class NamedEntry
	{
		final List<String> names = new ArrayList<String>();
		final List<TnsNode> nodes = new ArrayList<TnsNode>();
	}

	private final String text;
	private int pos;

	TnsParser(String text)
	{
		this.text = text;
	}

	/** Parses a sequence of (NAME=...) nodes; NUL characters count as white space. */
	static List<TnsNode> parseNodes(String text) throws SyntaxException
	{
		TnsParser p = new TnsParser(text.replace('\0', ' '));
		List<TnsNode> nodes = new ArrayList<TnsNode>();
		p.skipSpace();
		while (p.pos < p.text.length())
		{
			nodes.add(p.parseNode());
			p.skipSpace();
		}
		return nodes;
	}

	/** Parses the entries of a tnsnames.ora file. IFILE and other unparenthesized values are skipped. */
	static List<NamedEntry> parseNamesFile(String text) throws SyntaxException
	{
		TnsParser p = new TnsParser(stripComments(text));
		List<NamedEntry> entries = new ArrayList<NamedEntry>();
		p.skipSpace();
		while (p.pos < p.text.length())
		{
			int eq = p.text.indexOf('=', p.pos);
			if (eq < 0)
				throw new SyntaxException(p.pos, "'=' expected after the entry name");
			NamedEntry entry = new NamedEntry();
			for (String alias : p.text.substring(p.pos, eq).split(","))
			{
				String a = alias.trim();
				if (a.length() == 0 || a.indexOf('(') >= 0 || a.indexOf(')') >= 0)
					throw new SyntaxException(p.pos, "bad entry name '" + a + "'");
				entry.names.add(a);
			}
			p.pos = eq + 1;
			p.skipSpace();
			if (p.pos < p.text.length() && p.text.charAt(p.pos) != '(')
			{
				int end = p.text.indexOf('\n', p.pos);
				p.pos = (end < 0) ? p.text.length() : end;
			}
			else
			{
				while (p.pos < p.text.length() && p.text.charAt(p.pos) == '(')
				{
					entry.nodes.add(p.parseNode());
					p.skipSpace();
				}
				entries.add(entry);
			}
			p.skipSpace();
		}
		return entries;
	}

	private static String stripComments(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '"')
				quoted = !quoted;
			if (c == '#' && !quoted)
			{
				while (i < text.length() && text.charAt(i) != '\n')
					i++;
				sb.append('\n');
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private TnsNode parseNode() throws SyntaxException
	{
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != '(')
			throw new SyntaxException(pos, "'(' expected");
		pos++;
		int eq = pos;
		while (eq < text.length() && text.charAt(eq) != '=' && text.charAt(eq) != '(' && text.charAt(eq) != ')')
			eq++;
		if (eq >= text.length() || text.charAt(eq) != '=')
			throw new SyntaxException(eq, "'=' expected");
		String name = text.substring(pos, eq).trim();
		if (name.length() == 0)
			throw new SyntaxException(pos, "empty name");
		pos = eq + 1;
		skipSpace();
		TnsNode node;
		if (pos < text.length() && text.charAt(pos) == '(')
		{
			node = new TnsNode(name, null);
			while (pos < text.length() && text.charAt(pos) == '(')
			{
				node.children.add(parseNode());
				skipSpace();
			}
		}
		else
			node = new TnsNode(name, parseValue());
		if (pos >= text.length() || text.charAt(pos) != ')')
			throw new SyntaxException(pos, "')' expected");
		pos++;
		return node;
	}

	private String parseValue() throws SyntaxException
	{
		StringBuilder sb = new StringBuilder();
		if (pos < text.length() && text.charAt(pos) == '"')
		{
			int end = text.indexOf('"', pos + 1);
			if (end < 0)
				throw new SyntaxException(pos, "unterminated quoted value");
			sb.append(text, pos + 1, end);
			pos = end + 1;
			skipSpace();
			return sb.toString();
		}
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			if (c == '\\' && pos + 1 < text.length())
			{
				sb.append(text.charAt(pos + 1));
				pos += 2;
				continue;
			}
			if (c == ')' || c == '(')
				break;
			sb.append(c);
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '(')
			throw new SyntaxException(pos, "unexpected '('");
		return sb.toString().trim();
	}

	/** Escapes the characters that end or split a value, for building descriptor text. */
	static String escape(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '(' || c == ')' || c == '=' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
}
