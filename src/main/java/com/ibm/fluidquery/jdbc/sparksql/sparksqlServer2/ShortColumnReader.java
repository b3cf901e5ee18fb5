/*
 * A smallint column reader: the bigint reader with field id 3, element type 6 and 2-byte values,
 * so each value is sign-extended from 16 bits.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

/**
 * Columnar reader of a smallint column (TColumn field 3, i16Val).
 */
public class ShortColumnReader extends LongColumnReader {

    public ShortColumnReader(SparkSQLStatement statement, ColumnContext context) {
        super(statement, 163, 3, 6, 2);
    }
}
