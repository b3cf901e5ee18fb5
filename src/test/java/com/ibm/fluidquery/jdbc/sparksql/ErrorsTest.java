/*
 * Checks how failures reach JDBC callers. SQL the server rejects comes back as an SQLException
 * with error code 6001 and a SQLSTATE picked from the kind of error. This holds on the default
 * path and with asyncExecution=false plus extendedErrorMapping=true. A binary connection made to
 * the HTTP port fails at connect time with 6023. Every test opens its own connection against the
 * shared server.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import org.junit.jupiter.api.Test;

class ErrorsTest {

    /**
     * The extra text is appended after the fixed credentials, so it must be empty or begin with
     * ';'.
     */
    static Connection connect(int port, String extra) throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":" + port
                + ";user=u;password=p" + extra);
    }

    /**
     * The message only has to contain the text, and it is passed as the assertion detail, so a
     * wrong state or code shows what the server said.
     */
    static void assertRejected(Statement s, String sql, String state, String text) {
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery(sql));
        assertEquals(6001, e.getErrorCode());
        assertEquals(state, e.getSQLState(), e.getMessage());
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    // a syntax error, a missing table and a missing column have their own SQLSTATEs; other errors are HY000
    @Test
    void serverErrorsMapToSqlStates() throws SQLException {
        try (Connection c = connect(SparkThriftServer.binaryPort(), ""); Statement s = c.createStatement()) {
            assertRejected(s, "selec 1", "42000", "[PARSE_SYNTAX_ERROR] Syntax error at or near 'selec'");
            assertRejected(s, "select * from errors_nosuch", "42S02", "The table or view `errors_nosuch` cannot be found");
            assertRejected(s, "select errors_col from range(1)", "42S22", "name `errors_col` cannot be resolved");
            assertRejected(s, "select raise_error('table does not exist')", "HY000", "table does not exist");
            // A rejected statement leaves the Statement usable: the same object still runs a query
            // afterwards.
            try (ResultSet r = s.executeQuery("select 'still usable'")) {
                assertTrue(r.next());
                assertEquals("still usable", r.getString(1));
            }
        }
    }

    // without asynchronous execution the error comes in the ExecuteStatement reply instead of the status poll
    @Test
    void extendedMappingOnSynchronousErrors() throws SQLException {
        try (Connection c = connect(SparkThriftServer.binaryPort(), ";asyncExecution=false;extendedErrorMapping=true");
             Statement s = c.createStatement()) {
            assertRejected(s, "selec 1", "42000", "[PARSE_SYNTAX_ERROR] Syntax error at or near 'selec'");
            // Here the message text decides the state: the same raise_error text gives HY000 in
            // the default test above but 42S02 with extended mapping.
            assertRejected(s, "select raise_error('table does not exist')", "42S02", "table does not exist");
            assertRejected(s, "select raise_error('could not match input')", "42000", "could not match input");
            assertRejected(s, "select assert_true(1 = 2)", "HY000", "'(1 = 2)' is not true!");
        }
    }

    @Test
    void binaryTransportOnHttpPort() {
        SQLException e = assertThrows(SQLException.class, () -> connect(SparkThriftServer.httpPort(), ""));
        assertEquals(6023, e.getErrorCode());
        assertEquals("Received HTTP response when expecting binary transport", e.getMessage());
    }
}
