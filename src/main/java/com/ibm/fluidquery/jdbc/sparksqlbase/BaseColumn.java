/*
 * Describes one result column for ResultSetMetaData and fills in the usual precision and display
 * size from its JDBC type.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Types;

/**
 * The description of one result column, as ResultSetMetaData reports it.
 */
public class BaseColumn implements ColumnContext {

    public String name;
    public String label;
    public String columnName;
    public String typeName;
    /**
     * Nullability starts as unknown and signed starts as true until the driver sets them.
     */
    public int nullable = java.sql.DatabaseMetaData.columnNullableUnknown;
    public int precision;
    public int displaySize;
    public int sqlType;
    public int scale;
    public boolean caseSensitive;
    public boolean signed = true;

    public BaseColumn() {
    }

    /**
     * Sets the JDBC type and, where they are still 0, the type's usual precision and display
     * size. Sizes set before (decimal, char, string, binary) are kept.
     */
    public void setSqlType(int type) {
        sqlType = type;
        int p;
        int d;
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN: p = 1; d = 5; break;
            case Types.TINYINT: p = 3; d = 4; break;
            case Types.SMALLINT: p = 5; d = 6; break;
            case Types.INTEGER: p = 10; d = 11; break;
            case Types.BIGINT: p = 19; d = 20; break;
            case Types.REAL: p = 7; d = 24; break;
            case Types.FLOAT:
            case Types.DOUBLE: p = 15; d = 25; break;
            case Types.DATE: p = 10; d = 10; break;
            case Types.TIMESTAMP: p = 19; d = 19; break;
            case Types.NULL: p = 0; d = 4; break;
            default: p = 0; d = 0;
        }
        // Only zero sizes are filled: INTEGER on a new column gives precision 10 and display size
        // 11, a DECIMAL already at precision 12 keeps 12, and a second call with another type
        // keeps the first type's sizes.
        if (precision == 0) precision = p;
        if (displaySize == 0) displaySize = d;
    }

    @Override
    public int getLimit() {
        // A precision of 0 or less is reported as -1.
        return precision > 0 ? precision : -1;
    }

    @Override
    public int getSize() {
        return precision;
    }
}
