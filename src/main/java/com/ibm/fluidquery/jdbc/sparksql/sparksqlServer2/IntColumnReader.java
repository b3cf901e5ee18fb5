/*
 * An int column reader: the bigint reader's logic with field id 4, element type 8 and 4-byte
 * values, so each value is sign-extended from 32 bits.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

/**
 * Columnar reader of an int column (TColumn field 4, i32Val).
 */
public class IntColumnReader extends LongColumnReader {

    public IntColumnReader(SparkSQLStatement statement, ColumnContext context) {
        super(statement, 161, 4, 8, 4);
    }
}
