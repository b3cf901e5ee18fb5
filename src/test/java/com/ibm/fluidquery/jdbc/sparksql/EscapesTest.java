/*
 * Exercises the driver's escape translation end to end. Escapes are run against the server and
 * their values checked, and nativeSQL shows the rewritten text under different properties. The
 * optional SELECT rewriter is switched on by connection properties. Refused escapes must raise
 * SQLExceptions with fixed codes, SQLSTATE 42000 and fixed messages. Each test connects afresh to
 * the shared binary server, so properties never carry over between tests.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** JDBC escapes translated before the text reaches the server; the ones the driver refuses. */
class EscapesTest {

    /**
     * The props string is appended straight after the port, so it is empty or starts with ';'.
     */
    static Connection connect(String props) throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort() + props);
    }

    // {fn} calls (nested escapes first, names and units in any case, unknown names passed through),
    // {d}/{ts} literals, and braces inside a string left alone.
    @Test
    void escapesReturnSparkValues() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT {fn LEFT('abcdef', 3)}, {fn IFNULL(NULL, 7)}, {fn IFNULL(5, 7)},"
                        + " {fn CURDATE()} = current_date(), {fn timestampdiff(sql_tsi_day, {d '2020-01-31'}, {d '2020-03-01'})},"
                        + " {fn TIMESTAMPADD(SQL_TSI_DAY, 1, {d '2020-01-31'})}, {fn UCASE('ab')},"
                        + " {d '2020-01-31'}, {ts '2020-01-31 10:20:30'}, '{d x}', {fn RIGHT('abcdef', 2)}, {fn REPLACE('a.b.c', '.', '-')}")) {
            // Worked values: timestampdiff in days from 2020-01-31 to 2020-03-01 is 1 day to
            // February 1 plus the 29 days of leap-year February, giving 30. Adding one day to
            // 2020-01-31 gives 2020-02-01. The single row must hold all twelve columns in order.
            assertTrue(rs.next());
            assertEquals("abc", rs.getString(1));
            assertEquals(7, rs.getInt(2));
            assertEquals(5, rs.getInt(3));
            assertTrue(rs.getBoolean(4));
            assertEquals(30, rs.getInt(5));
            assertEquals("2020-02-01", rs.getString(6));
            assertEquals("AB", rs.getString(7));
            assertEquals("2020-01-31", rs.getString(8));
            assertEquals("2020-01-31 10:20:30", rs.getString(9));
            // The '{d x}' sits inside a string literal, so it comes back unchanged rather than
            // being read as a date escape.
            assertEquals("{d x}", rs.getString(10));
            assertEquals("ef", rs.getString(11));
            assertEquals("a-b-c", rs.getString(12));
            assertFalse(rs.next());
        }
    }

    // nativeSQL gives the translated text; without native dates and timestamp literals a {ts} is cast.
    @Test
    void nativeSqlShowsTranslation() throws Exception {
        String sql = "SELECT {fn LEFT(name, 3)}, {fn IFNULL(b, 0)}, {fn TIMESTAMPDIFF(SQL_TSI_DAY, d1, d2)},"
                + " {fn UCASE(name)}, {ts '2020-01-31 10:20:30'} FROM emp";
        try (Connection c = connect("")) {
            // LEFT becomes substr starting at 1, and IFNULL becomes an if over IS NOT NULL.
            // TIMESTAMPDIFF becomes datediff with its two date arguments swapped, and UCASE passes
            // through as an unknown name. By default the {ts} escape leaves only its quoted text.
            // Spacing such as 'b,0' must match exactly.
            assertEquals("SELECT substr(name, 1, 3), if(b IS NOT NULL, b,0), datediff(d2,d1), UCASE(name),"
                    + " '2020-01-31 10:20:30' FROM emp", c.nativeSQL(sql));
        }
        try (Connection c = connect(";nativeDateSupport=false;timestampLiteralSupport=false")) {
            assertEquals("SELECT cast('2020-01-31 10:20:30' AS TIMESTAMP)", c.nativeSQL("SELECT {ts '2020-01-31 10:20:30'}"));
        }
    }

    // The rewrites the rewriter's options switch on, set by connection properties, reach the server.
    @Test
    void rewriteOptionsFromProperties() throws Exception {
        // The implicit comma join is what the crossJoin option rewrites; the same text is compared
        // with nativeSQL under three different property sets.
        String sql = "SELECT a.id, b.id FROM rw_a a, rw_b b WHERE a.id = b.id";
        try (Connection c = connect(";rewriteSelect=true;crossJoin=true"); Statement s = c.createStatement()) {
            s.execute("create table if not exists rw_a (id int)");
            s.execute("create table if not exists rw_b (id int)");
            s.execute("insert into rw_a values (1), (2)");
            s.execute("insert into rw_b values (2)");
            // The two spaces before rw_b are part of the expected rewrite. The query then returns
            // only id 2, the one value both tables hold.
            assertEquals("SELECT a.id, b.id FROM rw_a a CROSS JOIN  rw_b b WHERE a.id = b.id", c.nativeSQL(sql));
            try (ResultSet rs = s.executeQuery(sql)) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
        // Literals after a word stay literals; comments and unknown braces are kept; NOT and BETWEEN
        // conditions keep their meaning.
        try (Connection c = connect(";rewriteSelect=true"); Statement s = c.createStatement()) {
            // With rewriteSelect on, a table named without an alias gets its own name repeated as
            // alias, which is why rw_a appears twice in the expected text.
            assertEquals("SELECT id FROM rw_a rw_a /* one */ /* two */", c.nativeSQL("SELECT id FROM rw_a /* one */ /* two */"));
            assertEquals("SELECT {a {b}} FROM rw_a rw_a", c.nativeSQL("SELECT {a {b}} FROM rw_a"));
            try (ResultSet rs = s.executeQuery("SELECT CASE WHEN id = 1 THEN 'one' ELSE 'other' END, DATE '2020-01-31' AS d"
                    + " FROM rw_a ORDER BY id")) {
                assertTrue(rs.next());
                assertEquals("one", rs.getString(1));
                assertEquals("2020-01-31", rs.getString(2));
                assertTrue(rs.next());
                assertEquals("other", rs.getString(1));
                assertFalse(rs.next());
            }
            // rw_a holds 1 and 2, so each condition must select exactly one id. BETWEEN 2 AND 5
            // keeps 2 and NOT BETWEEN 2 AND 5 keeps 1. The combined case keeps 1 because 2 falls
            // in the excluded range.
            String[][] cases = {
                {"id IS NOT NULL AND id BETWEEN 2 AND 5", "2"},
                {"NOT id BETWEEN 2 AND 5", "1"},
                {"id NOT BETWEEN 2 AND 5 AND id BETWEEN 1 AND 3", "1"},
            };
            for (String[] k : cases) {
                // The condition text doubles as the assertion detail, so a failing case names
                // itself.
                try (ResultSet rs = s.executeQuery("SELECT id FROM rw_a WHERE " + k[0])) {
                    assertTrue(rs.next(), k[0]);
                    assertEquals(k[1], rs.getString(1), k[0]);
                    assertFalse(rs.next(), k[0]);
                }
            }
        }
        try (Connection c = connect("")) {
            // Without the rewrite properties, nativeSQL returns the comma join untouched.
            assertEquals(sql, c.nativeSQL(sql));
        }
    }

    // Escape statements and clauses give 7006, TIMESTAMPADD/DIFF units other than days 7005.
    @Test
    void refusedEscapes() throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            String[][] cases = {
                {"{call p(?)}", "7006"},
                {"{? = call f()}", "7006"},
                {"SELECT * FROM {oj t1 LEFT OUTER JOIN t2 ON t1.a = t2.a}", "7006"},
                {"SELECT {fn TIMESTAMPADD(SQL_TSI_HOUR, 1, {ts '2020-01-31 10:20:30'})}", "7005"},
                {"SELECT {fn TIMESTAMPDIFF(SQL_TSI_MONTH, {d '2020-01-31'}, {d '2020-03-01'})}", "7005"},
            };
            for (String[] k : cases) {
                // Each case must fail in execute. The code column is parsed to compare with
                // getErrorCode, and it also picks which of the two expected messages applies.
                SQLException e = assertThrows(SQLException.class, () -> s.execute(k[0]), k[0]);
                assertEquals(Integer.parseInt(k[1]), e.getErrorCode(), k[0]);
                assertEquals("42000", e.getSQLState(), k[0]);
                assertEquals(k[1].equals("7006") ? "JDBC escape clauses and escape statements are not supported."
                        : "Only SQL_TSI_DAY is supported as the interval of TIMESTAMPADD and TIMESTAMPDIFF.",
                        e.getMessage(), k[0]);
            }
            // prepareStatement already refuses the call escape, before anything is executed.
            SQLException e = assertThrows(SQLException.class, () -> c.prepareStatement("{call p(?)}"));
            assertEquals(7006, e.getErrorCode());
        }
    }
}
