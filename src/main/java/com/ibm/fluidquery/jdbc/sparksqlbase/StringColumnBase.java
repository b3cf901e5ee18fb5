/*
 * Keeps a text column value in a reusable char array with a used length, builds a String from it
 * on demand, and clones the array when copying so two readers never share one buffer.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A column reader whose value is decoded text: the first length characters of buffer.
 */
public abstract class StringColumnBase extends ColumnBase {

    public char[] buffer;
    public int length;

    protected StringColumnBase(ErrorFactory context, int dataType, int capacity) {
        super(context, dataType);
        buffer = new char[capacity];
    }

    @Override
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        // Chars past length are never read, and a null value gives null whatever buffer holds.
        return wasNull ? null : new String(buffer, 0, length);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        return getString(-1, ef);
    }

    @Override
    public void copyFrom(ColumnBase other) throws SQLException {
        super.copyFrom(other);
        buffer = ((StringColumnBase) other).buffer.clone();
        length = ((StringColumnBase) other).length;
    }
}
