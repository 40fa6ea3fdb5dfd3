/*
 * Loading the class registers an OracleDriver instance; running main prints its driver information
 * and sends any exception's message to standard error.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseDriver;

public class OracleDriver extends BaseDriver
{
	private static String footprint =
	    "$Revision: #1 $";
	static {
		registerDriver(new OracleDriver());
	}
	public static void main(String[] argv)
	{
		try {
			printDriverInfo(new OracleDriver());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
