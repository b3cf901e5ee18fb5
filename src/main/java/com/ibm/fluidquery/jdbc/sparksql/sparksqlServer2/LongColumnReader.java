/*
 * Decodes a whole integer column of a columnar reply at once and then serves one row per call from
 * the bytes it kept. The call for row 0 checks the column's framing and copies count times width
 * value bytes and the null bitmap out of the packet buffer; every call then assembles the chosen
 * row's value big-endian and looks up its null bit. The smallint and int readers reuse it by
 * passing another field id, element type and width.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.AccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.sql.SQLException;

/**
 * Columnar reader of a bigint column (TColumn field 5, i64Val). The smallint and int readers
 * are this reader with another field id and value width.
 */
public class LongColumnReader extends AccessorBase implements ColumnAccessor {

    final ProtocolStream session;
    final int fieldId;
    final int elementType;
    final int width;
    /**
     * Raw value bytes for the whole column and its null bitmap, both filled by the row 0 call and
     * reused for every later row.
     */
    byte[] values;
    byte[] nullBitmap;

    public long value;

    public LongColumnReader(SparkSQLStatement statement, ColumnContext context) {
        this(statement, 162, 5, 10, 8);
    }

    protected LongColumnReader(SparkSQLStatement statement, int typeId, int fieldId, int elementType, int width) {
        super(((SparkSQLImplConnection) statement.connection).transport, typeId);
        this.session = statement.executor;
        this.fieldId = fieldId;
        this.elementType = elementType;
        this.width = width;
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public void setInt(int v) {
        value = v;
        wasNull = false;
    }

    /**
     * At row 0 reads the whole column: the value list (count, then count values of width bytes),
     * the null bitmap and the two ends. Then selects row rsRow. Returns the count.
     */
    public int readHeader(int rsRow, boolean nextRow) throws SQLException {
        // numRows stays 1 for rows after 0, so the column's count is returned only by the row 0
        // call.
        int numRows = 1;
        ByteReader in = session.packetBuffer;
        if (0 == rsRow) {
            if (12 != in.readByte() || fieldId != in.readShort() || 15 != in.readByte()
                    || 1 != in.readShort() || elementType != in.readByte()) {
                throw malformed();
            }
            numRows = in.readInt();
            // Bounding the count by Integer.MAX_VALUE / width keeps numRows * width from
            // overflowing; for width 8 the largest count accepted is 268435455.
            if (numRows < 0 || numRows > Integer.MAX_VALUE / width) {
                throw malformed();
            }
            values = new byte[numRows * width];
            in.readBytes(values, 0, values.length);
            if (11 != in.readByte() || 2 != in.readShort()) {
                throw malformed();
            }
            int bitmapSize = in.readInt();
            if (bitmapSize < 0) {
                throw malformed();
            }
            nullBitmap = new byte[bitmapSize];
            in.readBytes(nullBitmap, 0, bitmapSize);
            if (0 != in.readByte() || 0 != in.readByte()) {
                throw malformed();
            }
        }
        int offset = rsRow * width;
        if (offset + width <= values.length) {
            // The first byte is sign-extended and the later bytes are masked, so for width 2 the
            // bytes FF FE give -1, then (-1 << 8) | 0xFE = -2.
            long v = values[offset];
            for (int i = 1; i < width; i++) {
                v = (v << 8) | (values[offset + i] & 0xff);
            }
            value = v;
            // Row r's null flag is bit r & 7 of byte r >> 3, low bit first: row 10 is bit 2 of
            // byte 1; a row past the end of the bitmap counts as not null.
            wasNull = rsRow >> 3 < nullBitmap.length && (nullBitmap[rsRow >> 3] & (1 << (rsRow & 7))) != 0;
        } else {
            // A row beyond the stored values is reported null, and value keeps its previous
            // content.
            wasNull = true;
        }
        return numRows;
    }

    private SQLException malformed() throws SQLException {
        ((Server2ProtocolStream) session).drainBuffer();
        return ((AbstractTransport) session.session.protocol).errorFactory.create(7001);
    }
}
