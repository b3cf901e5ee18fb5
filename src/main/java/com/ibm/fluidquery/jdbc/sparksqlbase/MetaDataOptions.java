/*
 * Keeps the ordered column descriptions of a result, appended by addColumn and read back with
 * 1-based indexes.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;
import java.util.List;

/**
 * The column descriptions of a result, numbered from 1.
 */
public class MetaDataOptions {

    private final List<BaseColumn> columns = new ArrayList<BaseColumn>();

    public void addColumn(BaseColumn column) {
        columns.add(column);
    }

    /** The number of columns; a result has no hidden columns, so every kind counts them all. */
    public int getColumnCount(int kind) {
        // kind is ignored, so both overloads return the same count.
        return columns.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** Column index, from 1. */
    public BaseColumn getColumn(int index) {
        // Index 1 is the first column added. An index outside 1..count throws from the list, which
        // is why JdbcResultSetMetaData checks the range first.
        return columns.get(index - 1);
    }
}
