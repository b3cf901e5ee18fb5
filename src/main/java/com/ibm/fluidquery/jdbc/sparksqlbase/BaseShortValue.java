/*
 * Holds one short as a row value; nativeValue returns a Short, which ColumnValue's integral
 * conversion takes on its exact whole-number path.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A row-based reader whose value is a short.
 */
public abstract class BaseShortValue extends BaseValue {

    public short value;

    protected BaseShortValue(BaseConnection connection, int typeId) {
        super(connection, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The cast throws ClassCastException unless other is also a BaseShortValue.
        value = ((BaseShortValue) other).value;
    }
}
