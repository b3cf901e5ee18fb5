/*
 * Wraps a driver-supplied load behind a fixed entry point that returns the loaded row count, and
 * holds the connection context until release.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A bulk load bound to a connection through its context; the driver supplies load().
 */
public abstract class BaseBulkLoad {

    protected ConnectionContext context;

    protected BaseBulkLoad(ConnectionContext context) {
        this.context = context;
    }

    /** Loads the data; returns the number of rows loaded. */
    protected abstract long load() throws SQLException;

    /** Runs the load. */
    public long execute() throws SQLException {
        return load();
    }

    /** Lets go of the connection. */
    public void release() {
        // Only the reference is cleared; context is null for any later call.
        context = null;
    }
}
