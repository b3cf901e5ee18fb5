package com.ibm.fluidquery.sparksqlutil;

/**
 * A destination for bytes read from a value.
 */
public interface ByteSink {
}
