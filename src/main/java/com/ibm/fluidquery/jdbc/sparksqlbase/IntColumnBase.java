package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * A column reader whose value is a double.
 */
public abstract class IntColumnBase extends ColumnBase {

    public double value;

    protected IntColumnBase(ErrorFactory context, int dataType) {
        super(context, dataType);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }
}
