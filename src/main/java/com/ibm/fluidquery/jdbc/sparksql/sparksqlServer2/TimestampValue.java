/*
 * Reads one timestamp cell of a row-based reply as its text bytes into a reusable byte buffer,
 * leaving parsing to the inherited getters. Each readHeader call checks the framing, records
 * wasNull and sets length to the text's byte count; any framing mismatch drains the reply and
 * raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

/**
 * Row-based reader of a timestamp value, which travels as text (TColumnValue field 7,
 * stringVal). The getters are TimestampColumn's.
 */
public class TimestampValue extends TimestampColumn {

    public TimestampValue(SparkSQLStatement statement, ColumnContext context) {
        super(statement, context);
    }

    /**
     * Reads the field header, then 11 (string), its length and bytes, or 0 for null; then the
     * union's end and, for the row's last column, the row's end. Returns 1.
     */
    @Override
    public int readHeader(int index, boolean last) throws SQLException {
        ByteReader packetBuffer = reader.packetBuffer;
        if (12 != packetBuffer.readByte() || 7 != packetBuffer.readShort()) {
            throw malformed();
        }
        byte type = packetBuffer.readByte();
        if (11 == type) {
            wasNull = false;
            packetBuffer.skip(2); // field id of the value
            // length is the byte count held in buffer; only the first length bytes belong to this
            // cell, because the buffer may be larger after a longer earlier value.
            length = packetBuffer.readInt();
            if (length < 0) {
                throw malformed();
            }
            // The buffer only grows: a 30-byte value read after a 40-byte one reuses the 40-byte
            // array.
            if (buffer.length < length) {
                buffer = new byte[length];
            }
            packetBuffer.readBytes(buffer, 0, length);
            if (0 != packetBuffer.readByte()) {
                throw malformed();
            }
        } else if (0 == type) {
            // On null, length and buffer keep the previous cell's content.
            wasNull = true;
        } else {
            throw malformed();
        }
        if (0 != packetBuffer.readByte() || (last && 0 != packetBuffer.readByte())) {
            throw malformed();
        }
        return 1;
    }

    private SQLException malformed() throws SQLException {
        ((Server2ProtocolStream) reader).drainBuffer();
        return ((AbstractTransport) reader.session.protocol).errorFactory.create(7001);
    }
}
