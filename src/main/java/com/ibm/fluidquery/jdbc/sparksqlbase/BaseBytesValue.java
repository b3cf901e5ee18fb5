/*
 * Holds a text cell as UTF-8 bytes in a buffer allocated at a fixed capacity and turns them into a
 * String on demand.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A row-based reader that keeps the value's bytes (the first byteCount of bytes).
 */
public abstract class BaseBytesValue extends BaseValue {

    public byte[] bytes;
    public int byteCount;

    protected BaseBytesValue(BaseConnection connection, int typeId, int capacity) {
        super(connection, typeId);
        bytes = new byte[capacity];
    }

    @Override
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        // maxLen is ignored; byteCount must not exceed bytes.length, or the String constructor
        // throws.
        return isNull ? null : new String(bytes, 0, byteCount, StandardCharsets.UTF_8);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        return getString(-1, ef);
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The array is cloned so this copy keeps its bytes when the source refills its buffer;
        // other must be a BaseBytesValue.
        bytes = ((BaseBytesValue) other).bytes.clone();
        byteCount = ((BaseBytesValue) other).byteCount;
    }
}
