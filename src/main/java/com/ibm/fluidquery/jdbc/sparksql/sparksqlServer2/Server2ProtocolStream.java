/*
 * Redeclares drainBuffer in this package so the column readers here, after casting their stream,
 * may call it to discard the unread rest of a malformed reply.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import java.sql.SQLException;

import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;

/**
 * The request stream of the server protocol, as the column readers of this package see it: they
 * may drain the unread rest of a reply.
 */
public abstract class Server2ProtocolStream extends ProtocolStream {

    @Override
    protected void drainBuffer() throws SQLException {
        super.drainBuffer();
    }
}
