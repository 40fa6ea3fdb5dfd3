package com.obvivio.jdbc.oracle.tns;

import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a tnsnames.ora file: its DESCRIPTION (or the DESCRIPTIONs of a DESCRIPTION_LIST),
 * each with ADDRESS and ADDRESS_LIST parts, CONNECT_DATA, SDU, and the FAILOVER / LOAD_BALANCE
 * switches of each level.
 */
public class TnsEntry
{
	private final List<TnsNode> nodes;

	TnsEntry(List<TnsNode> nodes)
	{
		this.nodes = nodes;
	}

	/**
	 * Appends one TnsDescriptor per address to try, in order. On a level with LOAD_BALANCE=on the
	 * list of that level starts at position seed modulo its size (and wraps); on a level with
	 * FAILOVER=off (the default is on) only the first of that level is kept. entryName names the
	 * entry in the error raised when no address results.
	 */
	public void collectAddresses(int seed, ArrayList list, String entryName, ConversionContext errors)
		throws SQLException
	{
		int before = list.size();
		List<TnsNode> descriptions = new ArrayList<TnsNode>();
		boolean loadBalance = false;
		boolean failover = true;
		for (TnsNode n : nodes)
		{
			if (n.is("DESCRIPTION_LIST"))
			{
				descriptions.addAll(n.children("DESCRIPTION"));
				loadBalance = TnsNode.isOn(n.childValue("LOAD_BALANCE"), false);
				failover = TnsNode.isOn(n.childValue("FAILOVER"), true);
			}
			else if (n.is("DESCRIPTION"))
				descriptions.add(n);
		}
		if (descriptions.isEmpty())
		{
			// a bare (ADDRESS...)(CONNECT_DATA...) value counts as one description
			TnsNode bare = new TnsNode("DESCRIPTION", null);
			bare.children.addAll(nodes);
			descriptions.add(bare);
		}
		for (TnsNode d : arrange(descriptions, seed, loadBalance, failover))
			addDescription(d, seed, list, errors);
		if (list.size() == before)
			throw errors.createException(7143, new String[] { entryName }, "08001");
	}

	private static <T> List<T> arrange(List<T> items, int seed, boolean loadBalance, boolean failover)
	{
		List<T> out = new ArrayList<T>(items.size());
		int start = (loadBalance && !items.isEmpty()) ? Math.abs(seed % items.size()) : 0;
		for (int i = 0; i < items.size(); i++)
			out.add(items.get((start + i) % items.size()));
		if (!failover && out.size() > 1)
			return out.subList(0, 1);
		return out;
	}

	private static void addDescription(TnsNode description, int seed, ArrayList list, ConversionContext errors)
		throws SQLException
	{
		TnsConnectData data = TnsConnectData.fromNode(description.child("CONNECT_DATA"));
		int sdu = TnsDescriptor.DEFAULT_SDU;
		String sduText = description.childValue("SDU");
		if (sduText != null)
		{
			try
			{
				sdu = Integer.parseInt(sduText.trim());
			}
			catch (NumberFormatException ex)
			{
				throw errors.createException(7093, new String[] { "SDU", sduText }, "08001");
			}
			if (sdu < 512 || sdu > 32767)
				sdu = TnsDescriptor.DEFAULT_SDU;
		}
		List<TnsNode> addresses = new ArrayList<TnsNode>();
		for (TnsNode c : description.children)
		{
			if (c.is("ADDRESS"))
				addresses.add(c);
			else if (c.is("ADDRESS_LIST"))
				addresses.addAll(arrange(c.children("ADDRESS"), seed,
					TnsNode.isOn(c.childValue("LOAD_BALANCE"), false), TnsNode.isOn(c.childValue("FAILOVER"), true)));
		}
		addresses = arrange(addresses, seed, TnsNode.isOn(description.childValue("LOAD_BALANCE"), false),
			TnsNode.isOn(description.childValue("FAILOVER"), true));
		for (TnsNode a : addresses)
		{
			String host = a.childValue("HOST");
			if (host == null)
				continue;
			list.add(new TnsDescriptor(TransportProtocol.fromKeyword(a.childValue("PROTOCOL")), host,
				TnsDescriptor.parsePort(a.childValue("PORT"), errors), data, sdu, errors));
		}
	}
}
