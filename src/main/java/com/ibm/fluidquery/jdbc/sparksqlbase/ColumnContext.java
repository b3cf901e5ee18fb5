/*
 * Reports the column's character capacity and its length limit to a value reader.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * What a value reader needs to know of its column: the character capacity (getSize) and the
 * length limit (getLimit, -1 when the connection's maximum field size applies).
 */
public interface ColumnContext {

    int getLimit();

    int getSize();
}
