/*
 * Holds the connection state used by driver-independent code and creates typed value holders for
 * it.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Types;

/**
 * The driver-independent part of a connection: its error factory, its login credentials, the
 * java.sql wrapper it is reached through, and the value holders its cursors fill.
 */
public abstract class BaseConnection {

    public ErrorFactory errorFactory;

    public Credentials credentials;

    /** The java.sql.Connection of this connection (also sets the network timeout while draining). */
    public JdbcConnection socketStream;

    public ErrorFactory getErrorFactory() {
        return errorFactory;
    }

    public ColumnValue createStringValue() {
        // Each call returns a new holder, so callers never share one; the two factories differ
        // only in the SQL type they set.
        SimpleColumnValue value = new SimpleColumnValue();
        value.sqlType = Types.VARCHAR;
        return value;
    }

    public ColumnValue createIntValue() {
        SimpleColumnValue value = new SimpleColumnValue();
        value.sqlType = Types.INTEGER;
        return value;
    }
}
