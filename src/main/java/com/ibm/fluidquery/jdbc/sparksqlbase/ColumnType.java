/*
 * Classifies a java.sql.Types code into a parameter kind: binary codes share the BINARY constant
 * with code 2, and every other code gets a new instance with code 0 named after JDBCType.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The kind of a parameter value: code 2 marks binary values, which are written as unbase64
 * literals; every other value has code 0.
 */
public class ColumnType {

    public static final ColumnType BINARY = new ColumnType(2, "BINARY");

    private final int code;
    private final String typeName;

    public ColumnType(int code, String typeName) {
        this.code = code;
        this.typeName = typeName;
    }

    public int getCode() {
        return code;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Called through ColumnValue.getColumnType, so the kind follows the value's sqlType each time
     * it is asked.
     */
    static ColumnType forSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return BINARY;
            default:
                try {
                    // For example, Types.INTEGER becomes code 0 named "INTEGER"; a new object is
                    // made per call, so compare codes, not references.
                    return new ColumnType(0, JDBCType.valueOf(sqlType).getName());
                } catch (IllegalArgumentException e) {
                    // JDBCType.valueOf throws IllegalArgumentException for a code it does not
                    // know, which is named "OTHER".
                    return new ColumnType(0, "OTHER");
                }
        }
    }
}
