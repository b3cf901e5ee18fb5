package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLColumnBase;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.DriverException;

import java.sql.SQLException;

/**
 * Character column kept as raw bytes in a reusable array. The bytes are decoded only when
 * getString is called.
 */
public class StringValue extends SparkSQLColumnBase implements ColumnAccessor {

    static private String revision = "$Revision: #3 $";

    /**
     * Constructor.
     *
     * @param stmt the statement
     */
    public StringValue(final SparkSQLStatement stmt, final ColumnContext context, final int capacity) {
        super(stmt, 160, capacity);
        // The transport's protocolFactory is what getString uses to turn the stored bytes into a
        // String.
        decoder = ((SparkSQLImplConnection) stmt.connection).transport.
                protocolFactory;
    }

    @Override
    public int getLength() {
        return typeId;
    }

    /**
     * Reads the column value from the current packet.
     *
     * @return 1 once the value is read
     *
     * @exception SQLException if the packet is malformed.
     */
    @Override
    public int readHeader(int row, boolean last) throws SQLException {

        // Layout: tag, length marker, indicator, then for non-null two reserved bytes, a four-byte
        // byte count, the data and a zero byte. Every value ends with a reserved zero byte and,
        // when last is true, an end-of-row zero byte.
        ByteReader dataBuffer = reader.packetBuffer;

        if (12 != dataBuffer.readByte() || 7 != dataBuffer.readShort()) {
            ((Server2ProtocolStream) reader).drainBuffer();
            throw ((AbstractTransport) reader.session.protocol).errorFactory.createException(7001);
        }

        int nullInd = dataBuffer.readByte();

        if (11 == nullInd) {
            isNull = false;

            // reserved
            dataBuffer.skip(2);

            // number of bytes of string data
            byteCount = dataBuffer.readInt();

            // A negative count is rejected before it can reach the array allocation or readBytes.
            if (byteCount < 0) {
                ((Server2ProtocolStream) reader).drainBuffer();
                throw ((AbstractTransport) reader.session.protocol).errorFactory.createException(7001);
            }

            // Only allocate new array when more space needed
            if (bytes.length < byteCount) {
                bytes = new byte[byteCount];
            }

            // The array may be longer than this value once it has grown, so only the first
            // byteCount bytes are valid. getString decodes just that range.
            dataBuffer.readBytes(bytes, 0, byteCount);

            if (0 != dataBuffer.readByte()) {
                ((Server2ProtocolStream) reader).drainBuffer();
                throw ((AbstractTransport) reader.session.protocol).errorFactory.createException(7001);
            }
        } else if (0 == nullInd) {
            isNull = true;
        } else {
            ((Server2ProtocolStream) reader).drainBuffer();
            throw ((AbstractTransport) reader.session.protocol).errorFactory.createException(7001);
        }

        if (/*reserved byte */
                0 != dataBuffer.readByte() ||
                        /* Check for end of row */
                        (last && 0 != dataBuffer.readByte())) {
            ((Server2ProtocolStream) reader).drainBuffer();
            throw ((AbstractTransport) reader.session.protocol).errorFactory.createException(7001);
        }

        return 1;
    }


    /**
     * Decodes the String value; returns null for a null column.
     */
    @Override
    public String getString(int maxLen, ErrorFactory factory) throws SQLException {
        // A null column leaves bytes and byteCount from an earlier row, so the null check must
        // come before decoding.
        if (isNull) {
            return null;
        }
        try {
            return decoder.decode(bytes, 0, byteCount);
        } catch (DriverException e) {
            // Decode failures are wrapped with the factory passed in by the caller.
            throw factory.wrapException(e);
        }
    }

}
