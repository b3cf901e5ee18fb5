package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseCharacterStreamValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.CharChunkList;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.DecimalValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.CharsetConverter;
import com.ibm.fluidquery.sparksqlutil.DriverException;
import com.ibm.fluidquery.sparksqlutil.TransportBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Character column that decodes the whole value into a chunk list during readHeader. Later reads
 * come from memory, not from the packet.
 */
public class TextStreamValue extends BaseCharacterStreamValue implements ColumnAccessor {

    static private String revision = "$Revision: #5 $";

    /**
     * Only the statement constructor sets this. The connection constructor leaves it null.
     */
    CharsetConverter protocolFactory;
    /**
     * Number of characters per chunk to use for stream
     */
    private int chunkSize = 2048;
    /**
     * Shared with the transport and stateful, so it is reset before each value and given a final
     * end-of-input call.
     */
    TransportBuffer charDecoder;
    ProtocolStream reply;
    /**
     * Input stream buffers
     */
    char[] charBuffer;
    /**
     * Each loop pass reads at most 512 bytes and decodes into at most charBuffer.length chars.
     */
    byte[] byteBuffer;

    /**
     * Pervasive error from stream reader. Delay throwing it till the
     * application tries to retrieve more characters.
     */
    Exception pendingError;

    /**
     * maxLength comes from the connection's max field size. A limit of -1 switches on the soft cap
     * below.
     */
    private int maxLength;
    private int limit;

    public TextStreamValue(SparkSQLStatement statement, ColumnContext context) {
        super(((SparkSQLImplConnection) statement.connection).baseConnection, 160);
        protocolFactory = ((SparkSQLImplConnection) statement.connection).transport.
                protocolFactory;
        charDecoder = ((SparkSQLImplConnection) statement.connection).transport.transportBuffer;
        reply = statement.executor;
        byteBuffer = new byte[512];
        charBuffer = new char[512];
        maxLength = ((SparkSQLImplConnection) statement.connection).getMaxFieldSize();
        limit = context.getLimit();
    }

    public TextStreamValue(SparkSQLImplConnection connection, ColumnContext context) {
        super(connection.baseConnection, 160);
        reply = connection.protocolStream;
        charDecoder = connection.transport.transportBuffer;
        byteBuffer = new byte[512];
        charBuffer = new char[512];
        maxLength = connection.getMaxFieldSize();
        limit = context.getLimit();
    }

    /**
     * The copy shares the reply stream and decoder with the original. Any exception from copyFrom
     * is ignored, so the copy keeps whatever state was set before it.
     */
    public TextStreamValue(TextStreamValue other){
        super(other.connection, other.typeId);
        protocolFactory = other.protocolFactory;
        charDecoder = other.charDecoder;
        reply = other.reply;
        charDecoder = other.charDecoder;
        maxLength = other.maxLength;
        limit = other.limit;
        try {
            copyFrom(other);
        }
        catch(Exception e){
        }
    }

    @Override
    public BaseValue duplicate() throws SQLException {
        return new TextStreamValue(this);
    }

    @Override
    public int getLength() {
        return typeId;
    }

    /**
     * Decoding and I/O errors are not thrown here. They are held in pendingError until getString,
     * so the packet is still walked to its end-of-row marker.
     */
    public int readHeader(int row, boolean last) throws SQLException {

        ByteReader dataBuffer = reply.packetBuffer;
        // Reset pending error on new row
        pendingError = null;
        if (12 != dataBuffer.readByte() || 7 != dataBuffer.readShort()) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        int indicator = dataBuffer.readByte();

        if (11 == indicator) {
            isNull = false;
            dataBuffer.skip(2); // reserved

            int dataLength = dataBuffer.readInt();
            int excessBytes = 0;

            // A negative length is rejected before it can reach openStream or the soft-limit
            // arithmetic.
            if (dataLength < 0) {
                ((Server2ProtocolStream) reply).drainBuffer();
                throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
            }

            // Check limit not set (means soft limit active) and length greater than soft limit
            if (limit == -1 && dataLength > maxLength) {
                excessBytes = dataLength - maxLength;
                dataLength = maxLength;
            }

            try {
                // Dispose of any existing chunks
                closeChunks();

                if (super.chunks == null) {
                    super.chunks = new CharChunkList(chunkSize, connection.getErrorFactory());
                }
                else {
                    super.chunks.clear();
                }

                // Initialize stream chunker
                super.chunked = true;

                // The stream is bounded to dataLength, so any excess bytes stay in the buffer
                // until the skip below.
                InputStream stream = reply.openStream(dataLength);

                int bytesRead;    // Bytes read from stream
                int charsWritten;    // Chars written, after decoding from bytes
                int totalCharsWritten = 0;

                // Set the decoder to its initial state
                charDecoder.reset();

                // Reuse byteBuffer on each read of the InputStream
                while (-1 != (bytesRead = stream.read(byteBuffer, 0, byteBuffer.length))) {
                    // Decode the bytes read, put corresponding chars in charBuffer
                    try {
                        // false tells the decoder that more input may follow. A decode error is
                        // recorded and the loop keeps reading, so the stream is still consumed.
                        charsWritten = charDecoder.decode(byteBuffer,
                                0,
                                bytesRead,
                                charBuffer,
                                0,
                                charBuffer.length,
                                false);
                        totalCharsWritten += charsWritten;
                        // Write decoded chars as new chunk
                        super.chunks.append(charBuffer, 0, charsWritten);
                    } catch (DriverException de) {
                        // Pervasive error while decoding, delay until user read beyond end of current string
                        pendingError = de;
                    }
                }
                try {
                    // An empty call with true marks the end of input. An error here is deferred
                    // like the others.
                    charsWritten = charDecoder.decode(byteBuffer,
                            0,
                            0,
                            charBuffer,
                            0,
                            charBuffer.length,
                            true);
                    super.chunks.append(charBuffer, 0, charsWritten);
                } catch (DriverException de) {
                    // Pervasive error while decoding, delay until user read beyond end of current string
                    pendingError = de;
                }
            } catch (IOException ioe) {
                // Delay until user read beyond the end of current string
                pendingError = ioe;
            }
            // Skip any data that was over soft limit
            dataBuffer.skip(excessBytes);
            // The trailer check must come after the excess skip, or it would read text bytes
            // instead of the zero byte.
            if (0 != dataBuffer.readByte()) {
                ((Server2ProtocolStream) reply).drainBuffer();
                throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
            }
        } else if (0 == indicator) {
            isNull = true;
        } else {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }

        if (/*reserved byte */
                0 != dataBuffer.readByte() ||
                        /* Check for end of row */
                        (last && 0 != dataBuffer.readByte())) {
            ((Server2ProtocolStream) reply).drainBuffer();
            throw ((AbstractTransport) reply.session.protocol).errorFactory.createException(7001);
        }
        return 1;
    }

    /**
     * A deferred error is raised on every text access of this row. It is wrapped with the
     * connection's factory, not the one passed in.
     */
    @Override
    public String getString(int maxLen, ErrorFactory errorFactory) throws SQLException {
        // Throw any pending errors
        if (pendingError != null) {
            throw connection.getErrorFactory().wrapException(pendingError);
        }
        return super.getString(maxLen, errorFactory);
    }

    @Override
    public java.sql.Date getDate(int columnType, ErrorFactory errorFactory) throws SQLException {
        // Checked first so a null column returns null without touching getString.
        if (isNull) {
            return null;
        }

        // Text shorter than 10 characters after trimming, or not a date, fails and becomes error
        // 6024. A time part after the first 10 characters is ignored.
        try {
            // Only the first 10 characters hold the date
            return (java.sql.Date.valueOf(getString(-1, errorFactory).trim().substring(0,
                    10)));
        } catch (Exception e) {
            if (e instanceof SQLException) {
                // SQLExceptions, including a deferred error from getString, pass through
                // unchanged.
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public DecimalValue getBigDecimal(int columnType, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            // The whole trimmed text must parse. Other failures become error 6024.
            return (DecimalValue.valueOf(getString(-1, errorFactory).trim(), connection));
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public java.sql.Date getDate(int columnType, Calendar cal, ErrorFactory errorFactory) throws SQLException {
        // Null handling and text parsing come from the two-argument getDate. The calendar is
        // applied afterwards.
        java.sql.Date date = getDate(columnType, errorFactory);
        return (applyCalendar(date, cal, false));
    }

}
