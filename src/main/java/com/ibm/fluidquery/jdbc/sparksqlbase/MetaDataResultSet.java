/*
 * Defines the cursor contract a result must meet: bind it to a statement with initialize, advance
 * it with fetch until fetch returns false, read columns of the current row with getValue, and
 * release it with close.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * The rows of a result as the java.sql layer reads them: bound to its statement, moved forward
 * row by row, read by column (1-based), then closed.
 */
public interface MetaDataResultSet {

    /**
     * Receives the statement the result belongs to before any fetch.
     */
    void initialize(BaseStatement statement) throws SQLException;

    /** Moves to the next row (direction 1); false when there is none. */
    boolean fetch(int direction) throws SQLException;

    /** The value of column col in the current row; sqlType is the JDBC type the caller wants. */
    ColumnValue getValue(int col, int sqlType) throws SQLException;

    /**
     * Ends the cursor; no further fetch or getValue is expected afterwards.
     */
    void close() throws SQLException;
}
