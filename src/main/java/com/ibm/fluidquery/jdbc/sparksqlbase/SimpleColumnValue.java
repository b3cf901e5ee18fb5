/*
 * Stores one in-memory value as a boxed Object. Each setter replaces it with its argument, boxed
 * where primitive (an int becomes an Integer), and setNull clears it. isNull and nativeValue read
 * the stored object back as it is. The column type comes from the superclass, except that a byte
 * array reports BINARY.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A value held in memory: a statement parameter or a value a cursor makes up. Null until set.
 */
public class SimpleColumnValue extends ColumnValue {

    /**
     * Package-private, so code in this package can also set it directly; null stands for SQL NULL.
     */
    Object value;

    public SimpleColumnValue() {
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public ColumnType getColumnType() {
        // A byte[] reports BINARY; any other value, including null, takes the superclass answer.
        return value instanceof byte[] ? ColumnType.BINARY : super.getColumnType();
    }

    @Override
    public void setNull() {
        value = null;
    }

    @Override
    public void setString(String v) {
        // A null String stores null, after which isNull reports true, just as after setNull.
        value = v;
    }

    @Override
    public void setInt(int v) {
        value = v;
    }

    public void setLong(long v) {
        value = v;
    }

    public void setShort(short v) {
        value = v;
    }

    public void setByte(byte v) {
        value = v;
    }

    public void setBoolean(boolean v) {
        value = v;
    }

    public void setFloat(float v) {
        value = v;
    }

    public void setDouble(double v) {
        value = v;
    }

    public void setBigDecimal(BigDecimal v) {
        value = v;
    }

    public void setDate(Date v) {
        value = v;
    }

    public void setTime(Time v) {
        value = v;
    }

    public void setTimestamp(Timestamp v) {
        value = v;
    }

    public void setBytes(byte[] v) {
        // The array is stored by reference, so later changes the caller makes to it show in this
        // value.
        value = v;
    }
}
