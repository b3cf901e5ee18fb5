/*
 * Carries a parameter value as a byte array with a separate length count.
 */
package com.ibm.fluidquery.jdbc.sparksql;

/**
 * The bytes of one parameter value passed to and from a request stream.
 */
public class ParamValue {
    public byte[] data;
    public int length;
}
