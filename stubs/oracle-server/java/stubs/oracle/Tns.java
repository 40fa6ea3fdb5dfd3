/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the TNS packet
 * layer of one client connection.
 */
package stubs.oracle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Reads and writes TNS packets: 2-byte length, 2 zero bytes, type, flags, 2 zero bytes. */
class Tns
{
	static final int CONNECT = 1, ACCEPT = 2, REFUSE = 4, REDIRECT = 5, DATA = 6, RESEND = 11, MARKER = 12;

	final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	int sdu = 8192;

	/** Native encryption and integrity, once negotiated (Ano.negotiate). */
	Ano ano;
	/** Type, flags and body (after the 8-byte header) of the last packet read. */
	int type, flags;
	byte[] body;

	Tns(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** Reads one packet; false at the end of the stream. */
	boolean read() throws IOException
	{
		int length;
		try {
			length = in.readUnsignedShort();
		} catch (EOFException e) {
			return false;
		}
		byte[] header = new byte[6];
		in.readFully(header);
		type = header[2] & 0xFF;
		flags = header[3] & 0xFF;
		body = new byte[length - 8];
		in.readFully(body);
		if (type == DATA && ano != null && ano.on)
			body = ano.open(body);
		return true;
	}

	/**
	 * Reads the DATA packets of one request (a packet whose data flags carry 0x20 is continued
	 * by the next) and returns their payloads after the data flags, joined. Markers are returned
	 * as they are, with type MARKER; null at the end of the stream.
	 */
	byte[] readData() throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		while (true) {
			if (!read())
				return null;
			if (type == MARKER)
				return body;
			if (type != DATA)
				throw new IOException("unexpected packet type " + type);
			all.write(body, 2, body.length - 2);
			if ((body[1] & 0x20) == 0 && all.size() > 0)
				return all.toByteArray();
		}
	}

	void write(int packetType, int packetFlags, byte[] data, int off, int len) throws IOException
	{
		if (packetType == DATA && ano != null && ano.on) {
			data = ano.seal(data, off, len);
			off = 0;
			len = data.length;
		}
		int length = len + 8;
		byte[] p = new byte[length];
		p[0] = (byte) (length >> 8);
		p[1] = (byte) length;
		p[4] = (byte) packetType;
		p[5] = (byte) packetFlags;
		System.arraycopy(data, off, p, 8, len);
		out.write(p);
		out.flush();
	}

	/** Sends a reply as DATA packets of at most the SDU, each with data flags 00 00. */
	void writeData(byte[] data) throws IOException
	{
		int chunk = sdu - 10 - (ano != null ? Ano.OVERHEAD : 0);
		int off = 0;
		do {
			int n = Math.min(chunk, data.length - off);
			byte[] payload = new byte[n + 2];
			System.arraycopy(data, off, payload, 2, n);
			write(DATA, 0, payload, 0, payload.length);
			off += n;
		} while (off < data.length);
	}

	/** A marker packet: 1 = break, 2 = reset. */
	void writeMarker(int kind) throws IOException
	{
		write(MARKER, 0, new byte[] { 1, 0, (byte) kind }, 0, 3);
	}
}
