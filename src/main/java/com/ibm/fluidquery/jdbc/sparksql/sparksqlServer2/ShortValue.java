/*
 * Decodes one small-integer column value from the reply packet buffer into the inherited value and
 * isNull fields. Unlike the other fixed-width decoders, readHeader accepts two length markers, 3
 * and 4, and two value widths: indicator 6 reads a short, indicator 8 reads an int and narrows it.
 * The marker is not matched to the indicator, so either marker is accepted with either width. Any
 * framing mismatch drains the stream and throws error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseShortValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

public class ShortValue extends BaseShortValue implements ColumnAccessor {

    static private String revision = "$Revision: #1 $";

    /**
     * Stream read by readHeader, set by the constructor used: the statement's executor or the
     * connection's protocol stream.
     */
    ProtocolStream reply;
    public ShortValue(SparkSQLStatement statement, ColumnContext context) {
        // 163 becomes the type id, which getLength returns.
        super(((SparkSQLImplConnection) statement.connection).baseConnection,163);
        reply = statement.executor;
    }

    public ShortValue(SparkSQLImplConnection connection, ColumnContext context) {
        super(connection.baseConnection,163);
        reply = connection.protocolStream;
    }

    @Override
    public int getLength(){
        return super.typeId;
    }

    /**
     * Reads a tag byte, a length marker (3 or 4) and an indicator. A value is then either two or
     * four bytes, followed by a zero byte. Every value ends with one more zero byte, plus an
     * end-of-row zero byte when last is true. Returns 1.
     */
    public int readHeader(int row, boolean last) throws SQLException {

        ByteReader dataBuffer = reply.packetBuffer;
          // The tag is checked on its own here, so a bad tag throws before the length marker is
          // read.
          if(
                12 != dataBuffer.readByte())
        {
              ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        // The marker is kept in a local so both allowed values can be tested.
        int lengthMarker = dataBuffer.readShort();

        if(3 != lengthMarker && 4 != lengthMarker)
        {
              ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        int indicator = dataBuffer.readByte();

        // Indicator 6 carries a value read with readShort.
        if(6 == indicator)
        {
            isNull = false;

             dataBuffer.skip(2); // reserved

             value = dataBuffer.readShort();

              if(0 != dataBuffer.readByte()) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }
        }
        else if(8 == indicator)
        {
            isNull = false;

             dataBuffer.skip(2); // reserved

            // The cast keeps only the low 16 bits: 70000 becomes 4464 and 40000 becomes -25536.
            value  =  (short)dataBuffer.readInt();

             if(0 != dataBuffer.readByte()) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }
        }
        else if(0 == indicator)
        {
             isNull = true;
        }
        else {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        // The end-of-row byte is consumed only when last is true; a non-last column stops after
        // the reserved byte, leaving the next column's tag next in the buffer.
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
