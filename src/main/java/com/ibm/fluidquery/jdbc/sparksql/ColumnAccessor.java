/*
 * Declares how one result column's values are taken off the reply stream. The row-based wire
 * yields one value per row; the columnar wire yields a whole column at once.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import java.sql.SQLException;

/**
 * The reader of one result column's values from the reply stream.
 */
public interface ColumnAccessor {

    /**
     * Parses the column's next value. On the row-based wire that is one TColumnValue (last: the
     * row's last column, which also reads the row's end) and it returns 1. On the columnar wire
     * row 0 parses the whole TColumn and returns its row count; every row then selects its value.
     */
    int readHeader(int row, boolean last) throws SQLException;

    /** The reader's type code (160-171), which selects the row-based skip and copy tables. */
    int getLength();

    /**
     * Returns the same type code as getLength.
     */
    default int getType() {
        return getLength();
    }
}
