/*
 * Implements the protocol codec with UTF-8 throughout: whole values decode and encode through
 * String, and text that arrives in pieces goes to a new TransportBuffer per call.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 codec of the protocol (Thrift strings are UTF-8).
 */
public class DefaultProtocolFactory implements ProtocolFactory {

    @Override
    public TransportBuffer getTransportBuffer() throws DriverException {
        return new TransportBuffer(StandardCharsets.UTF_8);
    }

    @Override
    public int getMaxBytesPerChar() {
        // UTF-8 takes at most 3 bytes per Java char, and a surrogate pair takes 4 bytes for 2
        // chars, so 3 per char bounds any encode buffer.
        return 3;
    }

    @Override
    public String decode(byte[] bytes, int offset, int length) throws DriverException {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    @Override
    public int encode(String text, byte[] dst, int off) throws DriverException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, dst, off, bytes.length);
        return bytes.length;
    }

    @Override
    public int encode(char[] text, int off, int len, byte[] dst, int dstOff) throws DriverException {
        return encode(new String(text, off, len), dst, dstOff);
    }
}
