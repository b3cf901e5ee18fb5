package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

/**
 * A column reader whose value is a float.
 */
public abstract class FloatAccessorBase extends AccessorBase {

    public float value;

    protected FloatAccessorBase(AbstractTransport owner, int typeId) {
        super(owner, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }
}
