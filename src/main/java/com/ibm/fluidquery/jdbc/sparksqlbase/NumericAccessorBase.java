/*
 * Reads a column whose value is ASCII decimal text held in the public value array, using the
 * inherited length as the number of bytes in use. The native value is that same string.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A column reader whose value is decimal text: the first length bytes of value.
 */
public abstract class NumericAccessorBase extends AccessorBase {

    public byte[] value;

    protected NumericAccessorBase(AbstractTransport owner, int typeId) {
        super(owner, typeId);
    }

    @Override
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        // wasNull is tested first, so value is never read for a null column.
        if (wasNull) return null;
        // A length of 0 gives "" without touching value. Otherwise the first length bytes are
        // decoded as US-ASCII, so the bytes '1','2','.','5' with length 4 give "12.5".
        return length == 0 ? "" : new String(value, 0, length, StandardCharsets.US_ASCII);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        // Passes -1 as maxLen; this getString does not use maxLen.
        return getString(-1, ef);
    }

    @Override
    public void copyFrom(AccessorBase other) throws SQLException {
        super.copyFrom(other);
        // The array reference is shared with other, not copied. The cast throws ClassCastException
        // when other is not a NumericAccessorBase.
        value = ((NumericAccessorBase) other).value;
    }
}
