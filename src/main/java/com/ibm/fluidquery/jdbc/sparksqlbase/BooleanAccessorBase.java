/*
 * Holds one boolean column value, boxed by nativeValue for ColumnValue's converting getters, where
 * it reads as 1 or 0 when a number is asked.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

/**
 * A column reader whose value is a boolean.
 */
public abstract class BooleanAccessorBase extends AccessorBase {

    public boolean value;

    protected BooleanAccessorBase(AbstractTransport owner, int typeId) {
        super(owner, typeId);
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) {
        return value;
    }
}
