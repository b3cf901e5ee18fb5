/*
 * Holds one byte column value, boxed by nativeValue as a Byte for ColumnValue's converting
 * getters.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * A column reader whose value is a byte.
 */
public abstract class ByteColumnBase extends ColumnBase {

    public byte value;

    protected ByteColumnBase(ErrorFactory context, int dataType) {
        super(context, dataType);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }
}
