/*
 * Writes character and binary LOB values through a connection from StandIn.connect() and reads
 * them back through each access path: getString or getBytes, the Clob or Blob object, and streams.
 * Large values with non-ASCII characters and surrogate pairs span many blocks, and longBytes
 * supplies a fixed byte pattern. Other tests change LOBs in place after select for update, search
 * them with position, free them, bind empty values, and read a BFILE from a server started with a
 * directory setting. assertText bundles the four text reads that several tests share.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.Test;
import stubs.oracle.OracleServer;

public class LobTest
{
	/** More than 100,000 characters, non-ASCII and a surrogate pair included. */
	static final String LONG_TEXT = "Grüße, €uro \uD83D\uDE00 ".repeat(6000);

	static byte[] longBytes()
	{
		// Each byte is i * 31 + i / 256 cut to 8 bits; consecutive bytes differ by 31 or 32, never
		// 0, so a lost or reordered block shows up. For example, i = 1 gives 31, and i = 256 gives
		// 7937, which is 1 as a byte.
		byte[] b = new byte[120_000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 31 + i / 256);
		return b;
	}

	static String text(Reader r) throws Exception
	{
		StringBuilder s = new StringBuilder();
		char[] buf = new char[7000];
		// read returns -1 at the end of the stream, which ends the loop; each chunk holds up to
		// 7000 chars.
		for (int n; (n = r.read(buf)) > 0;)
			s.append(buf, 0, n);
		return s.toString();
	}

	static byte[] bytes(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// transferTo reads to the end of the stream but does not close it.
		in.transferTo(out);
		return out.toByteArray();
	}

	/**
	 * Checks one text column four ways: getString, the Clob length in chars, getSubString from
	 * position 1 (Clob positions are 1-based), and the whole character stream.
	 */
	static void assertText(String expected, ResultSet rs, int column) throws Exception
	{
		assertEquals(expected, rs.getString(column));
		Clob clob = rs.getClob(column);
		assertEquals(expected.length(), clob.length());
		assertEquals(expected, clob.getSubString(1, expected.length()));
		assertEquals(expected, text(rs.getCharacterStream(column)));
	}

	@Test
	public void clobAndNclobAreWrittenAndReadBackEqual() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_text (id number, c clob, n nclob)");
			// Row 1 holds short literals and row 2 binds the long text through setString; order by
			// id keeps them in that order for the reads.
			s.executeUpdate("insert into lob_text values (1, 'Grüße €', 'Ωmega €')");
			try (PreparedStatement ps = c.prepareStatement("insert into lob_text values (2, ?, ?)")) {
				ps.setString(1, LONG_TEXT);
				ps.setString(2, LONG_TEXT);
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select c, n from lob_text order by id")) {
				assertTrue(rs.next());
				assertText("Grüße €", rs, 1);
				assertText("Ωmega €", rs, 2);
				assertTrue(rs.next());
				assertText(LONG_TEXT, rs, 1);
				assertText(LONG_TEXT, rs, 2);
			}
		}
	}

	@Test
	public void blobIsWrittenAndReadBackEqual() throws Exception
	{
		byte[] big = longBytes();
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_bytes (id number, b blob)");
			// hextoraw('00FF7F80') gives the bytes 0x00, 0xFF, 0x7F and 0x80, which as signed Java
			// bytes are 0, -1, 127 and -128, the edges of the byte range.
			s.executeUpdate("insert into lob_bytes values (1, hextoraw('00FF7F80'))");
			try (PreparedStatement ps = c.prepareStatement("insert into lob_bytes values (2, ?)")) {
				ps.setBytes(1, big);
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select b from lob_bytes order by id")) {
				for (byte[] expected : new byte[][] { { 0, -1, 127, -128 }, big }) {
					assertTrue(rs.next());
					assertArrayEquals(expected, rs.getBytes(1));
					Blob blob = rs.getBlob(1);
					assertEquals(expected.length, blob.length());
					// getBytes takes a 1-based position and a length, so (1, length) asks for the
					// whole value.
					assertArrayEquals(expected, blob.getBytes(1, expected.length));
					assertArrayEquals(expected, bytes(rs.getBinaryStream(1)));
				}
			}
		}
	}

	@Test
	public void setClobAndSetBlobBindLobValues() throws Exception
	{
		byte[] big = longBytes();
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_bound (id number, c clob, n nclob, b blob)");
			// values of the application: written into temporary LOBs
			try (PreparedStatement ps = c.prepareStatement("insert into lob_bound values (1, ?, ?, ?)")) {
				// SerialClob and SerialBlob hold the application's values, not LOBs read from the
				// server.
				ps.setClob(1, new SerialClob(LONG_TEXT.toCharArray()));
				ps.setClob(2, new SerialClob("Ωmega €".toCharArray()));
				ps.setBlob(3, new SerialBlob(big));
				assertEquals(1, ps.executeUpdate());
			}
			// LOBs of the driver: bound by their own locators
			try (ResultSet rs = s.executeQuery("select c, n, b from lob_bound");
			    PreparedStatement ps = c.prepareStatement("insert into lob_bound values (2, ?, ?, ?)")) {
				assertTrue(rs.next());
				// The clob and nclob are swapped when bound again, so row 2 checks that each
				// locator carries its own value into the other column type.
				ps.setClob(1, rs.getClob(2));
				ps.setClob(2, rs.getClob(1));
				ps.setBlob(3, rs.getBlob(3));
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = c.prepareStatement("select c, n, b from lob_bound where id = ?")) {
				// texts[id - 1] holds the expected clob and nclob: row 1 as inserted, row 2
				// swapped.
				String[][] texts = { { LONG_TEXT, "Ωmega €" }, { "Ωmega €", LONG_TEXT } };
				for (int id = 1; id <= 2; id++) {
					ps.setInt(1, id);
					try (ResultSet rs = ps.executeQuery()) {
						assertTrue(rs.next());
						assertText(texts[id - 1][0], rs, 1);
						assertText(texts[id - 1][1], rs, 2);
						assertArrayEquals(big, rs.getBytes(3));
						assertArrayEquals(big, bytes(rs.getBinaryStream(3)));
					}
				}
			}
		}
	}

	@Test
	public void surrogatePairsAcrossBlockEdgesAreKept() throws Exception
	{
		// the pairs take chars 32,768-32,769 and 65,536-65,537: across the edges of 32,768-char blocks
		String text = "a".repeat(32767) + "\uD83D\uDE00" + "b".repeat(32766) + "\uD83D\uDE00" + "c";
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_pairs (id number, c clob, n nclob)");
			// Row 2 starts as x and is overwritten below through the Clob writer, so setString
			// binds and stream writes face the same block edges.
			s.executeUpdate("insert into lob_pairs values (2, 'x', 'x')");
			try (PreparedStatement ps = c.prepareStatement("insert into lob_pairs values (1, ?, ?)")) {
				ps.setString(1, text);
				ps.setString(2, text);
				assertEquals(1, ps.executeUpdate());
			}
			// Selected for update because the writes below change the stored row in place.
			try (ResultSet rs = s.executeQuery("select c, n from lob_pairs where id = 2 for update")) {
				assertTrue(rs.next());
				for (int i = 1; i <= 2; i++)
					try (Writer w = rs.getClob(i).setCharacterStream(1)) {
						w.write(text);
					}
			}
			// No order by: both rows must hold the same text, so their order does not matter.
			try (ResultSet rs = s.executeQuery("select c, n from lob_pairs")) {
				for (int row = 1; row <= 2; row++) {
					assertTrue(rs.next());
					for (int i = 1; i <= 2; i++)
						assertEquals(text, rs.getClob(i).getSubString(1, text.length()));
				}
			}
		}
	}

	@Test(timeout = 20_000) // at a round trip per byte, the stream took minutes
	public void asciiStreamOfALongClobIsReadInBlocks() throws Exception
	{
		// 25,000 repeats of 6 chars give 150,000 chars.
		String text = "Grüße ".repeat(25_000);
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_ascii (c clob)");
			try (PreparedStatement ps = c.prepareStatement("insert into lob_ascii values (?)")) {
				ps.setString(1, text);
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select c from lob_ascii")) {
				assertTrue(rs.next());
				// ü and ß have no ASCII form, so the ASCII stream gives ? for each, as the
				// expected text shows.
				assertEquals("Gr??e ".repeat(25_000), new String(bytes(rs.getClob(1).getAsciiStream()), StandardCharsets.US_ASCII));
			}
		}
	}

	@Test
	public void emptyClobAndBlobBindAsEmptyValues() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_empty (c clob, b blob)");
			try (PreparedStatement ps = c.prepareStatement("insert into lob_empty values (?, ?)")) {
				ps.setClob(1, new SerialClob(new char[0]));
				ps.setBlob(2, new SerialBlob(new byte[0]));
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select c, b from lob_empty")) {
				assertTrue(rs.next());
				// Zero-length values must come back as an empty string and an empty array, not as
				// null.
				assertEquals("", rs.getString(1));
				assertArrayEquals(new byte[0], rs.getBytes(2));
			}
		}
	}

	@Test
	public void positionFindsAPatternInAClobAndABlob() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_search (c clob, n nclob, b blob)");
			s.executeUpdate("insert into lob_search values ('one Ωmega one', 'zwei Ωmega', hextoraw('0102030102'))");
			try (ResultSet rs = s.executeQuery("select c, n, b from lob_search")) {
				assertTrue(rs.next());
				Clob clob = rs.getClob(1);
				// Positions are 1-based: Ωmega starts after 'one ' at 5; searching for one from 2
				// skips the first at 1 and finds the last at 11; a pattern that is absent gives
				// -1.
				assertEquals(5, clob.position("Ωmega", 1));
				assertEquals(11, clob.position("one", 2));
				assertEquals(-1, clob.position("two", 1));
				assertEquals(6, rs.getClob(2).position("Ωmega", 1));
				Blob blob = rs.getBlob(3);
				// The bytes are 01 02 03 01 02; a search from 2 skips the first 01 02 and finds
				// the second at 4.
				assertEquals(4, blob.position(new byte[] { 1, 2 }, 2));
				assertEquals(-1, blob.position(new byte[] { 3, 3 }, 1));
			}
		}
	}

	@Test
	public void positionInAFreedClobFails() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select to_clob('" + "x".repeat(5000) + "') from dual")) {
			assertTrue(rs.next());
			Clob clob = rs.getClob(1);
			// A second Clob read from the same column is freed, and the first object then fails
			// too, so both refer to the same LOB on the server.
			rs.getClob(1).free();
			try {
				clob.position("x", 1);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("ORA-22922"));
			}
		}
	}

	@Test
	public void clobOperationsChangeTheStoredValue() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_clob_ops (c clob)");
			s.executeUpdate("insert into lob_clob_ops values ('one two three')");
			try (ResultSet rs = s.executeQuery("select c from lob_clob_ops for update")) {
				assertTrue(rs.next());
				Clob clob = rs.getClob(1);
				assertEquals(13, clob.length());
				// setString returns the count of chars written: TWÖ replaces two from position 5;
				// getSubString asks for 20 chars but only 13 exist, and it returns the shorter
				// value.
				assertEquals(3, clob.setString(5, "TWÖ"));
				assertEquals("one TWÖ three", clob.getSubString(1, 20));
				// Position 15 is past the end (length 13), so end goes there and char 14 reads as
				// a blank.
				assertEquals(3, clob.setString(15, "end"));
				assertEquals("one TWÖ three end", clob.getSubString(1, 20));
				// truncate keeps the first 7 chars, and the later plain select shows that this
				// value was stored.
				clob.truncate(7);
				assertEquals(7, clob.length());
				clob.free();
			}
			try (ResultSet rs = s.executeQuery("select c from lob_clob_ops")) {
				assertTrue(rs.next());
				assertEquals("one TWÖ", rs.getString(1));
			}
		}
	}

	@Test
	public void blobOperationsChangeTheStoredValue() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_blob_ops (b blob)");
			s.executeUpdate("insert into lob_blob_ops values (hextoraw('0102030405'))");
			try (ResultSet rs = s.executeQuery("select b from lob_blob_ops for update")) {
				assertTrue(rs.next());
				Blob blob = rs.getBlob(1);
				assertEquals(5, blob.length());
				// setBytes(2, {9, 9}) overwrites bytes 2 and 3 and returns 2; getBytes asks for 10
				// and gets the 5 there are.
				assertEquals(2, blob.setBytes(2, new byte[] { 9, 9 }));
				assertArrayEquals(new byte[] { 1, 9, 9, 4, 5 }, blob.getBytes(1, 10));
				blob.truncate(3);
				assertEquals(3, blob.length());
				blob.free();
			}
			try (ResultSet rs = s.executeQuery("select b from lob_blob_ops")) {
				assertTrue(rs.next());
				assertArrayEquals(new byte[] { 1, 9, 9 }, rs.getBytes(1));
			}
		}
	}

	@Test
	public void freeReleasesATemporaryLob() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select to_clob('" + "x".repeat(5000) + "') from dual")) {
			assertTrue(rs.next());
			// Two Clob objects for one column; freeing the first makes a fresh getClob of that
			// column fail with 22922, so free acts on the LOB they share.
			Clob first = rs.getClob(1), second = rs.getClob(1);
			assertEquals(5000, second.length());
			first.free();
			try {
				rs.getClob(1).length();
				fail();
			} catch (SQLException e) {
				assertEquals(22922, e.getErrorCode());
			}
		}
	}

	@Test
	public void bfileIsReadAndNotWritten() throws Exception
	{
		Path dir = Files.createTempDirectory("bfiles");
		byte[] content = longBytes(), pattern = "pattern".getBytes(StandardCharsets.US_ASCII);
		// The pattern is copied in at offset 99,990 so that position has a known answer deep into
		// the file.
		System.arraycopy(pattern, 0, content, 99_990, pattern.length);
		Files.write(dir.resolve("data.bin"), content);
		Properties settings = OracleServer.defaultSettings();
		settings.setProperty("directory.LOB_DIR", dir.toString());
		// Port 0 lets the server pick a free port, which getPort gives back for the URL; the
		// server's settings map LOB_DIR to the temporary directory, so bfilename can resolve
		// data.bin.
		try (OracleServer server = new OracleServer(0, settings);
		    Connection c = DriverManager.getConnection("jdbc:obvivio:oracle://localhost:" + server.getPort() + ";SID=XE",
		        "scott", "tiger");
		    Statement s = c.createStatement()) {
			s.executeUpdate("create table lob_files (f bfile)");
			s.executeUpdate("insert into lob_files values (bfilename('LOB_DIR', 'data.bin'))");
			try (ResultSet rs = s.executeQuery("select f from lob_files")) {
				assertTrue(rs.next());
				assertArrayEquals(content, rs.getBytes(1));
				Blob blob = rs.getBlob(1);
				assertEquals(content.length, blob.length());
				assertArrayEquals(content, bytes(blob.getBinaryStream()));
				// Offset 99,990 is position 99,991 because Blob positions are 1-based.
				assertEquals(99_991, blob.position(pattern, 1));
				try {
					// A BFILE can be read but not written, so setBytes must fail with code 7008.
					blob.setBytes(1, new byte[] { 1 });
					fail();
				} catch (SQLException e) {
					assertEquals(7008, e.getErrorCode());
				}
			}
		}
	}
}
