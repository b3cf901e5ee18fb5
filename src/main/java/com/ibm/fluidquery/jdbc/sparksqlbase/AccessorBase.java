/*
 * Holds the null flag and length shared by transport-owned column readers, with copy to take a
 * snapshot and copyFrom to adopt another reader's state.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

import java.sql.SQLException;

/**
 * Root of the column readers owned by a transport: a null flag (wasNull) and a length that
 * starts out as the reader's type code.
 */
public abstract class AccessorBase extends ColumnValue {

    public final AbstractTransport owner;
    /**
     * Starts true, so a reader reports null until a read or a setter clears the flag.
     */
    public boolean wasNull = true;
    public int length;

    protected AccessorBase(AbstractTransport owner, int typeId) {
        this.owner = owner;
        this.length = typeId;
    }

    @Override
    public boolean isNull() {
        return wasNull;
    }

    @Override
    public void setNull() {
        wasNull = true;
    }

    public int getLength() {
        return length;
    }

    public ColumnValue copy() throws SQLException {
        // The snapshot is built with the owning transport's error factory.
        return snapshot(owner.errorFactory);
    }

    public void copyFrom(AccessorBase other) throws SQLException {
        // Only the null flag, length and SQL type are copied here; subclass values are not.
        wasNull = other.wasNull;
        length = other.length;
        sqlType = other.sqlType;
    }
}
