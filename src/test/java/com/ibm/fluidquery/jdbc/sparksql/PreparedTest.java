/*
 * Tests the driver's prepared statements against the shared Spark Thrift Server. One connection,
 * opened before all tests, creates the database ps_db, makes it current and creates the
 * fourteen-column table ty, so the tests use unqualified table names. Values are bound by index
 * and executed, then read back through a plain Statement and compared. The other tests cover
 * multi-row VALUES, metadata before execution and the error for a parameter type that has no
 * literal. All tests share the connection and its current database; each test other than the first
 * makes its own table.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Parameters written into the text as literals, re-execution, getMetaData before execution, 6024. */
class PreparedTest {

    /**
     * Shared by every test and closed in close(); after open() its current database is ps_db.
     */
    static Connection c;

    @BeforeAll
    static void open() throws SQLException {
        // Asking SparkThriftServer for the port starts the in-process server on first use, so this
        // call can take as long as a Spark start.
        c = DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort());
        try (Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS ps_db");
            s.execute("USE ps_db");
            // Column 11 (tm) is a timestamp although the test binds it with setTime; the table has
            // no time-of-day column, so the read-back expects that clock time on the epoch day.
            s.execute("CREATE TABLE ty (n string, s string, ti tinyint, si smallint, i int, bi bigint, de decimal(10,3),"
                    + " f float, d double, dt date, tm timestamp, ts timestamp, bn binary, bo boolean)");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        c.close();
    }

    /**
     * Fourteen markers in column order, so parameter index n binds column n of ty.
     */
    static final String INSERT = "INSERT INTO ty VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // One row of each parameter type, read back equal; the second execution sends the new values,
    // binary ones too.
    @Test
    void everyParameterTypeRoundTripsAndReExecutes() throws Exception {
        // Holds a single quote, double quotes and a backslash, which must be escaped when a string
        // parameter is written into the SQL text; reading it back unchanged shows the escaping
        // held.
        String text = "it's \"q\" \\b";
        try (PreparedStatement p = c.prepareStatement(INSERT)) {
            // A typed null must reach the table as SQL null, and getString must give null rather
            // than the text "null".
            p.setNull(1, Types.VARCHAR);
            p.setString(2, text);
            p.setByte(3, (byte) -7);
            p.setShort(4, (short) 300);
            p.setInt(5, 1);
            p.setLong(6, 9_000_000_000L);
            p.setBigDecimal(7, new BigDecimal("12.345"));
            p.setFloat(8, 1.25f);
            p.setDouble(9, -2.5e-3);
            p.setDate(10, Date.valueOf("2020-01-31"));
            p.setTime(11, Time.valueOf("10:20:30"));
            p.setTimestamp(12, Timestamp.valueOf("2020-01-31 10:20:30.5"));
            p.setBytes(13, new byte[] {1, 2, (byte) 255});
            p.setBoolean(14, true);
            // An INSERT reports 0 from executeUpdate, not the number of rows; the second execution
            // gives 0 too.
            assertEquals(0, p.executeUpdate());
            // Only parameters 1, 2, 5, 13 and 14 are rebound; the rest keep their first values,
            // which the second row's date check confirms.
            p.setString(1, "x");
            p.setNString(2, "two");
            p.setInt(5, 2);
            p.setBytes(13, new byte[] {9});
            p.setObject(14, Boolean.FALSE);
            assertEquals(0, p.executeUpdate());
        }
        try (Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT * FROM ty WHERE i IN (1, 2) ORDER BY i")) {
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            assertEquals(text, rs.getString(2));
            assertEquals(-7, rs.getByte(3));
            assertEquals(300, rs.getShort(4));
            assertEquals(1, rs.getInt(5));
            assertEquals(9_000_000_000L, rs.getLong(6));
            // decimal(10,3) keeps three fractional digits, and BigDecimal.equals also compares
            // scale, so 12.345 must come back with scale 3.
            assertEquals(new BigDecimal("12.345"), rs.getBigDecimal(7));
            assertEquals(1.25f, rs.getFloat(8));
            // -2.5e-3 has no exact binary form, so this exact comparison passes only if the
            // literal written into the text parses back to the same double.
            assertEquals(-2.5e-3, rs.getDouble(9));
            assertEquals(Date.valueOf("2020-01-31"), rs.getDate(10));
            assertEquals(Timestamp.valueOf("1970-01-01 10:20:30"), rs.getTimestamp(11));
            assertEquals(Timestamp.valueOf("2020-01-31 10:20:30.5"), rs.getTimestamp(12));
            // The byte 255 (signed -1) checks that binary values survive with no change of sign.
            assertArrayEquals(new byte[] {1, 2, (byte) 255}, rs.getBytes(13));
            assertTrue(rs.getBoolean(14));
            assertTrue(rs.next());
            assertEquals("x", rs.getString(1));
            assertEquals("two", rs.getString(2));
            assertEquals(2, rs.getInt(5));
            assertEquals(Date.valueOf("2020-01-31"), rs.getDate(10));
            assertArrayEquals(new byte[] {9}, rs.getBytes(13));
            assertFalse(rs.getBoolean(14));
            // Exactly two rows match, because only this test inserts into ty.
            assertFalse(rs.next());
        }
    }

    // Several rows in one VALUES: prepared (binary parameters), and as plain text with unbase64
    // literals, which the connection rewrites to SELECTs joined by UNION ALL.
    @Test
    void multiRowInsertValues() throws Exception {
        try (Statement s = c.createStatement()) {
            // Created without IF NOT EXISTS; the server's metastore lives in a new temporary
            // folder for each JVM, so the table does not exist yet.
            s.execute("CREATE TABLE mr (k int, b binary, dt date)");
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO mr VALUES (?, ?, ?), (?, ?, ?)")) {
                p.setInt(1, 1);
                p.setBytes(2, new byte[] {1});
                p.setDate(3, Date.valueOf("2021-01-01"));
                p.setInt(4, 2);
                // The null binary reads back through hex(b) as SQL null, which the string
                // concatenation below turns into "null" for row 2.
                p.setNull(5, Types.VARBINARY);
                p.setDate(6, Date.valueOf("2021-02-02"));
                assertEquals(0, p.executeUpdate());
            }
            // date_add adds one day to the cast date, so row 4 expects the day after the literal.
            assertEquals(0, s.executeUpdate("INSERT INTO mr VALUES (3, unbase64('AwM='), CAST('2021-03-03' AS DATE)),"
                    + " (4, unbase64('/w=='), date_add(CAST('2021-04-03' AS DATE), 1))"));
            // hex(b) turns the binary column into text, so each row can be compared as one string;
            // a single byte 1 shows as "01".
            try (ResultSet rs = s.executeQuery("SELECT k, hex(b), dt FROM mr ORDER BY k")) {
                for (String row : new String[] {"1 01 2021-01-01", "2 null 2021-02-02", "3 0303 2021-03-03",
                        "4 FF 2021-04-04"}) {
                    assertTrue(rs.next());
                    assertEquals(row, rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
                }
                assertFalse(rs.next());
            }
        }
    }

    // getMetaData of a query before execution describes its columns; the statement then runs with
    // its bound value. A statement without results has no metadata.
    @Test
    void metaDataBeforeExecution() throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE md (k int, v string, dt date)");
            s.execute("INSERT INTO md VALUES (1, 'one', CAST('2022-01-01' AS DATE)), (2, 'two', null)");
        }
        try (PreparedStatement p = c.prepareStatement("SELECT k, v, dt FROM md WHERE k = ?")) {
            // Called before any value is bound or the query runs, so the columns have to be
            // described without the parameter's value.
            ResultSetMetaData md = p.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("k v dt", md.getColumnName(1) + " " + md.getColumnName(2) + " " + md.getColumnName(3));
            // The Spark types int, string and date map to INTEGER, VARCHAR and DATE.
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(Types.DATE, md.getColumnType(3));
            // Binding after getMetaData shows that the call leaves the statement usable; k = 1
            // matches only the row 'one'.
            p.setInt(1, 1);
            try (ResultSet rs = p.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("one", rs.getString(2));
                assertFalse(rs.next());
            }
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO md VALUES (?, ?, null)")) {
            // An INSERT has no result columns, so getMetaData gives null rather than empty
            // metadata.
            assertNull(p.getMetaData());
        }
    }

    // A parameter whose type formatValue has no literal for is refused with 6024 when it runs.
    @Test
    void unsupportedParameterTypeGives6024() throws Exception {
        try (PreparedStatement p = c.prepareStatement("SELECT ?")) {
            // The bind itself is accepted; the error appears only when executeQuery has to write
            // the value as a literal.
            p.setObject(1, "a", Types.ARRAY);
            SQLException e = assertThrows(SQLException.class, p::executeQuery);
            // Code, SQLState and the full message text are all fixed here, so any change to the
            // driver's message breaks this test.
            assertEquals(6024, e.getErrorCode());
            assertEquals("HY000", e.getSQLState());
            assertEquals("The requested conversion or parameter type is not supported.", e.getMessage());
        }
    }
}
