package com.obvivio.jdbc.oracle;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import stubs.oracle.OracleServer;

/** The stand-in Oracle server the tests run the driver against, started once on a free port. */
final class StandIn
{
	private static OracleServer server;

	static synchronized OracleServer server() throws IOException
	{
		if (server == null)
			server = new OracleServer(0, OracleServer.defaultSettings());
		return server;
	}

	/** A URL of the stand-in with the given ";name=value" properties. */
	static String url(String properties) throws IOException
	{
		return "jdbc:obvivio:oracle://localhost:" + server().getPort() + properties;
	}

	static Connection connect() throws IOException, SQLException
	{
		return DriverManager.getConnection(url(";SID=XE"), "scott", "tiger");
	}
}
