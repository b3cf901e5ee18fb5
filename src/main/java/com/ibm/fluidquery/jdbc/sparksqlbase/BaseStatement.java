/*
 * Shared state of a statement: its connection, the column description of its current result, and
 * the fetch size set through java.sql.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * What every statement of a connection has: the connection and the columns of its result.
 */
public abstract class BaseStatement {

    public BaseConnection connection;

    /** The columns of the current result (for a metadata result: the columns its method defines). */
    public MetaDataOptions columns;

    /** Rows asked per fetch as set through java.sql (0 = the driver's default). */
    public int fetchSize;
}
