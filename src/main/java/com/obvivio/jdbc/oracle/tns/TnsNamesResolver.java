package com.obvivio.jdbc.oracle.tns;

import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

/**
 * Looks a name up in a tnsnames.ora file: entries "NAME[, NAME...] = (DESCRIPTION=...)" or
 * "= (DESCRIPTION_LIST=...)", # comments; names compare without regard to case.
 */
public class TnsNamesResolver
{
	private TnsNamesResolver()
	{
	}

	/**
	 * The entry called name in file. An unreadable file raises 7141, bad syntax 7142, a name not
	 * in the file 7140 (naming it).
	 */
	public static TnsEntry resolve(String name, String file, ConversionContext errors)
		throws SQLException
	{
		String text;
		try
		{
			if (file == null)
				throw new IOException("no file name");
			// ISO-8859-1 maps every byte, so an odd byte in a comment cannot stop the read
			text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.ISO_8859_1);
		}
		catch (Exception ex)
		{
			throw errors.createException(7141, new String[] { file, ex.getMessage() }, "08001");
		}
		List<TnsParser.NamedEntry> entries;
		try
		{
			entries = TnsParser.parseNamesFile(text);
		}
		catch (TnsParser.SyntaxException ex)
		{
			throw errors.createException(7142, new String[] { String.valueOf(ex.offset), ex.getMessage() }, "08001");
		}
		if (name != null)
		{
			String wanted = name.trim();
			for (TnsParser.NamedEntry entry : entries)
				for (String alias : entry.names)
					if (alias.equalsIgnoreCase(wanted))
						return new TnsEntry(entry.nodes);
		}
		throw errors.createException(7140, new String[] { name, file }, "08001");
	}
}
