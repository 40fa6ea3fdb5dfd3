/*
 * Checks that loading the driver class registers it, that its main method prints the driver's name
 * and version, and that the bulk-load factory refuses a null connection. mainPrintsNameAndVersion
 * replaces System.out and restores it in a finally block, so output from later tests is not
 * captured.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import com.obvivio.jdbc.extensions.DDBulkLoadFactory;
import com.obvivio.jdbc.oraclebase.BaseMessages;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import org.junit.Test;

public class OracleDriverTest
{
	@Test
	public void loadingTheClassRegistersTheDriver() throws Exception
	{
		// Loading the class by name runs its static initializer. After that, DriverManager must
		// list an OracleDriver and pick one for the driver's own URL prefix.
		Class.forName("com.obvivio.jdbc.oracle.OracleDriver");
		boolean listed = false;
		for (Driver d : Collections.list(DriverManager.getDrivers()))
			listed |= d instanceof OracleDriver;
		assertTrue(listed);
		assertTrue(DriverManager.getDriver("jdbc:obvivio:oracle://localhost:1521") instanceof OracleDriver);
		// A URL with a different subprotocol must be refused.
		assertFalse(new OracleDriver().acceptsURL("jdbc:other:oracle://localhost:1521"));
	}

	@Test
	public void mainPrintsNameAndVersion()
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			OracleDriver.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The pattern allows trailing whitespace such as the line separator from println. Passing
		// the output as the assertion message shows what was actually printed.
		assertTrue(out.toString(), out.toString().matches("Obvivio JDBC driver for Oracle 1\\.0\\s*"));
	}

	@Test
	public void bulkLoadOfNullConnectionIsRefused()
	{
		try {
			DDBulkLoadFactory.getInstance(null);
			fail();
		} catch (SQLException e) {
			assertEquals("HY000", e.getSQLState());
			// The message must equal message 6164 with no arguments and must mention null.
			assertEquals(new BaseMessages().getMessage(6164, null, false), e.getMessage());
			assertTrue(e.getMessage().contains("null"));
		}
	}
}
