/*
 * Lets a string column handle values longer than its current character buffer: after the base
 * class reads the row, a value whose byte length exceeds the buffer gets a new buffer and is
 * decoded here.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.sparksqlutil.DriverException;

import java.sql.SQLException;

/**
 * Columnar reader of a text column of any length (string, date, null): StringColumn with a
 * character buffer that grows to each value.
 */
public class StreamColumnReader extends StringColumn {

    public StreamColumnReader(SparkSQLStatement statement, ColumnContext context) {
        super(statement, context);
    }

    @Override
    public int readHeader(int index, boolean last) throws SQLException {
        int rowCount = super.readHeader(index, last);
        byte[] v = values == null ? null : values[index];
        // UTF-8 never gives more characters than bytes, so a buffer of v.length holds the value.
        if (v != null && v.length > buffer.length) {
            buffer = new char[v.length];
            decoder.reset();
            try {
                length = decoder.decode(v, 0, v.length, buffer, 0, buffer.length, true);
                error = null;
            } catch (DriverException ex) {
                error = ex;
            }
        }
        return rowCount;
    }
}
