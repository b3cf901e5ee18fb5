/*
 * The shared decode step, in which length bytes at offset become one String.
 */
package com.ibm.fluidquery.sparksqlutil;

/**
 * Turns the bytes of a value received from the server into text.
 */
public interface CharDecoder {

    String decode(byte[] bytes, int offset, int length) throws DriverException;
}
