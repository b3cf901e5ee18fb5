/*
 * Decodes one column value from the reply packet buffer into the inherited value and isNull fields
 * of an integer-valued column. A constructor fixes which stream is read, and readHeader then
 * checks each framing byte in order, reading a present value with readInt. Any mismatch drains the
 * stream and throws error 7001 from the transport's error factory.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseIntegerValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

public class DoubleValue extends BaseIntegerValue implements ColumnAccessor {

    static private String revision = "$Revision: #1 $";

    /**
     * Stream whose packetBuffer readHeader consumes; whichever constructor runs sets it once, to
     * the statement's executor or to the connection's protocol stream.
     */
    ProtocolStream reply;

    public DoubleValue(SparkSQLStatement statement, ColumnContext context) {
        // 161 goes to the superclass as the type id, and getLength returns that id rather than a
        // byte count.
        super(((SparkSQLImplConnection) statement.connection).baseConnection, 161);
        reply = statement.executor;
    }

    public DoubleValue(SparkSQLImplConnection connection, ColumnContext context) {
        super(connection.baseConnection, 161);
        reply = connection.protocolStream;
    }

    @Override
    public int getLength() {
        return super.typeId;
    }

    /**
     * Reads a tag byte, a length marker and an indicator. A non-null value then has two reserved
     * bytes, the value and a zero byte. Every value ends with one more zero byte, plus an
     * end-of-row zero byte when last is true. Returns 1.
     */
    public int readHeader(int row, boolean last) throws SQLException {

        ByteReader dataBuffer = reply.packetBuffer;

        // Because || short-circuits, the length marker is read only after the tag byte matched 12,
        // so a bad tag leaves the marker unread when the stream is drained.
        if (
                12 != dataBuffer.readByte() ||
                        4 != dataBuffer.readShort()) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        int indicator = dataBuffer.readByte();

        // Indicator 8 marks a present value and 0 marks null; any other byte is rejected below.
        if (8 == indicator) {
            isNull = false;
            dataBuffer.skip(2); // reserved

            value =
                    dataBuffer.readInt();

            if (0 != dataBuffer.readByte()) {
                ((Server2ProtocolStream) reply).drainBuffer();
                throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
            }
        }
        else if (0 == indicator) {
            // Nothing is read and value is not reset, so it keeps the previous row's number; only
            // isNull tells the two apart.
            isNull = true;
        }
        else {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        // The end-of-row byte is read only when last is true, so a null value in the last column
        // makes five reads here: tag, marker, indicator, reserved byte and end-of-row byte.
        if (
                /*reserved byte */
                0 != dataBuffer.readByte() ||
                        /* Check for end of row */
                        (last && 0 != dataBuffer.readByte())) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        return 1;
    }

}
