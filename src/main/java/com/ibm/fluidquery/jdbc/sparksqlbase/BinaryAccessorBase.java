/*
 * Base of the column readers whose value is binary, attached to an AbstractTransport through
 * AccessorBase. Subclasses implement the sink-based getBytes; the other getBytes, nativeValue and
 * the inherited converting getters all route through it.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.sparksqlutil.ByteAccumulator;
import com.ibm.fluidquery.sparksqlutil.ByteSink;

import java.sql.SQLException;

/**
 * A column reader whose value is binary, held in a ByteAccumulator.
 */
public abstract class BinaryAccessorBase extends AccessorBase {

    public ByteAccumulator value;

    protected BinaryAccessorBase(AbstractTransport owner, int typeId) {
        super(owner, typeId);
    }

    /** At most maxLen bytes of the value; null when the value is NULL. */
    public abstract byte[] getBytes(int maxLen, ByteSink sink, ErrorFactory ef) throws SQLException;

    @Override
    public byte[] getBytes(int maxLen, ErrorFactory ef) throws SQLException {
        // A maxLen of 0 or less means no limit and becomes Integer.MAX_VALUE before reaching the
        // subclass.
        return getBytes(maxLen > 0 ? maxLen : Integer.MAX_VALUE, null, ef);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        // The whole value, so getString decodes every byte as UTF-8.
        return getBytes(Integer.MAX_VALUE, null, ef);
    }

    @Override
    public void copyFrom(AccessorBase other) throws SQLException {
        super.copyFrom(other);
        // Only the reference is copied, so both readers share one ByteAccumulator.
        value = ((BinaryAccessorBase) other).value;
    }
}
