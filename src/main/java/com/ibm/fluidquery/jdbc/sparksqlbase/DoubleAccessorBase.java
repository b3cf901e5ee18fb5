package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

/**
 * A column reader whose value is a double.
 */
public abstract class DoubleAccessorBase extends AccessorBase {

    public double value;

    protected DoubleAccessorBase(AbstractTransport owner, int typeId) {
        super(owner, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }
}
