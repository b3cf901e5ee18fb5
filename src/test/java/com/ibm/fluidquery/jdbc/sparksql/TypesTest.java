/*
 * Builds a parquet table in types_db with one column per Spark type and ten rows, then reads it
 * back through result-set metadata and typed getters. Row 0 holds edge values, row 1 is null
 * everywhere except id, and rows 2–9 are derived from id. Reads happen under the columnar and
 * row-based protocols, and a separate test covers conversions the getters refuse. The
 * expected-metadata arrays are indexed by column position minus one, so they must follow the order
 * of COLUMNS and then bn. table() runs once before all tests, and the tests only read what it
 * wrote.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// Every Spark type read through the getters, on the columnar (V6+) and row-based (V5) protocols, with a
// fetch size of 3 over 10 rows.
class TypesTest {

    /**
     * This order fixes each column's position for the arrays below; "null as nu" adds a NULL-typed
     * column named nu.
     */
    static final String COLUMNS = "id, bo, ti, si, i, bi, f, d, de, s, vc, c, da, ts, null as nu";
    /**
     * The 16th entry belongs to bn, which only the columnar read selects.
     */
    static final int[] TYPES = {Types.INTEGER, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.DATE, Types.TIMESTAMP,
        Types.NULL, Types.BINARY};
    static final String[] TYPE_NAMES = {"int", "boolean", "tinyint", "smallint", "int", "bigint", "float", "double",
        "decimal", "string", "varchar", "char", "date", "timestamp", "null", "binary"};
    /**
     * The ts entries are never compared, because readTable substitutes the tsPrecision argument
     * for them.
     */
    static final int[] PRECISIONS = {10, 1, 3, 5, 10, 19, 7, 15, 10, 32767, 10, 5, 10, 26, 0, 32767};
    static final int[] DISPLAY_SIZES = {11, 5, 4, 6, 11, 20, 24, 25, 12, 32767, 10, 5, 10, 26, 4, 32767};

    /**
     * Every connection fetches 3 rows at a time, so the 10 rows come back in batches of 3, 3, 3
     * and 1, which crosses batch boundaries mid-read.
     */
    static Connection connect(String props) throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort() + ";fetchSize=3" + props);
    }

    /**
     * Needs types_db to be absent on the server, since create database has no if-not-exists
     * clause.
     */
    @BeforeAll
    static void table() throws SQLException {
        try (Connection c = connect(";user=u1;password=p1")) {
            Statement s = c.createStatement();
            s.execute("create database types_db");
            s.execute("create table types_db.t (id int, bo boolean, ti tinyint, si smallint, i int, bi bigint, f float,"
                    + " d double, de decimal(10,2), s string, vc varchar(10), c char(5), da date, ts timestamp, bn binary)"
                    + " using parquet");
            // Row 0 puts tinyint, smallint, int and bigint at their range limits and adds a
            // leap-day date and a timestamp with microseconds; row 1 is null in every column but
            // id.
            s.execute("insert into types_db.t values (0, true, 127, -32768, 2147483647, 9223372036854775807, 1.5,"
                    + " 3.141592653589793, 12345678.91, 'h\u00e9llo', 'vc', 'ab', date'2024-02-29',"
                    + " timestamp'2024-02-29 13:45:56.123456', X'00FF41'),"
                    + " (1, null, null, null, null, null, null, null, null, null, null, null, null, null, null)");
            // Worked example for id 5: f = 1.25, d = 0.625, de = 6.25, s = s5, da = 2024-01-06, ts
            // = 2024-01-01 00:00:05, bn = the bytes of "b5".
            s.execute("insert into types_db.t select id, id % 2 = 0, id, id * 100, id * 1000, id * 100000000000, id / 4,"
                    + " id / 8, id * 1.25, 's' || id, 'v' || id, 'c' || id, date_add(date'2024-01-01', cast(id as int)),"
                    + " timestamp'2024-01-01 00:00:00' + make_interval(0, 0, 0, 0, 0, 0, id), cast('b' || id as binary)"
                    + " from range(2, 10)");
        }
    }

    @Test
    void columnar() throws SQLException {
        readTable("", 26, 6);
    }

    // The row-based readers refuse binary columns (7002), so the row-based query leaves it out; its timestamp keeps
    // the plain timestamp sizes.
    @Test
    void rowBased() throws SQLException {
        readTable(";protocolVersion=5", 19, 0);
        try (Connection c = connect(";protocolVersion=5")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> c.createStatement().executeQuery("select id, bn from types_db.t"));
            assertEquals(7002, e.getErrorCode());
            assertEquals("The column at position 1 has a type the driver does not support.", e.getMessage());
        }
    }

    static void readTable(String props, int tsPrecision, int tsScale) throws SQLException {
        // An empty props string means the columnar read; any other props is taken as row-based, so
        // bn is left out of the query.
        boolean binary = props.isEmpty();
        try (Connection c = connect(props)) {
            ResultSet rs = c.createStatement().executeQuery(
                    "select " + COLUMNS + (binary ? ", bn" : "") + " from types_db.t order by id");
            ResultSetMetaData md = rs.getMetaData();
            // Dropping "null as " names the null column nu; bn is always appended, so the
            // row-based read uses only the first 15 names.
            String[] names = (COLUMNS.replace("null as ", "") + ", bn").split(", ");
            assertEquals(binary ? 16 : 15, md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String n = names[i - 1];
                boolean ts = n.equals("ts");
                assertEquals(n, md.getColumnName(i));
                assertEquals(n, md.getColumnLabel(i));
                assertEquals(TYPES[i - 1], md.getColumnType(i), n);
                assertEquals(TYPE_NAMES[i - 1], md.getColumnTypeName(i), n);
                assertEquals(ts ? tsPrecision : PRECISIONS[i - 1], md.getPrecision(i), n);
                // The de column's scale of 2 comes from decimal(10,2); every other non-timestamp
                // column has scale 0.
                assertEquals(ts ? tsScale : n.equals("de") ? 2 : 0, md.getScale(i), n);
                assertEquals(ts ? tsPrecision : DISPLAY_SIZES[i - 1], md.getColumnDisplaySize(i), n);
            }

            // Row 0 checks each getter against the edge values, and also checks getters for a
            // different type, such as getString on a boolean, getLong on a smallint and getFloat
            // on a double.
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(2));
            assertEquals("true", rs.getString(2));
            assertEquals((byte) 127, rs.getObject(3));
            assertEquals(127, rs.getInt(3));
            assertEquals((short) -32768, rs.getObject(4));
            assertEquals(-32768L, rs.getLong(4));
            assertEquals(Integer.MAX_VALUE, rs.getObject(5));
            assertEquals(Integer.MAX_VALUE, rs.getLong(5));
            assertEquals("2147483647", rs.getString(5));
            assertEquals(Long.MAX_VALUE, rs.getObject(6));
            assertEquals(new BigDecimal("9223372036854775807"), rs.getBigDecimal(6));
            assertEquals(1.5f, rs.getObject(7));
            assertEquals(1.5, rs.getDouble(7));
            assertEquals(3.141592653589793, rs.getObject(8));
            // The double is narrowed to float, so it is compared with a float literal and not the
            // exact double.
            assertEquals(3.141592653589793f, rs.getFloat(8));
            assertEquals("3.141592653589793", rs.getString(8));
            assertEquals(new BigDecimal("12345678.91"), rs.getObject(9));
            assertEquals(12345678.91, rs.getDouble(9));
            assertEquals("12345678.91", rs.getString(9));
            assertEquals("h\u00e9llo", rs.getObject(10));
            assertEquals("vc", rs.getString(11));
            // char(5) pads 'ab' with three trailing spaces.
            assertEquals("ab   ", rs.getObject(12));
            assertEquals(Date.valueOf("2024-02-29"), rs.getObject(13));
            assertEquals("2024-02-29", rs.getString(13));
            assertEquals(Timestamp.valueOf("2024-02-29 13:45:56.123456"), rs.getObject(14));
            // getString on a timestamp prints nine fractional digits, so the microseconds gain
            // three zeros.
            assertEquals("2024-02-29 13:45:56.123456000", rs.getString(14));
            assertNull(rs.getObject(15));
            assertTrue(rs.wasNull());
            if (binary) {
                assertArrayEquals(new byte[] {0, -1, 65}, rs.getBytes(16));
                assertArrayEquals(new byte[] {0, -1, 65}, (byte[]) rs.getObject(16));
            }

            assertTrue(rs.next());
            for (int i = 2; i <= md.getColumnCount(); i++) {
                // Reading the non-null id first resets wasNull, so each later wasNull reflects
                // only the null column just read.
                assertEquals(1, rs.getInt(1));
                assertFalse(rs.wasNull());
                assertNull(rs.getObject(i), names[i - 1]);
                assertTrue(rs.wasNull(), names[i - 1]);
                assertNull(rs.getString(i));
                assertTrue(rs.wasNull());
            }
            // For SQL NULL, primitive getters return false or 0 and set wasNull, while object
            // getters return null.
            assertFalse(rs.getBoolean(2));
            assertEquals(0, rs.getLong(6));
            assertTrue(rs.wasNull());
            assertEquals(0, rs.getDouble(8));
            assertNull(rs.getBigDecimal(9));
            assertNull(rs.getDate(13));
            assertNull(rs.getTimestamp(14));

            // Rows 2–9 span the later fetch batches; with a fetch size of 3, row 9 arrives alone
            // in the fourth batch.
            for (int id = 2; id < 10; id++) {
                assertTrue(rs.next());
                assertEquals(id, rs.getInt(1));
                assertEquals(id % 2 == 0, rs.getBoolean(2));
                assertEquals(id, rs.getByte(3));
                assertEquals(id * 100, rs.getShort(4));
                assertEquals(id * 1000, rs.getInt(5));
                assertEquals(id * 100000000000L, rs.getLong(6));
                assertEquals(id / 4f, rs.getFloat(7));
                assertEquals(id / 8d, rs.getDouble(8));
                // Scaling id * 125 by 2 equals id * 1.25; for example, id 3 gives 375 at scale 2,
                // which is 3.75.
                assertEquals(BigDecimal.valueOf(id * 125, 2), rs.getBigDecimal(9));
                assertEquals("s" + id, rs.getString(10));
                assertEquals("v" + id, rs.getString(11));
                assertEquals("c" + id + "   ", rs.getString(12));
                assertEquals(Date.valueOf(LocalDate.of(2024, 1, 1).plusDays(id)), rs.getDate(13));
                // Appending id as one digit forms a valid seconds field only because id stays
                // below 10.
                assertEquals(Timestamp.valueOf("2024-01-01 00:00:0" + id), rs.getTimestamp(14));
                if (binary)
                    assertArrayEquals(("b" + id).getBytes(), rs.getBytes(16));
            }
            // Exactly ten rows exist, so the cursor must be exhausted here.
            assertFalse(rs.next());
        }
    }

    // A conversion a value reader refuses gives 6024, a value out of the getter's range 6104, on either protocol; getLong
    // reads a decimal of 19 digits exactly.
    @Test
    void refusedConversions() throws SQLException {
        for (String props : new String[] {"", ";protocolVersion=5"}) {
            try (Connection c = connect(props)) {
                // Columns 6 and 7 are Long.MAX_VALUE minus one and plus one, computed as
                // decimal(20,0) so neither overflows on the server.
                ResultSet rs = c.createStatement().executeQuery("select i, bi, s, bo, da, cast(bi as decimal(20,0)) - 1,"
                        + " cast(bi as decimal(20,0)) + 1 from types_db.t where id = 0");
                assertTrue(rs.next());
                assertEquals(Long.MAX_VALUE - 1, rs.getLong(6));
                // Column 7 is one past Long.MAX_VALUE, so getLong must refuse it.
                refused(6104, "The value is out of range for the requested type.", () -> rs.getLong(7));
                refused(6024, "The requested conversion or parameter type is not supported.", () -> rs.getDate(1));
                // An int at its maximum does not fit a byte, and a bigint at its maximum does not
                // fit an int, so both give the range error.
                refused(6104, "The value is out of range for the requested type.", () -> rs.getByte(1));
                refused(6104, "The value is out of range for the requested type.", () -> rs.getInt(2));
                refused(6024, "The requested conversion or parameter type is not supported.", () -> rs.getInt(3));
                refused(6024, "The requested conversion or parameter type is not supported.", () -> rs.getTimestamp(4));
                refused(6024, "The requested conversion or parameter type is not supported.", () -> rs.getInt(5));
            }
        }
    }

    /**
     * Asserts that the getter throws, then checks both the error code and the exact message.
     */
    static void refused(int code, String message, Executable getter) {
        SQLException e = assertThrows(SQLException.class, getter);
        assertEquals(code, e.getErrorCode());
        assertEquals(message, e.getMessage());
    }
}
