package com.obvivio.jdbc.oracle.tns;

import java.util.ArrayList;
import java.util.List;

/**
 * One NAME=value pair of a TNS descriptor, where the value is either text or a list of nested
 * pairs: (NAME=text) or (NAME=(A=..)(B=..)). Names compare without regard to case.
 */
final class TnsNode
{
	final String name;
	/** The text value, or null when the node has children. */
	final String value;
	final List<TnsNode> children = new ArrayList<TnsNode>();

	TnsNode(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	boolean is(String other)
	{
		return name.equalsIgnoreCase(other);
	}

	/** The first child called childName, or null. */
	TnsNode child(String childName)
	{
		for (TnsNode c : children)
			if (c.is(childName))
				return c;
		return null;
	}

	List<TnsNode> children(String childName)
	{
		List<TnsNode> list = new ArrayList<TnsNode>();
		for (TnsNode c : children)
			if (c.is(childName))
				list.add(c);
		return list;
	}

	/** The text of the first child called childName, or null. */
	String childValue(String childName)
	{
		TnsNode c = child(childName);
		return c == null ? null : c.value;
	}

	/** Depth-first search of this node and its descendants. */
	TnsNode find(String nodeName)
	{
		if (is(nodeName))
			return this;
		for (TnsNode c : children)
		{
			TnsNode f = c.find(nodeName);
			if (f != null)
				return f;
		}
		return null;
	}

	/** ON, YES and TRUE are true; null gives the default. */
	static boolean isOn(String value, boolean dflt)
	{
		if (value == null)
			return dflt;
		return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
	}
}
