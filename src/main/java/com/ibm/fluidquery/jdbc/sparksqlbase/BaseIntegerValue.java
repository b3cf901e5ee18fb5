/*
 * Holds one int as a row value, boxed by nativeValue for ColumnValue's converting getters; setInt
 * is the one setter of the row readers here that accepts a number.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A row-based reader whose value is a int.
 */
public abstract class BaseIntegerValue extends BaseValue {

    public int value;

    protected BaseIntegerValue(BaseConnection connection, int typeId) {
        super(connection, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The cast throws ClassCastException unless other is also a BaseIntegerValue.
        value = ((BaseIntegerValue) other).value;
    }

    @Override
    public void setInt(int v) {
        value = v;
        // Clearing the flag is required: with isNull still true, every ColumnValue getter would
        // return 0, false or null without reading value.
        isNull = false;
    }
}
