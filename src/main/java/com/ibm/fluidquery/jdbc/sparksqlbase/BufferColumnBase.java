/*
 * Column reader whose text lives as raw bytes in a fixed buffer: buffer is sized once by the
 * constructor, length says how many leading bytes are valid, and getString decodes them as UTF-8.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A column reader whose value is text kept as bytes: the first length bytes of buffer.
 */
public abstract class BufferColumnBase extends ColumnBase {

    public byte[] buffer;
    /**
     * Bytes beyond length are stale and never decoded.
     */
    public int length;

    protected BufferColumnBase(ErrorFactory context, int dataType, int capacity) {
        super(context, dataType);
        buffer = new byte[capacity];
    }

    @Override
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        // Decodes only the first length bytes; NULL gives null.
        return wasNull ? null : new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        return getString(-1, ef);
    }

    @Override
    public void copyFrom(ColumnBase other) throws SQLException {
        super.copyFrom(other);
        // Cloning gives the copy its own array, so later writes to either buffer do not reach the
        // other.
        buffer = ((BufferColumnBase) other).buffer.clone();
        length = ((BufferColumnBase) other).length;
    }
}
