/*
 * Holds one row's parameter values in an array indexed from 1, which grows when a higher index is
 * set.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * One row of bound parameter values, numbered from 1. An unbound parameter has no value (null).
 */
public class Row {
    private ColumnValue[] values;

    public Row(int paramCount) {
        values = new ColumnValue[paramCount];
    }

    /** The value of parameter index (from 1); a parameter value has the single column 1. */
    public ColumnValue getValue(int index, int column) throws SQLException {
        // column is ignored. An index past the end gives null, the same as an unbound parameter;
        // an index below 1 throws.
        return index <= values.length ? values[index - 1] : null;
    }

    public void setValue(int index, ColumnValue value) {
        // Grows the array to exactly index slots: with 2 slots, setValue(5, v) leaves 5 slots,
        // with slots 3 and 4 null.
        if (index > values.length)
            values = Arrays.copyOf(values, index);
        values[index - 1] = value;
    }
}
