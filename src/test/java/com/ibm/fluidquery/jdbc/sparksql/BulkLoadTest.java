// Bulk load: a caller reaches BulkLoad from a connection, and loading is refused.
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.junit.jupiter.api.Test;

/**
 * Opens a real connection to the SparkThriftServer host and binary port, so that server must be
 * running.
 */
public class BulkLoadTest {

    @Test
    void loadIsRefused() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort())) {
            // BulkLoad is built on the driver's own connection class, reached through unwrap.
            BulkLoad load = new BulkLoad(c.unwrap(SparkSQLImplConnection.class));
            // The refusal is checked as the subclass SQLFeatureNotSupportedException, so callers
            // can catch it by type.
            SQLException e = assertThrows(SQLFeatureNotSupportedException.class, load::execute);
            assertEquals(6003, e.getErrorCode());
            assertEquals("HYC00", e.getSQLState());
            assertEquals("Optional feature not implemented: DDBulkLoad.load().", e.getMessage());
            // release must succeed even after execute was refused.
            load.release();
            // the connection goes on working
            assertEquals(true, c.createStatement().execute("select 1"));
        }
    }
}
