package com.ibm.fluidquery.sparksqlutil;

/**
 * The text codec of the protocol: encodes statement text and login values and decodes the strings
 * of the replies.
 */
public interface ProtocolFactory extends CharsetConverter, TextConverter {

    /** A new stateful decoder for text that arrives in pieces. */
    TransportBuffer getTransportBuffer() throws DriverException;

    /** The most bytes one char can take when encoded. */
    int getMaxBytesPerChar();

    /** Encodes text into dst at off and returns the number of bytes written. */
    int encode(String text, byte[] dst, int off) throws DriverException;

    /** Encodes len chars of text from off into dst at dstOff and returns the number of bytes written. */
    int encode(char[] text, int off, int len, byte[] dst, int dstOff) throws DriverException;
}
