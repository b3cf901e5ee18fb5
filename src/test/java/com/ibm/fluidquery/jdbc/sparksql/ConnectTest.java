/*
 * Runs the driver against SparkThriftServer over the binary transport. The server's open session
 * count, read before and after, proves that a session opens on connect and closes on close.
 * Further tests cover anonymous logins and refusals when user or password is missing.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

// SASL PLAIN login over the binary transport, OpenSession, GetInfo, a query, CloseSession.
class ConnectTest {

    static String url(String props) {
        return "jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":" + SparkThriftServer.binaryPort() + props;
    }

    static String currentUser(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select current_user()");
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    void loginQueryVersionAndClose() throws SQLException {
        // Counts are compared with before, so sessions left by other tests do not upset the
        // assertions.
        int before = SparkThriftServer.openSessionCount();
        Connection c = DriverManager.getConnection(url(""), "u1", "p1");
        assertEquals(before + 1, SparkThriftServer.openSessionCount());
        DatabaseMetaData md = c.getMetaData();
        // The product version string splits into major 3 and minor 5, taken from "3.5.1".
        assertEquals("3.5.1", md.getDatabaseProductVersion());
        assertEquals(3, md.getDatabaseMajorVersion());
        assertEquals(5, md.getDatabaseMinorVersion());
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select 1, 'a', current_user()");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("a", rs.getString(2));
        assertEquals("u1", rs.getString(3));
        assertFalse(rs.next());

        c.close();
        assertTrue(c.isClosed());
        assertEquals(before, SparkThriftServer.openSessionCount());
        // st was created before close, yet it also fails with 08003, so closing the connection
        // invalidates its statements.
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
        assertEquals("08003", e.getSQLState());
        assertEquals("The connection is closed.", e.getMessage());
        assertEquals("08003", assertThrows(SQLException.class, c::createStatement).getSQLState());
    }

    @Test
    void anonymousLogin() throws SQLException {
        // No properties at all, and authenticationMethod=none with a user, both give the session
        // user anonymous; the given user name is not passed on.
        for (String props : new String[] {"", ";authenticationMethod=none;user=u2"}) {
            try (Connection c = DriverManager.getConnection(url(props))) {
                assertEquals("anonymous", currentUser(c), props);
            }
        }
    }

    @Test
    void userOrPasswordMissing() {
        // A user with no password, a password with no user, and an empty password all give 7015,
        // so an empty password counts as missing.
        for (String props : new String[] {";user=u2", ";password=p2", ";user=u2;password="}) {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(props)), props);
            assertEquals(7015, e.getErrorCode(), props);
            assertEquals("28000", e.getSQLState());
            assertEquals("A user name and a password are required for this authentication method.", e.getMessage());
        }
    }
}
