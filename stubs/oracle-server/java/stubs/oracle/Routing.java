/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the listener's
 * answers to a CONNECT other than ACCEPT / REFUSE, as the settings ask for them.
 */
package stubs.oracle;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Settings: redirect=PORT answers every CONNECT with a REDIRECT to that loopback port (the text
 * is the new ADDRESS, a NUL, and the descriptor received); resend=true answers the first CONNECT
 * of a connection with a RESEND, so the client sends it again on the same socket.
 */
class Routing
{
	static final int ACCEPT = 0, RESEND = 1, REDIRECTED = 2;

	/** Records the descriptor and answers with a RESEND or REDIRECT when the settings say so. */
	static int answer(OracleServer server, Tns tns, String data, boolean resent) throws IOException
	{
		server.connectDescriptors.add(data);
		if (!resent && Boolean.parseBoolean(server.settings.getProperty("resend"))) {
			tns.write(Tns.RESEND, 0, new byte[0], 0, 0);
			return RESEND;
		}
		String port = server.settings.getProperty("redirect");
		if (port == null)
			return ACCEPT;
		byte[] text = ("(ADDRESS=(PROTOCOL=TCP)(HOST=" + InetAddress.getLoopbackAddress().getHostAddress() + ")(PORT="
		    + port + "))\0" + data).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = new TtcOut().u16(text.length).raw(text).bytes();
		tns.write(Tns.REDIRECT, 0, b, 0, b.length);
		return REDIRECTED;
	}
}
