/*
 * Holds one long as a row value, boxed by nativeValue for ColumnValue's converting getters and
 * carried over with the null flag and sqlType by copyFrom.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A row-based reader whose value is a long.
 */
public abstract class BaseLongValue extends BaseValue {

    public long value;

    protected BaseLongValue(BaseConnection connection, int typeId) {
        super(connection, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The cast throws ClassCastException unless other is also a BaseLongValue, so copies only
        // work within the long family.
        value = ((BaseLongValue) other).value;
    }
}
