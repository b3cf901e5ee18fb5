/*
 * Gives the foreign-key metadata calls a result of the right shape with no rows. The arguments are
 * ignored, the first fetch closes the cursor and returns false, and every getValue reads NULL
 * through one reused value object.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.SimpleColumnValue;

import java.sql.SQLException;

/**
 * The foreign-key metadata result (imported keys, exported keys, cross reference). Spark SQL
 * keeps no key constraints, so the result has no rows.
 */
public class ForeignKeysCursor extends ConnectionBase {

    private final SimpleColumnValue row = new SimpleColumnValue();

    ForeignKeysCursor(SparkSQLStatement statement, MetaDataArguments arguments) {
        super(statement);
        mode = 4;
    }

    @Override
    public boolean fetch(int direction) throws SQLException {
        // No server call is made, so fetching never touches the reply stream.
        closed = true;
        return false;
    }

    @Override
    public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
        row.setNull();
        return row;
    }

    @Override
    public void close() throws SQLException {
        closed = true;
    }
}
