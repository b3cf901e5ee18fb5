/*
 * Holds a column's raw bytes in data, which the constructor points at the inherited bytes buffer.
 * length and displaySize are public fields for readers to fill in and consult.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;

/**
 * A row-based reader over a byte array of fixed capacity (data, of which length bytes hold the
 * value). The display size doubles as the reader's type code.
 */
public abstract class RawColumn extends BaseBytesValue {

    public byte[] data;
    public int length;
    public int displaySize;

    protected RawColumn(AbstractTransport transport, int displaySize, int capacity) {
        super(transport.connection, displaySize, capacity);
        // The same displaySize goes both to the superclass and to this field.
        this.displaySize = displaySize;
        // data is the same array as the inherited bytes, so a write through either one is seen
        // through the other while neither field is reassigned.
        this.data = bytes;
    }

    public int getDisplaySize() {
        return displaySize;
    }
}
