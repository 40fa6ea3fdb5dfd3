/*
 * Runs Oracle object types, collections and XMLTYPE through a connection from StandIn.connect().
 * Most tests create their types and tables with plain DDL, bind Struct and Array values made by
 * Connection.createStruct or createArrayOf, then select the row and compare it with the values
 * that went in. Type names are looked up when the Struct or Array is created, so the DDL has to
 * run before those calls. Unqualified names resolve into the SCOTT schema, as the qualified names
 * in the assertions show. Failure cases compare the exception text with what message() builds for
 * the same id and arguments.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import org.junit.Test;

public class ObjectTypeTest
{
	@Test
	public void structAndArrayInsertedThroughAPreparedStatementReadBackEqual() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_person as object (id number(9), name varchar2(20))");
			s.execute("create type ot_numbers as table of number");
			s.execute("create table ot_people (p ot_person, n ot_numbers)");
			// Kept for the comparison at 39, in the declared attribute order (id, name).
			// assertArrayEquals uses equals, and BigDecimal.equals also compares scale, so 7 must
			// come back with scale 0.
			Object[] attributes = { new BigDecimal(7), "Ann" };
			// The trailing null checks that a null element stays in place rather than being
			// dropped. Building "2.5" from a string fixes its scale at 1.
			Object[] elements = { new BigDecimal(1), new BigDecimal("2.5"), null };
			try (PreparedStatement ps = c.prepareStatement("insert into ot_people values (?, ?)")) {
				ps.setObject(1, c.createStruct("ot_person", attributes));
				// The type name is upper case here and lower case at 31, and both must resolve.
				ps.setArray(2, c.createArrayOf("OT_NUMBERS", elements));
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select p, n from ot_people")) {
				assertTrue(rs.next());
				Struct person = (Struct) rs.getObject(1);
				// The type was created as ot_person, yet it must report the schema-qualified
				// upper-case name.
				assertEquals("SCOTT.OT_PERSON", person.getSQLTypeName());
				assertArrayEquals(attributes, person.getAttributes());
				// Array.getArray returns Object, so the cast to Object[] is needed before
				// comparing elements.
				assertArrayEquals(elements, (Object[]) rs.getArray(2).getArray());
			}
		}
	}

	@Test
	public void nestedObjectAndCollectionAttributesReadBackEqual() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_point as object (x number, y number)");
			s.execute("create type ot_sizes as varray(3) of number");
			s.execute("create type ot_shape as object (name varchar2(10), origin ot_point, sizes ot_sizes, corner ot_point)");
			s.execute("create table ot_shapes (s ot_shape)");
			Object[] point = { new BigDecimal(1), new BigDecimal(-2) };
			Object[] sizes = { new BigDecimal(3) };
			try (PreparedStatement ps = c.prepareStatement("insert into ot_shapes values (?)")) {
				// Attribute values may themselves be a Struct and an Array made by the same
				// connection. The last attribute is left null to check a null object attribute.
				ps.setObject(1, c.createStruct("OT_SHAPE",
				    new Object[] { "sq", c.createStruct("OT_POINT", point), c.createArrayOf("OT_SIZES", sizes), null }));
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("select s from ot_shapes")) {
				assertTrue(rs.next());
				// Nested attributes must come back as Struct and Array instances, because the
				// casts at 64 and 65 rely on that.
				Object[] shape = ((Struct) rs.getObject(1)).getAttributes();
				assertEquals("sq", shape[0]);
				assertArrayEquals(point, ((Struct) shape[1]).getAttributes());
				assertArrayEquals(sizes, (Object[]) ((Array) shape[2]).getArray());
				assertNull(shape[3]);
			}
		}
	}

	@Test
	public void aTimestampBoundToAZonedAttributeKeepsTheSessionOffset() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_event as object (at timestamp(3) with time zone)");
			s.execute("create table ot_events (zone varchar2(6), e ot_event)");
			// Both rows bind the same wall-clock Timestamp, and only the session zone set just
			// before differs. The stored offset should therefore follow that zone.
			for (String zone : new String[] { "+05:30", "-03:30" }) {
				((BaseConnectionInternal) c).setD2CClientTimeZone(zone);
				try (PreparedStatement ps = c.prepareStatement("insert into ot_events values (?, ?)")) {
					ps.setString(1, zone);
					ps.setObject(2, c.createStruct("OT_EVENT", new Object[] { Timestamp.valueOf("2024-03-05 10:00:00") }));
					ps.executeUpdate();
				}
			}
			try (ResultSet rs = s.executeQuery("select zone, e from ot_events")) {
				// Row order is not fixed, so each row is checked against its own zone column. For
				// the "+05:30" row the attribute must read as the String "2024-03-05 10:00:00.000
				// +05:30", with three fraction digits from timestamp(3).
				while (rs.next())
					assertEquals("2024-03-05 10:00:00.000 " + rs.getString(1), ((Struct) rs.getObject(2)).getAttributes()[0]);
			}
		}
	}

	@Test
	public void xmltypeColumnReadsAsItsText() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create table ot_docs (doc xmltype)");
			// The non-ASCII character checks that the XML text survives character conversion.
			s.execute("insert into ot_docs values (xmltype('<a>caf\u00e9</a>'))");
			try (ResultSet rs = s.executeQuery("select doc from ot_docs")) {
				assertTrue(rs.next());
				assertEquals("<a>caf\u00e9</a>", rs.getString(1));
				assertEquals("<a>caf\u00e9</a>", rs.getClob(1).getSubString(1, 100));
				// The same text must come through getString, getClob and getObject, which means
				// getObject yields a Clob for an XMLTYPE column.
				assertEquals("<a>caf\u00e9</a>", ((Clob) rs.getObject(1)).getSubString(1, 100));
			}
		}
	}

	@Test
	public void aCollectionBuiltWithNullElementsBindsAsNull() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_tags as table of varchar2(10)");
			s.execute("create table ot_tagged (t ot_tags)");
			try (PreparedStatement ps = c.prepareStatement("insert into ot_tagged values (?)")) {
				// Passing null instead of an element array makes the whole collection NULL rather
				// than empty, so getArray at 119 returns null.
				ps.setArray(1, c.createArrayOf("OT_TAGS", null));
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select t from ot_tagged")) {
				assertTrue(rs.next());
				assertNull(rs.getArray(1));
			}
		}
	}

	@Test
	public void anUnknownTypeGives7063() throws Exception
	{
		try (Connection c = StandIn.connect()) {
			// No type of this name is created, so createStruct itself must throw. The message
			// carries the schema-qualified, upper-case name.
			c.createStruct("ot_no_such_type", new Object[] { 1 });
			fail();
		} catch (SQLException e) {
			assertEquals(message(7063, "SCOTT.OT_NO_SUCH_TYPE"), e.getMessage());
		}
	}

	@Test
	public void aWrongAttributeCountGives7060() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_pair as object (a number, b number)");
			try {
				// One value is given for a two-attribute type. The message arguments are the given
				// count, the type name as written and the declared count.
				c.createStruct("OT_PAIR", new Object[] { 1 });
				fail();
			} catch (SQLException e) {
				assertEquals(message(7060, "1", "OT_PAIR", "2"), e.getMessage());
				assertEquals("08001", e.getSQLState());
			}
		}
	}

	@Test
	public void aCollectionNamedForAStructAnObjectForAnArrayAndAMalformedNameAreRefused() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create type ot_ids as table of number");
			s.execute("create type ot_item as object (id number)");
			// Each row holds the factory to call, the type name and the expected message: a
			// collection type passed to createStruct, an object type passed to createArrayOf, and
			// a schema prefix with no type name. Each message echoes the name exactly as passed.
			String[][] cases = { { "struct", "OT_IDS", message(7070, "OT_IDS") }, { "array", "ot_item", message(7069, "ot_item") },
			    { "struct", "SCOTT.", message(7068, "SCOTT.") } };
			for (String[] k : cases)
				try {
					if (k[0].equals("struct"))
						c.createStruct(k[1], new Object[] { 1 });
					else
						c.createArrayOf(k[1], new Object[] { 1 });
					// Passing the name to fail identifies which case unexpectedly succeeded.
					fail(k[1]);
				} catch (SQLException e) {
					assertEquals(k[2], e.getMessage());
				}
		}
	}

	private static String message(int id, String... args)
	{
		// Builds the expected text from the driver's own message table, so the assertions do not
		// depend on the wording. A new BaseMessages is made on every call.
		return new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(id, args, false);
	}
}
