package com.ibm.fluidquery.sparksqlutil;

/**
 * The character set conversion a streamed text value keeps for its reply stream.
 */
public interface CharsetConverter extends CharDecoder {
}
