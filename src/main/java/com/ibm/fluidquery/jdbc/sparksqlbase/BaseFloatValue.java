/*
 * Holds one float as a row value, boxed by nativeValue for ColumnValue's converting getters and
 * carried over with the null flag and sqlType by copyFrom.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A row-based reader whose value is a float.
 */
public abstract class BaseFloatValue extends BaseValue {

    public float value;

    protected BaseFloatValue(BaseConnection connection, int typeId) {
        super(connection, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The cast throws ClassCastException unless other is also a BaseFloatValue, so copies only
        // work within the float family.
        value = ((BaseFloatValue) other).value;
    }
}
