/*
 * Holds one column's raw bytes and moves them through a ParamValue cursor to or from the protocol
 * stream. readHeader either reads a parameter into the cursor or sends the cursor's contents, then
 * copies the cursor's data and length back into the inherited fields and decides from them whether
 * the value is null. A four-byte value is null when it equals the wide null marker for display
 * size 159, or the narrow marker otherwise. getString widens each stored byte to one char.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.TypeSignatures;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.RawColumn;
import com.ibm.fluidquery.sparksqlutil.CharDecoder;

import java.sql.SQLException;

/**
 * Base class of the basic column type hierarchy.
 */
public abstract
class SparkSQLColumnBase
        extends RawColumn
        implements ColumnAccessor {
    private static String footprint = "$Revision: #1 $";


    public static int DEFAULT_CAPACITY = 16;

    /**
     * Cursor into the column header.
     */
    protected ParamValue cursor = new ParamValue();

    /**
     * Where to get bytes from.
     */
    protected ProtocolStream reader;

    protected CharDecoder decoder;

    protected char[] charBuffer;

    public
    SparkSQLColumnBase(
            SparkSQLStatement statement,
            int displaySize,
            int capacity) {
        super(((SparkSQLImplConnection) statement.connection).transport,
                displaySize,
                capacity);
        // The cursor starts out sharing the inherited data array and length, so the first read or
        // send works on the same storage.
        cursor.data = super.data;
        cursor.length = super.length;
        reader = statement.executor;
    }

    public
    SparkSQLColumnBase(SparkSQLImplConnection connection,
                    int displaySize,
                    int capacity) {
        super(connection.transport,
                displaySize,
                capacity);

        cursor.data = super.data;
        cursor.length = super.length;
        // Without a statement, the connection's protocol stream is used in place of the
        // statement's executor.
        reader = connection.protocolStream;
    }

    @Override
    public int getDisplaySize() {
        return displaySize;
    }


    /**
     * True only when length equals a.length and every byte matches, compared from the last byte
     * down; bytes in data beyond length are ignored.
     */
    protected boolean matchesBytes(byte[] a) {
        int len = a.length;
        if (len == length) {
            byte[] markerBytes = a;
            byte[] valueBytes = data;
            for (int i = len - 1; i >= 0; i--) {
                if (markerBytes[i] != valueBytes[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Return a string representation of the value.
     */
    @Override
    public String getString(int maxLen, ErrorFactory errorFactory)
            throws SQLException {
        if (isNull			) return null;
        char[] cb = charBuffer;
        byte[] bb = data;
        if (cb == null) {
            // Each byte maps to the char with the same code 0..255, one for one, so data.length
            // chars suffice; the array is reused and regrown with 16 spare slots when data
            // outgrows it.
            cb = charBuffer = new char[bb.length];
        }
        else if (cb.length < bb.length) {
            cb = charBuffer = new char[bb.length + 16];
        }
        int clen = length;
        for (int i = 0; i < clen; i++) {
            cb[i] = (char) (bb[i] & 0xff);
        }

        return new String(cb, 0, clen);
    }


    public int readHeader(int count, boolean receiving)
            throws SQLException {
        ParamValue cc = cursor;
        int rc = 0;

        if (receiving) {
            reader.readParam(cc, count);
        }
        else {
            // One more is taken off for the header.
            int sent = reader.sendParam(cc, count);
            // With count 10 and 3 sent, 6 remain.
            rc = count - (sent + 1);
        }



        // Takes back whatever array and length the cursor holds after the call.
        data = cc.data;
        length = cc.length;

        if (4 == length) {
            // See if the value is wide null value
            if( 159 == displaySize )
            {
                isNull = matchesBytes(TypeSignatures.NULL_MARKER_WIDE);
            }
            else
            {
                isNull = matchesBytes(TypeSignatures.NULL_MARKER_NARROW);
            }
        }
        else
        {
            isNull = false;
        }
        return rc;
    }

}
