/*
 * Lets a connection create new driver statements, each with its protocol handler.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A connection that builds the driver's statements, each with its protocol handler.
 */
public interface ConnectionCore {

    StatementBase newStatement() throws SQLException;
}
