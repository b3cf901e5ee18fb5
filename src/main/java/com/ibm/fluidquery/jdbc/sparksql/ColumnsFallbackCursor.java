/*
 * Adds nothing to the describe-based column listing; its constructor passes the statement and
 * arguments to ColumnsCursor, which takes the protocol handler and mode from that statement.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;

/**
 * The getColumns result built from "describe" when the server's GetColumns refuses a table
 * (a column type the server cannot map). It sets itself up from the statement, because it is
 * created after the failed cursor was initialized.
 */
public class ColumnsFallbackCursor extends ColumnsCursor {

    ColumnsFallbackCursor(SparkSQLStatement statement, MetaDataArguments params) {
        super(statement, params);
    }
}
