package com.ibm.fluidquery.sparksqlutil;

/**
 * The character set conversion a string column keeps for its values.
 */
public interface TextConverter extends CharDecoder {
}
