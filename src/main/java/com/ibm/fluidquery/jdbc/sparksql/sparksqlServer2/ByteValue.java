/*
 * Decodes one nullable tinyint cell of a row-based reply straight from the packet buffer of the
 * stream it was built with. readHeader is called once per cell in row order; it stores the byte in
 * value and the null state in isNull, checks every structural byte, and turns any mismatch into
 * error 7001 after draining the reply.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.sql.SQLException;

/**
 * Row-based reader of a tinyint value (TColumnValue field 2, byteVal).
 */
public class ByteValue extends BaseValue implements ColumnAccessor {

    /**
     * The stream whose packetBuffer readHeader consumes: the statement's executor or the
     * connection's protocolStream, depending on which constructor ran.
     */
    ProtocolStream reply;

    public byte value;

    public ByteValue(SparkSQLStatement statement, ColumnContext context) {
        super(((SparkSQLImplConnection) statement.connection).baseConnection, 164);
        reply = statement.executor;
    }

    public ByteValue(SparkSQLImplConnection connection, ColumnContext context) {
        super(connection.baseConnection, 164);
        reply = connection.protocolStream;
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    /**
     * Reads the field header, then 3 (byte) and the value, or 0 for null; then the union's end
     * and, for the row's last column, the row's end. Returns 1.
     */
    public int readHeader(int row, boolean last) throws SQLException {
        ByteReader dataBuffer = reply.packetBuffer;
        if (12 != dataBuffer.readByte() || 2 != dataBuffer.readShort()) {
            throw malformed();
        }
        // Indicator 3 means a value follows and 0 means the cell is null; any other byte is
        // rejected.
        int indicator = dataBuffer.readByte();
        if (3 == indicator) {
            isNull = false;
            dataBuffer.skip(2); // field id of the value
            value = dataBuffer.readByte();
            if (0 != dataBuffer.readByte()) {
                throw malformed();
            }
        } else if (0 == indicator) {
            // On null, value keeps the previous cell's byte, so callers must check isNull before
            // reading it.
            isNull = true;
        } else {
            throw malformed();
        }
        // The second terminator is read only for the row's last column: a null in the last column
        // consumes two zero bytes here, a null in any other column only one.
        if (0 != dataBuffer.readByte() || (last && 0 != dataBuffer.readByte())) {
            throw malformed();
        }
        return 1;
    }

    /**
     * Draining first keeps the unread rest of the reply from being taken as the next reply; the
     * cast requires reply to be a Server2ProtocolStream.
     */
    private SQLException malformed() throws SQLException {
        ((Server2ProtocolStream) reply).drainBuffer();
        return ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
    }
}
